package com.belnenor.pangousa;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.model.AccountSummary;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.ui.buttons.PangoMainButton;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,PangoFragmentActivity,LocationListener, PangoData.OnUserInfoChangedListener,PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener
    {

    public static MyReservation myReservationPopup;

    private FragmentManager fragmentManager;
    /**
     * Maps a bottom-menu button id to the submenu view it shows.
     */
    private SparseArray<View> subMenus = new SparseArray<View>();
    private View currentSubmenu;
    private int numPress;
    private GoogleMap map;
    private enum mapState { PARKING };
    private mapState currentState = mapState.PARKING;
    private ViewGroup bottomMenu;

    private double currentLat;
    private double currentLong;

    //PARKING

    private ViewGroup popupLayerSessions;

    private TextView durationMonth;
    private TextView priceMonth;
    private TextView tvDurationMonth;
    private TextView tvNumberSessions;
    private TextView tvShowSessions;

    private TextView me_name;

    private PangoRow parkingSessionsRow;
    private PangoRow myReservationsRow;
    public PangoRow parkingTicketsRow;

    private PangoRow mePaymentInfo;
    private PangoRow meAddVehicle;
    private boolean shouldDrawLines;

    //END PARKING

    private DrawerLayout drawerLayout;


    /**
     * A null summary leaves every field as it was.
     */
    private void updateSummary(AccountSummary accountSummary) {
        if (accountSummary != null) {

            // The default locale formats the amount, e.g. 12.5 becomes "12.50" before the currency
            // symbol is added.
            priceMonth.setText(Util.addCurrencySymbol(String.format("%.2f", accountSummary.monthlyCharge)));

            // The sessions badge counts parked vehicles from PangoData, not a field of the
            // summary.
            parkingSessionsRow.setBadgeNumber(PangoData.getNumParkedVehicles());
            myReservationsRow.setBadgeNumber(accountSummary.qrParkedVehicles);
            parkingTicketsRow.setBadgeNumber(accountSummary.unpaidParkingTickets);

            // The cached user balance is narrowed to float, so it can differ slightly from the
            // summary's value.
            PangoData.getPangoUser().balance = (float)accountSummary.balance;



            // A zero balance never turns the field red, even when the red threshold is zero or
            // higher. Once red, nothing in this method restores the normal colour or background.
            if (accountSummary.balance != 0 && accountSummary.balance <= PangoData.getPangoUser().sysInformation.showBalanceInRed)
            {
                durationMonth.setTextColor(getResources().getColor(R.color.white));
                durationMonth.setBackgroundResource(R.drawable.red_field);
            }
            // Payment options 0 and 4 show this month's parking minutes; every other option shows
            // the wallet balance in this field.
            if (PangoData.getPaymentOption() != 0 && PangoData.getPaymentOption() != 4)
            {
                durationMonth.setText(Util.addCurrencySymbol(String.format("%.2f", accountSummary.balance)));
                tvDurationMonth.setText(getString(R.string.wallet_amount));
            }
            else
            {
                durationMonth.setText(StringUtils.formatTime(accountSummary.monthlyMinutes));
                tvDurationMonth.setText(getString(R.string.duration_this_month));
            }


        }
    }

    @Override
    public void hideKeyboard()
        {
        // Failures are swallowed, and with no focused view the keyboard is left as it is.
        try
            {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view != null)
                {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception ex)
            {
            }
        }

    private void checkParkingCar()
        {
        // A null car list hides the parking button the same way as a list with no parked vehicle.
        if(PangoData.getPangoUser().carsStatus == null)
            {
            hideParkingButton();
            return;
            }

        CarStatus previousCar = PangoData.getFirstParkedVehicle();
        if (previousCar != null)
            {
            showParkingButton(previousCar);
            } else
            {
            hideParkingButton();
            }

        }


    private void showMeMenu(boolean open)
        {
        hideCouponLayer();
        hideQRLayer();
        if (open)
            {
            drawerLayout.openDrawer(Gravity.LEFT);
            // Opening the drawer resets the press counter; closing it does not.
            numPress = 0;
            } else
            {
            drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }

    private boolean isMeMenuOpen()
        {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
        }

    private void hideParkingButton()
        {
        // Every child of bottomMenu is cast to PangoMainButton, so it must hold nothing else.
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setParking(false);
            }
            popupLayerSessions.setVisibility(View.GONE);
            tvShowSessions.setVisibility(View.GONE);
            tvNumberSessions.setVisibility(View.GONE);
            updatePayMarker();
        }

    private void showParkingButton(CarStatus previousCar)
        {
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setParking(true);
            }
        showCurrentSessions();
        updatePayMarker();
        }


    public void menuSelect(View v)
        {
        BelnenorLogCat.v("Pango","MainActivity menuSelect");
        hideCouponLayer();
        hideQRLayer();
        BelnenorLogCat.v("Pango", "MainActivity menuSelect getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());
        // While any fragment is on the back stack, bottom-menu taps do nothing beyond hiding the
        // coupon and QR layers.
        if(fragmentManager.getBackStackEntryCount() > 0)
            {
               return;
            }


        PangoMainButton selected = (PangoMainButton) v;

        BelnenorLogCat.v("Pango", "MainActivity menuSelect isMeMenuOpen(): " + isMeMenuOpen());
        // With the drawer open, the tapped button's checked state is inverted and no other button
        // or submenu changes.
        if (isMeMenuOpen())
            {
            selected.setChecked(!selected.isChecked());
            return;
            }

        BelnenorLogCat.v("Pango", "MainActivity menuSelect bottomMenu.getChildCount(): " + bottomMenu.getChildCount());
        // All buttons become selectable only while the tapped one is checked, and only the tapped
        // one stays checked; unchecking it unchecks them all.
        for (int i = bottomMenu.getChildCount() - 1; i >= 0; i--)
            {
            PangoMainButton button = (PangoMainButton) bottomMenu.getChildAt(i);
            button.setSelectable(selected.isChecked());
            button.setChecked(selected.isChecked() && button.getId() == selected.getId());
            }
        if (currentSubmenu != null)
            {
            currentSubmenu.setVisibility(View.GONE);
            }


            BelnenorLogCat.v("Pango", "MainActivity menuSelect selected.getId(): " + selected.getId());

        // Submenus are keyed by button id; a button with no entry leaves currentSubmenu null.
        currentSubmenu = subMenus.get(selected.getId());
        if (currentSubmenu != null)
            {
            currentSubmenu.setVisibility(selected.isChecked() ? View.VISIBLE : View.GONE);
            }
        switch (v.getId())
            {
            case R.id.couponsButton:
                hideTransientQRLayer();
                CouponsFragment frag =new CouponsFragment();
                Bundle args = new Bundle();
                args.putString("couponType", "0");
                frag.setArguments(args);
                addSimpleFragment(frag, R.string.coupons, R.drawable.coupon_icon_on);
                break;
            case R.id.homeButton:
                setCurrentState(mapState.PARKING);
                break;
            case R.id.meParkingSessionsButton:
                hideTransientQRLayer();
                addSimpleFragment(new ParkingSessionsFragment(), R.string.parking_sessions_title, R.drawable.car_location_icon_v2);
                break;
            case R.id.myReservationButton:
                try
                    {
                    // Any exception here, including one from a missing setting or location, is
                    // only logged. The popup may already be showing when the location lookup
                    // throws.
                    if (PangoData.getPangoUser().getSettingValue("showPermitQR").equals("1"))
                        {
                        hideTransientQRLayer();
                        addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);

                        } else
                        {
                            AlertUtil.showPopupMessage(this, getString(R.string.not_purchased_qr));
                            if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(), UserLocation.currentLocation.getLongitude()))
                                showSmallTransientQRItem(myReservationPopup);
                        }
                    } catch (Exception ex)
                    {
                    BelnenorLogCat.v("Pango",ex.toString());
                    }
                break;
            case R.id.payButton:
                try {
                    BelnenorLogCat.v("Pango", "MainActivity menuSelect addPayFragment()");
                    addPayFragment();
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());

                }
                break;
            default:
                // Ids with no case get the checked-state and submenu handling only.
                return;
            }

        }


    public void setCurrentState(mapState state)
        {
        // The marker popup is hidden even when the state does not change.
        hideMarkerPopup();
        if (currentState == state)
            {
            return;
            }
        currentState = state;
        setMapTitle();
        switch (currentState)
            {
            case PARKING:
                checkParkingCar();
                onCameraChange(map.getCameraPosition());
                break;
            }
        updatePayMarker();

        }


    @Override
    public void onUserInfoChanged(PangoUser user)
        {
        checkParkingCar();
        if (currentState == mapState.PARKING)
            {
            // Lines are redrawn or cleared only when availability differs from the cached flag, so
            // repeated user updates with the same value do no map work.
            if (shouldDrawLines != PangoData.getPangoUser().getParkingAvailability())
                {
                // The assignment updates the cached flag before the branch chooses to redraw for
                // the current camera or clear.
                if ((shouldDrawLines = PangoData.getPangoUser().getParkingAvailability()))
                    onCameraChange(map.getCameraPosition());
                else
                    clearParknavLines();
                }
            }
        // The add-vehicle row shows only when the user has no cars, whether the list is null or
        // empty.
        meAddVehicle.setVisibility(user.carsStatus == null || user.carsStatus.isEmpty() ? View.VISIBLE : View.GONE);
        // The payment-info title is bold whenever canPark is anything other than 1.
        mePaymentInfo.setTitleTypeface(user.canPark == 1 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        if (PangoData.getPangoUser().isBusiness)
            {
            // A business user with no businessInfo keeps whatever name was shown before.
            if(PangoData.getPangoUser().businessInfo!=null)
                {
                me_name.setText(
                        (
                        PangoData.getPangoUser().businessInfo.firstBusinessName
                                + " " + PangoData.getPangoUser().businessInfo.lastBusinessName).trim());
                }
            } else
            {
            // Trimming drops the separating space when one part is empty, e.g. "Ann" + " " + ""
            // becomes "Ann".
            me_name.setText((user.first_name + " " + user.last_name).trim());
            }
        }


    @Override
    public void onLocationChanged(Location location)
        {
        // The position is read from UserLocation rather than from the location argument. It is
        // stored as float, so some precision is lost.
        currentLat = UserLocation.currentLatLng.latitude;
        currentLong = UserLocation.currentLatLng.longitude;
        PangoData.setLastLatitude(((float) currentLat));
        PangoData.setLastLongitude(((float) currentLong));
        }





}
