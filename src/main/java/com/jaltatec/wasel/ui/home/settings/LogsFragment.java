/*
 * Shows stored log events in a scrolling list, with buttons to copy them as text or to clear them.
 * The fragment wires up the views and gets a LogsViewModel scoped to itself. It pushes each
 * non-null list that the view model emits into a LogsAdapter. Copying reads the adapter's current
 * rows, and clearing goes through the view model.
 */
package com.jaltatec.wasel.ui.home.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.settings.logs.LogsAdapter;
import com.jaltatec.wasel.ui.home.settings.logs.LogsViewModel;

public class LogsFragment extends NestedFragment {

    public static final String TAG = "LogsFragment";

    private LogsViewModel viewModel;
    /**
     * Created with the fragment, so copyLogs can read rows before the first list arrives; in that
     * case it copies an empty string.
     */
    private final LogsAdapter adapter = new LogsAdapter();

    public static LogsFragment newInstance() {
        return new LogsFragment();
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_see_logs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonClearLogs).setOnClickListener(v -> clearLogs());
        view.findViewById(R.id.buttonCopyLogs).setOnClickListener(v -> copyLogs());

        RecyclerView logsList = view.findViewById(R.id.logsList);
        logsList.setLayoutManager(new LinearLayoutManager(getContext()));
        logsList.setAdapter(adapter);

        // Scoped to this fragment, so the same view model and its loaded list survive view
        // recreation while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(LogsViewModel.class);
        viewModel.getLogs().observe(this, logs -> {
            if (logs != null) {
                adapter.setData(logs);
            }
        });
    }

    private void copyLogs() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds exactly what the list currently shows, not a fresh read from storage.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.logs), adapter.getText(requireContext())));
    }

    private void clearLogs() {
        viewModel.clearLogs();
    }
}
