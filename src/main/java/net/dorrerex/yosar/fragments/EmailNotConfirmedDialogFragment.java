/*
 * Full-screen dialog telling the user their email is not confirmed, with continue and close
 * buttons. The host activity must implement EmailNotConfirmedListener. Each button, and the back
 * key, dismisses the dialog and then reports the choice.
 */
package net.dorrerex.yosar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.dorrerex.yosar.R;

public class EmailNotConfirmedDialogFragment extends DialogFragment {

    private EmailNotConfirmedListener listener;

    public interface EmailNotConfirmedListener {
        void onContinue();
        void onClose();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity does not implement the listener.
        listener = ((EmailNotConfirmedListener) activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style set here is what getTheme returns in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.fullScreenDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to onClose so that it acts like the close button instead of only
        // dismissing.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                dismiss();
                listener.onClose();
            }
        };

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.email_notconfirmed_fragment, container, false);
        getDialog().setTitle(R.string.email_not_confirmed_text);

        Button continueButton = view.findViewById(R.id.EmailDialog_ContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onContinue();
            }
        });

        Button closeButton = view.findViewById(R.id.EmailDialog_CloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClose();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the dialog keeps no reference to the activity afterwards.
        listener = null;
        super.onDetach();
    }
}
