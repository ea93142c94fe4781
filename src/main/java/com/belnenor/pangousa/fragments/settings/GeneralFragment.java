/*
 * Builds the general settings screen: it inflates the layout, gives three setting rows their
 * user-setting keys, hides two of them, fills them from the current user's data and saves when the
 * save button is pressed. The rows go into the inherited settings array before updateFromUserInfo
 * runs. The fragment itself is the save button's click listener.
 */
package com.belnenor.pangousa.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.ui.rows.settings.PangoSetting;

public class GeneralFragment extends SettingBaseFragment implements View.OnClickListener {

    private Context ctx;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.settings_general, container, false);
        ctx = mActivity;
        PangoSetting showCoupons = ((PangoSetting) res.findViewById(R.id.showCoupons));
        PangoSetting bestParking = ((PangoSetting) res.findViewById(R.id.bestparking));
        PangoSetting parkingAvailability = ((PangoSetting) res
                .findViewById(R.id.parkingAvailability));
        // these two settings are kept in the list but hidden from the user
        res.findViewById(R.id.bestparking).setVisibility(View.GONE);
        res.findViewById(R.id.parkingAvailability).setVisibility(View.GONE);
        showCoupons.setKey("show_coupons");
        bestParking.setKey("bestParkingMode");
        parkingAvailability.setKey("parkingAvailability");
        // Hidden rows stay in the array, so they keep their keys and go through the same load and
        // save calls as the visible row.
        settings = new PangoSetting[] { showCoupons, bestParking, parkingAvailability  };

        updateFromUserInfo(PangoData.getPangoUser());

        res.findViewById(R.id.saveButton).setOnClickListener(this);
        return res;
    }

    @Override
    public void onClick(View v) {
        // Always passes false here, while PremiumFragment passes a value taken from its arguments.
        saveSettings(false);
    }

}
