/*
 * Checks the vehicle chooser of the current AccountFragment view, through its static field, when
 * run.
 */
package com.belnenor.pangousa.fragments;

class VehicleCheckRunnable implements Runnable {
    final AccountFragment accountFragment;

    VehicleCheckRunnable(final AccountFragment fragment) {
        accountFragment = fragment;
    }

    @Override
    public void run() {
        AccountFragment.vehicleChooser.setChecked(true);
    }
}
