/*
 * Shows a no-network dialog whose callbacks go to a host activity that must implement
 * NetworkDialogListener. Close and back both dismiss the dialog and then report
 * onNetworkDialogClose. The connect button opens the system data roaming settings. On every
 * onResume, including the one after returning from those settings, the dialog dismisses itself and
 * reports onConnected once AppHelper.isNetworkAvailable is true.
 */
package net.dorrerex.yosar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.R;

/**
 * Prompts the user when there is no network. It reports onNetworkDialogClose when dismissed by
 * back or close, and onConnected once the network is available on resume.
 */
public class NetworkDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclasses Dialog so the back key also notifies the listener, instead of the dialog only
        // closing itself.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
                listener.onNetworkDialogClose();
            }
        };
    }

    public interface NetworkDialogListener {
        void onNetworkDialogClose();

        void onConnected();
    }

    private NetworkDialogListener listener;

    /**
     * The cast throws ClassCastException if the host does not implement NetworkDialogListener, so
     * attaching to such a host fails at once.
     */
    @Override
    public void onAttach(Activity activity) {
        // Verify that the host activity implements the callback interface
        listener = (NetworkDialogListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout, container, false);

        // The dialog already exists here, because DialogFragment builds it before calling
        // onCreateView.
        getDialog().setTitle(R.string.network_dialog_title);

        Button closeButton = view.findViewById(R.id.close_button);
        Button connectButton = view.findViewById(R.id.connect_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onNetworkDialogClose();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        // The listener is set in onAttach and cleared here, so callbacks reach the activity only
        // while the fragment is attached.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from settings with a connection closes the
        // dialog before onConnected is reported.
        if (AppHelper.isNetworkAvailable(getActivity())) {
            dismiss();
            listener.onConnected();
        }
    }
}
