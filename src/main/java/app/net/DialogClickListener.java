/*
 * Passes a click on any view it is attached to, together with the stored dialog, on to
 * MessageCenter.onDialogClick.
 */
package app.net;

import android.app.AlertDialog;
import android.view.View;

/**
 * forwards clicks for a dialog.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public DialogClickListener(AlertDialog dialog) {this.dialog = dialog; }

    @Override
    public final void onClick(View view) {
        MessageCenter.onDialogClick(dialog, view);
    }
}
