/*
 * Dismisses a dialog while tolerating three cases: a null dialog, one already hidden, and the
 * IllegalArgumentException thrown once its window has left the window manager, as after its
 * activity has gone.
 */
package com.obvotra.helpers;

import android.app.Dialog;

public class DialogDismissWrapper {

    /**
     * Dismisses a showing dialog. One whose window is already gone is ignored.
     */
    public static void dismiss(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            //
        }
    }
}
