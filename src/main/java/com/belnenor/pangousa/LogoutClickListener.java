/*
 * Dialog button listener that logs the user out. It cancels the dialog and clears the stored
 * phone, code and persisted data. It also resets the review prompt state, blanks the Bluetooth
 * token and touch ID preference, drops the cached permit info and turns debug logging off. Last,
 * it flags PangoInitActivity as logged out, opens ChooseLoginActivity and finishes MainActivity.
 */
package com.belnenor.pangousa;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.utils.BelnenorLogCat;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    LogoutClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.cancel();
        PangoData.setPhone(null);
        PangoData.setCode(null);
        PangoData.setAskNotif("0");
        PangoData.clearPersistedData(true);
        // limpiar campos referentes al +1Review
        RateUsManager.reset();
        // Clean Bluetooth token
        PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx).edit().putString("BTClientToken", "").apply();

        // Clean value permission touch ID
        PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx).edit().putInt("permissionTouchID", 0).apply();
        PayPermitFragment.permitInfo = null;
        PangoInitActivity.isLogOut = true;
        BelnenorLogCat.IS_DEBUG = false;
        Intent logIntent = new Intent(mainActivity, ChooseLoginActivity.class);
        mainActivity.startActivity(logIntent);
        mainActivity.finish();

    }
}
