/*
 * Provides the add-anchor form. When the add button is tapped, it reads the address field and
 * inserts the address as a non-primary server through the activity-scoped AnchorsViewModel. It
 * then clears the field, shows a toast naming the address and asks the home interface to go back.
 * The view model is fetched in onViewCreated, so saveAnchor depends on the view having been
 * created first.
 */
package com.jaltatec.wasel.ui.home.more.anchors.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.more.anchors.AnchorsViewModel;

import java.util.Locale;

public class AddAnchorFragment extends NestedFragment {

    public static final String TAG = "AddAnchorFragment";
    private EditText addressField;

    private AnchorsViewModel viewModel;

    public static AddAnchorFragment newInstance() {
        return new AddAnchorFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_hook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.buttonAdd).setOnClickListener(v -> saveAnchor());
        addressField = view.findViewById(R.id.addressField);
        initViewModel();
    }

    private void saveAnchor() {
        String anchorAddress = addressField.getText().toString();
        // Only a completely empty field is rejected, and text made only of spaces is saved as
        // typed.
        if (anchorAddress.equals("")) {
            return;
        }
        // The list screen's view model (both are scoped to the activity), so the list reloads.
        viewModel.addAnchor(getContext(), anchorAddress);
        // The text was already read into anchorAddress, so clearing the field does not affect the
        // toast message.
        addressField.setText("");
        Toast.makeText(getActivity(), getMessage(anchorAddress), Toast.LENGTH_SHORT).show();
        if (getHomeInterface() != null) {
            // Goes back right after saving, which returns to the list screen.
            getHomeInterface().onAction(Action.BACK);
        }
    }

    /**
     * The resource string is a format pattern whose only argument is the typed address, and it is
     * formatted with the device locale.
     */
    private String getMessage(String anchorAddress) {
        return String.format(Locale.getDefault(), getString(R.string.server_success_saved), anchorAddress);
    }

    private void initViewModel() {
        // Uses the same activity-scoped lookup as AnchorsFragment, so both screens get one
        // instance.
        viewModel = ViewModelProviders.of(requireActivity()).get(AnchorsViewModel.class);
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }
}
