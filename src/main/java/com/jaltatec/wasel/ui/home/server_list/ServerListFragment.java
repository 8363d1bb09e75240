/*
 * Lists the servers from ServersViewModel through ServersAdapter and lets the user pick one, sort
 * by name, or reload the list. Reloads are refused with a dialog while connected. Picking a server
 * queues a RE_CONNECT action for the connection side, starts the connection and replaces this
 * screen with ConnectionFragment. After every servers update, checkActions reads a
 * SCROLL_TO_CURRENT action queued under this fragment's TAG and scrolls to the saved server. An
 * error moves the primary flag in ParentServerTable to a randomly drawn server and offers
 * fullRevertingServers.
 */
package com.jaltatec.wasel.ui.home.server_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.Options;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionViewModel;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.suke.widget.SwitchButton;

import java.util.List;
import java.util.Random;

public class ServerListFragment extends BaseFragment {
    public static final String TAG = "ServerListFragment";

    private final ServersAdapter adapter = new ServersAdapter();
    private LinearLayoutManager layoutManager;
    private ServersViewModel viewModel;
    private ConnectionViewModel connectionViewModel;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView serversList;


    public static ServerListFragment newInstance() {
        return new ServerListFragment();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_server_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SwitchButton switchButton = view.findViewById(R.id.onDemandSwitch);
        switchButton.setChecked(PrefUtils.isSortByName(getContext())) ;
        // The choice goes to the view model for the current list and to preferences, which the
        // switch and initViewModel read back the next time the view is created.
        switchButton.setOnCheckedChangeListener((view1, isChecked) -> {
            viewModel.setSortByName(isChecked);
            PrefUtils.setSortByName(getContext(),isChecked);
        });
        Button buttonRefresh = view.findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(view1 -> {
            if (connectionViewModel.isConnected()) {
                showDisconnectDialog();
            } else {
                //set fastest server (empty value)
                PrefUtils.setFastestServer(getContext(), "");
                viewModel.fullReloadServers(false);
            }
        });
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(() -> {
            if (connectionViewModel.isConnected()) {
                // The swipe gesture started the spinner itself, and no reload follows here, so it
                // has to be stopped by hand.
                swipeRefresh.setRefreshing(false);
                showDisconnectDialog();
            } else {
                //set fastest server (empty value)
                PrefUtils.setFastestServer(getContext(), "");
                viewModel.fullReloadServers(false);
            }
        });
        layoutManager = new LinearLayoutManager(getContext());

        // The adapter keeps the selection state itself and only reports back. A normal pick leads
        // to connectToServer, and a locked server for a free user opens the premium screen.
        adapter.setOnServerSelectListener(new ServersAdapter.OnServerSelectListener() {
            @Override
            public void onServerSelected() {
                connectToServer();
            }

            @Override
            public void onLockedClick() {
                showLockedServerDialog();
            }
        });

        serversList = view.findViewById(R.id.serversList);
        serversList.setLayoutManager(layoutManager);
        serversList.setAdapter(adapter);

        initViewModel();
    }

    @Override
    public void onDestroyView() {
        viewModel.onDestroy();

        super.onDestroyView();
    }

    private void showDisconnectDialog() {
        ApplicationManager.showAlertDialog(
                getContext(),
                null,
                getString(R.string.please_disconnect_first)
        );
    }

    private void showLockedServerDialog() {
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(Action.PREMIUM_SERVER);
        }
    }

    private void connectToServer() {
        //push action to connection
        ActionProvider.getInstance().push(
            ConnectionViewModel.TAG,
            new ActionProvider.DelayedAction(ActionProvider.RE_CONNECT)
        );
        connectionViewModel.mainButtonClicked(getContext() , true);
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(
                    ConnectionFragment.newInstance(true),
                    ConnectionFragment.TAG,
                    Options.ofReplace(true)
            );
        }
    }

    private void initViewModel() {
        // Both view models are scoped to the fragment through ViewModelProviders.of(this), so they
        // outlive a single view. The observers use getViewLifecycleOwner, so each new view
        // attaches fresh ones.
        connectionViewModel = ViewModelProviders.of(this).get(ConnectionViewModel.class);
        viewModel = ViewModelProviders.of(this).get(ServersViewModel.class);

        viewModel.getIsLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading != null) {
                updateLoading(loading);
            }
        });
        viewModel.getServers().observe(getViewLifecycleOwner(), servers -> {
            if (servers != null) {
                adapter.setData(servers);
                checkActions();
            }
        });
        // Applied after the servers observer is attached, from the same preference that sets the
        // switch's initial state.
        viewModel.setSortByName(PrefUtils.isSortByName(getContext()));

        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            handleError(error);
        });
    }

    private void handleError(String error) {
        // With an empty table the method returns at once: no primary change, no loading reset and
        // no dialog.
        List<RootServer> servers = ParentServerTable.getInstance().getServersUnsorted(getContext());
        if (servers.isEmpty()) {
            return;
        }
        // pick a random non-primary server as the new primary one
        Random random = new Random();
        int index = random.nextInt(servers.size());
        if (servers.size() > 1) {
            while (servers.get(index).isPrimary()) {
                index = random.nextInt(servers.size());
            }
        }
        ParentServerTable.getInstance().updatePrimary(getContext(), servers.get(index).getId());
        PrefUtils.setFastestServer(getContext(), "");
        // The table and the fastest-server preference are updated even when error is null. Only
        // the loading reset and the retry dialog depend on a non-null error.
        if (error != null) {
            updateLoading(false);
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.request_failure),
                    () -> viewModel.fullRevertingServers());
        }
    }

    private void checkActions() {
        // Runs after every servers update because scrolling needs the new data already in the
        // adapter. Only a SCROLL_TO_CURRENT action triggers a scroll.
        ActionProvider.DelayedAction action = ActionProvider.getInstance().poll(TAG);

        if (action != null && action.description.equals(ActionProvider.SCROLL_TO_CURRENT)) {
            findAndScroll();
        }
    }

    private void findAndScroll() {
        String currentServer = PrefUtils.getSelectedServer(getContext());

        // findPosition matches by substring, so the first row whose name contains the saved name
        // wins. No scroll happens while the fastest entry is selected.
        int index = adapter.findPosition(currentServer);
        if (index != RecyclerView.NO_POSITION && !PrefUtils.isFastest(getContext())) {
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    private void updateLoading(boolean loading) {
        swipeRefresh.setRefreshing(loading);
        serversList.setEnabled(!loading);
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }
}
