/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.belnenor.pangousa.app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
