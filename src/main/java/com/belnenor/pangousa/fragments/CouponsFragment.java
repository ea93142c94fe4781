/*
 * Requests the coupons once per view, asking the server to save impressions, and shows them
 * through CouponsAdapter; when the list comes back empty it shows a message and leaves the screen.
 * For redeeming, setLastCoupon records the coupon, the camera permission result launches
 * ScanActivity, and a successful scan result sends the scanned code with that coupon. Errors from
 * both requests share one handler that returns to the start screen on maintenance and stays silent
 * on timeouts.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.ScanActivity;
import com.belnenor.pangousa.adapters.CouponsAdapter;
import com.belnenor.pangousa.model.Coupon;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the coupons around the map position (argument "couponType": "0" coupons, "1" validations,
 * which only changes the empty-list message). A barcode-redeem coupon is redeemed by scanning the
 * merchant's code: the adapter asks for the camera (request 1) and opens ScanActivity (1234), and
 * the scanned code is sent with REDEEM_COUPON.
 */
public class CouponsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener {

    /**
     * 1 is matched only in onRequestPermissionsResult and 1234 only in onActivityResult; any other
     * code goes to the superclass.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final int SCAN_REQUEST = 1234;

    private ListView couponsList;
    private String couponType;
    /**
     * Must be set before a scan finishes; if it was never set, redeemCoupon gets null.
     */
    private Coupon lastCoupon;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupons, container, false);
        // Missing arguments or a missing key fall back to "0", the coupon list.
        couponType = getArguments() != null ? getArguments().getString("couponType", "0") : "0";
        couponsList = view.findViewById(R.id.couponsList);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again when the user returns, for instance from ScanActivity or WebActivity;
        // an adapter already set means the list is loaded, so no new request and no second
        // impression count.
        if (couponsList != null && couponsList.getAdapter() != null) {
            return;
        }
        parent.setLoading(true);
        // The list shows the coupons to the user, so the server counts these impressions.
        Map<String, String> headers = new HashMap<>();
        headers.put("saveImpressions", "1");
        PangoServices.sendRequest(PangoServices.Services.GET_COUPONS, null, headers, Coupon.class, this);
    }

    public void setLastCoupon(Coupon coupon) {
        lastCoupon = coupon;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
        // The answer can arrive after the fragment has left its activity; then the screen is not
        // touched.
        if (getActivity() == null) {
            return;
        }
        parent.setLoading(false);

        if (response == null || response.isEmpty()) {
            // Only the message depends on couponType; in both cases the screen closes right after.
            AlertUtil.showPopupMessage(mActivity, getString("1".equals(couponType) ? R.string.no_data : R.string.no_coupons_around));
            parent.popFragment();
            return;
        }
        // The request named Coupon.class as the model, so the list holds Coupon items.
        couponsList.setAdapter(new CouponsAdapter(this, (List<Coupon>) response));
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        if (getActivity() == null) {
            return;
        }
        parent.setLoading(false);
        showError(error);
    }

    /**
     * A null error shows nothing, and neither does one whose type is "TimeoutError".
     */
    private void showError(PangoServiceError error) {
        // Status 540: service under maintenance
        if (error != null && error.getStatus() == 540) {
            AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    ((MainActivity) getActivity()).goToInit();
                }
            }, null, null, false, false).show();
        } else if (error != null && !"TimeoutError".equals(error.getErrorType())) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(),
                    true, R.string.ok, null, null, null, null,
                    false).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty result array, which comes when the permission request is interrupted,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(getActivity(), ScanActivity.class), SCAN_REQUEST);
            } else {
                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                        R.string.no_camera_permission, true, R.string.ok, null, null, null, null, false).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The scanned code redeems the coupon the adapter stored; the server's answer is shown as is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, a different request code or a result without the code extra goes to
        // the superclass and sends nothing.
        if (requestCode != SCAN_REQUEST || resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(ScanActivity.EXTRA_CODE)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        parent.setLoading(true);
        // lastCoupon is read now, when the scan returns, not when the scan started.
        PangoServices.redeemCoupon(lastCoupon, data.getStringExtra(ScanActivity.EXTRA_CODE), new PangoServices.PangoServiceListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, String result) {
                if (getActivity() == null) {
                    return;
                }
                parent.setLoading(false);
                // The server's reply text is the dialog body, under the redeem title.
                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.redeem, result,
                        true, R.string.ok, null, null, null, null, false).show();
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                if (getActivity() == null) {
                    return;
                }
                parent.setLoading(false);
                showError(error);
            }
        });
    }
}
