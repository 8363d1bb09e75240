/*
 * Shows the addresses excluded from the VPN in a list and lets the user add one from a text field.
 * The list's adapter and the add button both work on the same ExcludedIpsManager, so an address
 * added here is one the adapter can read back once it is told the data changed. Only the close
 * button dismisses the dialog.
 */
package com.jaltatec.wasel.ui.home.excluded_routes;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.managers.ExcludedIpsManager;
import com.jaltatec.wasel.ui.home.more.BaseDialog;

/**
 * The addresses kept out of the VPN: lists them, adds one, removes one. It is shown on demand
 * (show), not when it is created.
 */
public class IpDialog extends BaseDialog {

    private final ExcludedIpsManager mExcludedIpsManager;

    public IpDialog(Activity activity, ExcludedIpsManager excludedIpsManager) {
        super();
        mExcludedIpsManager = excludedIpsManager;
    }

    @Override
    protected View getView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_excluded_ips, null, false);
        IpAdapter adapter = new IpAdapter(mExcludedIpsManager);
        RecyclerView list = view.findViewById(R.id.ipList);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);

        EditText ipField = view.findViewById(R.id.ipField);
        view.findViewById(R.id.buttonAdd).setOnClickListener(v -> {
            String ip = ipField.getText().toString().trim();
            // The text is trimmed first, so blank input such as two spaces adds nothing and leaves
            // the field as it was.
            if (!TextUtils.isEmpty(ip)) {
                mExcludedIpsManager.addExcludedIp(ip);
                ipField.setText("");
                adapter.dataChanged();
            }
        });
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> dismiss());
        return view;
    }
}
