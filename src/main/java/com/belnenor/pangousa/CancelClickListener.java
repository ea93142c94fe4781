/*
 * Dialog button listener that cancels the dialog whose button was pressed, which also runs that
 * dialog's cancel listener if one is set.
 */
package com.belnenor.pangousa;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    CancelClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.cancel();
    }
}
