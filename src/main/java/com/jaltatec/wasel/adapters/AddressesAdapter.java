/*
 * Shows saved server addresses from a cursor as list rows, each with the address text, a check
 * button and a delete button. newView inflates a row and keeps its child views in a Holder set as
 * the row's tag, so bindView can fill rows without looking the views up again. bindView reads the
 * ip, _id and is_primary columns, enables or greys out the row according to the advanced-settings
 * preference, and tags both buttons with the row id so one shared click listener can serve every
 * row. Swapping the cursor also tells the advanced-settings observer.
 */
package com.jaltatec.wasel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.interfaces.IAdvancedSettingsObserver;
import com.jaltatec.wasel.utils.PrefUtils;

public class AddressesAdapter extends CursorAdapter{
    private View.OnClickListener mListener;
    private IAdvancedSettingsObserver mAdvancedSettingsObserver;

    /**
     * Private and unused, so an adapter can only be built through the public constructor, which
     * also takes the listener and observer.
     */
    @SuppressWarnings("unused")
    private AddressesAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public AddressesAdapter(Context context, Cursor cursor, View.OnClickListener listener,
    		IAdvancedSettingsObserver observer) {
        // This flag makes the adapter watch the cursor for content changes.
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        mListener = listener;
        mAdvancedSettingsObserver = observer;
    }

    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);
    	// Runs after super.changeCursor, so the observer sees the new cursor in place; a null
    	// observer would throw here because the constructor stores it unchecked.
    	mAdvancedSettingsObserver.onSettingsChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        String ip = cursor.getString(cursor.getColumnIndex("ip"));
        holder.mAddress.setText(ip);

        // The preference is read on every bind, so a change reaches each row as it is rebound.
        boolean isAdvancedSettingsActive = PrefUtils.isActiveAdvancedSettings(context);
        if (isAdvancedSettingsActive) {
        	initEnabledLayout(holder, context.getResources());
        } else {
        	initDisabledLayout(holder, context.getResources());
        }

        // The row id is stored as an Integer tag on both buttons, so a click handler can tell
        // which row was pressed from the view alone.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.mCheckButton.setTag(id);
        holder.mCheckButton.setOnClickListener(mListener);
        holder.mDeleteButton.setTag(id);
        holder.mDeleteButton.setOnClickListener(mListener);
        int isPrimaryValue = cursor.getInt(cursor.getColumnIndex("is_primary"));
        // Only zero counts as not primary, so a stored 1 hides the check button with GONE, leaving
        // no gap.
        boolean isNotPrimary = isPrimaryValue == 0;
        holder.mCheckButton.setVisibility(isNotPrimary ? View.VISIBLE : View.GONE);
    }

    private void initDisabledLayout(Holder holder, Resources resources) {
    	holder.mAddress.setTextColor(resources.getColor(R.color.address_disabled_text_color));
    	holder.mDeleteButton.setEnabled(false);
    	holder.mCheckButton.setEnabled(false);
	}

	private void initEnabledLayout(Holder holder, Resources resources) {
		holder.mAddress.setTextColor(resources.getColor(R.color.address_enabled_text_color));
    	holder.mDeleteButton.setEnabled(true);
    	holder.mCheckButton.setEnabled(true);
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.servers_list_item, null, false);
        Holder holder = new Holder();
        holder.mCheckButton = view.findViewById(R.id.check);
        holder.mDeleteButton = view.findViewById(R.id.delete);
        holder.mAddress = view.findViewById(R.id.address);
        view.setTag(holder);
        return view;
    }

    /**
     * Non-static inner class, so each Holder also keeps a reference to its adapter.
     */
    private class Holder {
        ImageButton mCheckButton;
        TextView mAddress;
        View mDeleteButton;
    }
}
