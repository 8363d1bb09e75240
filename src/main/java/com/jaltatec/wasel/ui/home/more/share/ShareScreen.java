/*
 * Lists the installed apps that accept a plain-text send intent as icons in a four-column grid.
 * Tapping an icon sends the app name as subject and a store link built from the package name to
 * that app, then dismisses the dialog. getView inflates the layout, sets up the grid and calls
 * loadApps, which queries the package manager, fills the adapter and stores the matching
 * ResolveInfo entries in a static list. shareApp looks up the tapped position in that list, so its
 * order must match the adapter's order.
 */
package com.jaltatec.wasel.ui.home.more.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class ShareScreen extends BaseDialog {


    /**
     * Static, so every ShareScreen instance shares it. loadApps replaces its contents and shareApp
     * clears it once an app is picked.
     */
    private static List<ResolveInfo> mActivities = new ArrayList<>();
    private RecyclerView recyclerView;

    public ShareScreen(Activity activity) {
        super(activity);
    }

    /**
     * The adapter items and mActivities are both built from the same query result in the same
     * order. This is what lets an adapter position index straight into mActivities.
     */
    private void loadApps(Context context) {
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + appPackageName);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        List<DialogItem> data = new ArrayList<>();
        for (ResolveInfo info : activities) {
            data.add(new DialogItem(info.loadLabel(packageManager).toString(), info.loadIcon(packageManager)));
        }
        if (mActivities == null) {
            mActivities = new ArrayList<>();
        } else {
            mActivities.clear();
        }
        mActivities.addAll(activities);
        // getView assigns recyclerView before calling loadApps, so it is null here only when the
        // layout has no appList view.
        if (recyclerView != null) {
            ShareAdapter shareAdapter = new ShareAdapter();
            shareAdapter.setData(data);
            recyclerView.setAdapter(shareAdapter);
        }
    }

    /**
     * Reads the package name before clearing the list, because the position indexes into that
     * list. setPackage sends the intent straight to the chosen app without a system chooser. Any
     * exception is swallowed silently, including an out-of-range index such as the -1 that
     * getAdapterPosition returns for an unbound holder.
     */
    private void shareApp(Context context, int position) {
        try {
            String packageName = mActivities.get(position).activityInfo.packageName;
            mActivities.clear();
            dismiss();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + context.getPackageName());
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }


    @Override
    protected View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false);
        recyclerView = view.findViewById(R.id.appList);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        }

        view.findViewById(R.id.buttonClose).setOnClickListener(v -> dismiss());

        loadApps(context);
        return view;
    }

    private class DialogItem {
        String app;
        Drawable icon;

        DialogItem(String app, Drawable icon) {
            this.app = app;
            this.icon = icon;
        }
    }

    private class ShareAdapter extends RecyclerView.Adapter<Holder> {

        private List<DialogItem> data = new ArrayList<>();

        /**
         * Copies the items into the adapter's own list and then tells the grid to rebind every
         * item.
         */
        void setData(List<DialogItem> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Returns null for a position outside 0..size-1 instead of throwing.
         */
        DialogItem getItem(int position) {
            if (position >= 0 && position < data.size()) {
                return data.get(position);
            } else {
                return null;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_share_app, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            DialogItem item = getItem(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class Holder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public Holder(View itemView) {
            super(itemView);
            // Reads the position when the click happens rather than when the holder is created,
            // because a holder is reused for different positions.
            itemView.findViewById(R.id.bgView).setOnClickListener(v -> shareApp(v.getContext(), getAdapterPosition()));
            this.imageView = itemView.findViewById(R.id.imageView);
        }

        /**
         * Shows only the icon. A null item clears the image so that a reused holder does not keep
         * a stale icon.
         */
        void bind(DialogItem item) {

            if (item != null) {
                imageView.setImageDrawable(item.icon);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }
}
