/*
 * Hosts the anchor list screen. It gives the adapter the default anchors from resources and sets
 * itself as the action listener. It binds the list to the activity-scoped AnchorsViewModel and
 * opens the add screen from the add button. Row taps come back through onAction and go to the view
 * model, which writes to the server table and reloads. The posted list then reaches the adapter
 * through the observer set in initViewModel.
 */
package com.jaltatec.wasel.ui.home.more.anchors;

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
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.Options;
import com.jaltatec.wasel.ui.home.more.anchors.add.AddAnchorFragment;

public class AnchorsFragment extends NestedFragment implements AnchorsAdapter.OnActionListener {

    public static final String TAG = "AnchorsFragment";
    /**
     * Created with the fragment and kept when its view is recreated, so the setup done in onCreate
     * stays in place when a new RecyclerView receives it.
     */
    private final AnchorsAdapter anchorsAdapter = new AnchorsAdapter();
    private AnchorsViewModel viewModel;

    public static AnchorsFragment newInstance() {
        return new AnchorsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before any view exists, because binding a row reads the default anchors.
        anchorsAdapter.setDefaultAnchors(getResources().getStringArray(R.array.anchors));
        anchorsAdapter.setOnActionListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hook_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.buttonAdd).setOnClickListener(v -> addAnchor());
        RecyclerView anchorsList = view.findViewById(R.id.anchorsList);
        anchorsList.setLayoutManager(new LinearLayoutManager(getContext()));
        anchorsList.setAdapter(anchorsAdapter);
        initViewModel();
    }

    /**
     * Does nothing when getHomeInterface returns null.
     */
    private void addAnchor() {
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(AddAnchorFragment.newInstance(), AddAnchorFragment.TAG, Options.ofReplace(false));
        }
    }

    private void initViewModel() {
        // requireActivity throws if the fragment is detached. The activity scope lets the loaded
        // list outlive this fragment's view.
        viewModel = ViewModelProviders.of(requireActivity()).get(AnchorsViewModel.class);
        viewModel.getServers().observe(this, servers -> {
            // A null list is skipped and leaves the adapter's current rows in place.
            if (servers != null) {
                anchorsAdapter.setData(servers);
            }
        });
        // Reloads on each view creation; the add screen shares this model and reloads it.
        viewModel.loadServers(getContext());
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public void onAction(int position, RootServer server, int action) {
        switch (action) {
            case AnchorsAdapter.OnActionListener.ACTION_PRIMARY:
                viewModel.setPrimary(getContext(), server.getId());
                break;
            case AnchorsAdapter.OnActionListener.ACTION_DELETE:
                viewModel.delete(getContext(), server.getId());
                break;
        }
    }
}
