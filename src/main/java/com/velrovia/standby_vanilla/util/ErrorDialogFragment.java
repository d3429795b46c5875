package com.velrovia.standby_vanilla.util;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment that shows a given error dialog
 */

public class ErrorDialogFragment extends DialogFragment {
    // Field to contain the error dialog
    private Dialog mDialog = null;

    // Set the dialog to display
    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    /**
     * A fragment the system recreates (after a rotation, say) has no dialog, so it shows none.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDialog == null) {
            setShowsDialog(false);
        }
    }

    /**
     * The dialog lives only in a field, not in saved state, so setDialog must be called before
     * showing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Return a Dialog to the DialogFragment.
        return mDialog;
    }
}
