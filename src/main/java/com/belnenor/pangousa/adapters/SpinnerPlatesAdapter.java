/*
 * Shows vehicle plates in a spinner whose rows each carry a button. Pressing a row's button hides
 * the spinner and shows that plate in a text field. When the plate differs from the reservation's,
 * it also saves the plate on the reservation, asks the hosting context to update the permit, and
 * refreshes the QR access screen's static fields. The same row layout serves both the closed
 * spinner and its drop-down list.
 */
package com.belnenor.pangousa.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.model.MyReservation;

import java.util.ArrayList;

public class SpinnerPlatesAdapter extends ArrayAdapter<String>{

    private Context context;
    private MyReservation myReservation;
    private TextView txtSpinner;
    private Spinner vehicleSpinner;
    private ArrayList<String> lstVehicles;

    public SpinnerPlatesAdapter(Context context, Spinner vehicleSpinner, TextView txtSpinner, ArrayList<String> lstVehicles, MyReservation myReservation) {
        super(context, 0, lstVehicles);

        this.context = context;
        this.vehicleSpinner = vehicleSpinner;
        this.txtSpinner = txtSpinner;
        this.lstVehicles = lstVehicles;
        this.myReservation = myReservation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view and the drop-down rows share one builder.
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent){
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_plate, parent, false);
        }

        TextView tvSpinnerPlate = (TextView)convertView.findViewById(R.id.tvSpinnerPlate);
        Button btnSpinnerPlate = (Button)convertView.findViewById(R.id.btnSpinnerPlate);
        // Each bind re-registers the click listener with this row's position, so a recycled view
        // never keeps an earlier row's position.
        btnSpinnerPlate.setTag(position);
        btnSpinnerPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleSpinnerOnItemSelected(position);
            }
        });

        String currentPlate = getItem(position);
        if (currentPlate != null)
            tvSpinnerPlate.setText(currentPlate);

        return convertView;
    }

    /**
     * Choosing the plate already on the reservation only hides the spinner and shows the text; no
     * update is sent.
     */
    public void vehicleSpinnerOnItemSelected(int ppRowSelected) {
        vehicleSpinner.setVisibility(View.GONE);
        txtSpinner.setText(lstVehicles.get(ppRowSelected));

        if (!lstVehicles.get(ppRowSelected).equals(myReservation.getPlateNumber())) {
            // Reads the plate back from the text view, trimmed. If that yields an empty string,
            // the reservation's current plate is kept.
            String plateNumber = txtSpinner.getText().toString().trim();
            if (TextUtils.isEmpty(plateNumber))
                plateNumber = myReservation.getPlateNumber();

            // The context given to the constructor must be a ParkingManager, or the cast in the
            // next call throws ClassCastException.
            myReservation.setPlateNumber(plateNumber);
            ((ParkingManager)context).updatePermitApp(myReservation.PermitId, plateNumber,
                    myReservation.isAutoRenew(), myReservation.getPaymentMethod(), myReservation.getTokenId());

            // The QR access fragment's views are reached through static fields and are updated
            // only while MainActivity holds a fragment instance.
            if (MainActivity.qrAccessFragment != null) {
                QRAccessFragment.txtSpinner.setText(plateNumber);
                QRAccessFragment.carName.setText(plateNumber);
                QRAccessFragment.ppRowSelected = ppRowSelected;
            }
        }
    }
}
