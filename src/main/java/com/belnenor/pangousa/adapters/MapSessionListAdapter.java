/*
 * Lists one parking session per vehicle, as CarStatus rows that fold between a short header
 * showing the plate and a full body with buttons. Whether a row is folded is kept on the CarStatus
 * itself in showSmallSession, so the state survives each re-render. A fresh row is inflated for
 * every call. The parking, extend, validation and show-QR buttons pass their work to the activity,
 * which the listeners cast to MainActivity. Button visibility, titles and plate text depend on
 * parkingType, allow_stop, allow_extend and validation_enabled.
 */
package com.belnenor.pangousa.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoParkingButton;
import com.belnenor.pangousa.utils.AlertUtil;

import java.util.List;

public class MapSessionListAdapter extends ArrayAdapter<CarStatus>{

	/**
	 * ctx supplies strings for titles and labels; act is handed to the parking button and cast to
	 * MainActivity for every action.
	 */
	private Context ctx;
	private Activity act;
	private List<CarStatus> vehicles;

	public MapSessionListAdapter(@NonNull Context context, Activity act,
								 @NonNull List<CarStatus> objects) {
		// Layout resource 0 is passed because getView inflates its own layout.
		super(context, 0, objects);
		ctx = context;
		this.act = act;
		this.vehicles = objects;
	}

	@NonNull
	@SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
	@Override
	public View getView(final int position, @Nullable View convertView,
						@NonNull ViewGroup parent) {
		final CarStatus vehicle = vehicles.get(position);

		// A fresh view is inflated for every row so that the listeners bind to this row's vehicle
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.list_item_map_session, parent,
				false);
        final SessionHolder holder = new SessionHolder();

		holder.tvShortPlate = (TextView) convertView.findViewById(R.id.tvShortPlate);
		holder.separatorShort = convertView.findViewById(R.id.separatorShort);
		holder.sessionLocation = (TextView) convertView.findViewById(R.id.sessionLocation);
		holder.ivCollapseExpand = (ImageView) convertView.findViewById(R.id.ivCollapseExpand);
		holder.separatorHeadBody = convertView.findViewById(R.id.separatorHeadBody);
		holder.lyBody = (LinearLayout) convertView.findViewById(R.id.lyBody);
		holder.sessionNickname = (TextView) convertView.findViewById(R.id.sessionNickname);
		holder.sessionPlate = (TextView) convertView.findViewById(R.id.sessionPlate);
		holder.extendTime = (PangoButton) convertView.findViewById(R.id.extendPretime);
		holder.parkingButton = (PangoParkingButton) convertView.findViewById(R.id.parkingButton);
		holder.validationButton = (PangoButton) convertView.findViewById(R.id.validationButton);
		holder.separatorExtend = convertView.findViewById(R.id.separatorExtend);
		holder.separatorValidate = convertView.findViewById(R.id.separatorValidate);
		// The parking button needs the activity before startparking is called on it further down.
		holder.parkingButton.setActivity(act);
		holder.separatorShowQR = convertView.findViewById(R.id.separatorShowQR);
		holder.showQR = (PangoButton) convertView.findViewById(R.id.showQR);
		holder.extendTime.setLegendTypace(Typeface.BOLD);
		holder.validationButton.setLegendTypace(Typeface.BOLD);
        // The plate, the arrow and the location all flip the vehicle's showSmallSession flag and
        // redraw at once. Because the flag lives on the model, the choice holds when the row is
        // rebuilt.
        holder.tvShortPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vehicle.showSmallSession = !vehicle.showSmallSession;
                showBigSession(holder, vehicle);
            }
        });
        holder.ivCollapseExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vehicle.showSmallSession = !vehicle.showSmallSession;
                showBigSession(holder, vehicle);
            }
        });
        holder.sessionLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vehicle.showSmallSession = !vehicle.showSmallSession;
                showBigSession(holder, vehicle);
            }
        });

        holder.parkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Stopping is allowed when allow_stop is 1. Otherwise parking types 7 and 11 go to
				// goToPid, and any other type shows stop_message only when it is non-empty; if it
				// is empty, nothing happens.
				CarStatus status = (CarStatus) view.getTag();
				if (status.allow_stop == 1){
					((MainActivity) act).stopParking(status, null);
				} else if (vehicle.parkingType == 7 || vehicle.parkingType == 11) {
					((MainActivity) act).goToPid();
				} else{
					if (status.stop_message != null && !status.stop_message.isEmpty()) {
						AlertUtil.showPopupMessage(act, status.stop_message);
					}
			    }
			}
        });

        holder.validationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) act).validateParking((CarStatus) view.getTag());
            }
        });

        holder.extendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) act).extendParking((CarStatus) view.getTag(), null);
            }
        });

        holder.showQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) act).goToPid();
            }
        });

		// Starts the parking button's display for this vehicle, telling it whether the parking
		// type is pretime.
		holder.parkingButton.startparking(vehicle, Zone.isPretime(vehicle.parkingType));
        holder.parkingButton.setTag(vehicle);
		holder.parkingButton.setVisibility(View.VISIBLE);
        // Extend and its separator appear only for pretime sessions with allow_extend equal to 1;
        // validation and its separator follow validation_enabled.
        holder.extendTime.setVisibility(Zone.isPretime(vehicle.parkingType) &&
                vehicle.allow_extend == 1 ? View.VISIBLE : View.GONE);
        holder.validationButton.setVisibility(vehicle.validation_enabled ? View.VISIBLE : View.GONE);
		holder.separatorExtend.setVisibility(Zone.isPretime(vehicle.parkingType) &&
                vehicle.allow_extend == 1 ? View.VISIBLE : View.GONE);
		holder.separatorValidate.setVisibility(vehicle.validation_enabled ? View.VISIBLE : View.GONE);
		convertView.setTag(holder);

		// The space number is shown when present, otherwise the zone name, so city "A" with zone
		// "12" and no space reads "A - 12".
		String spot = (TextUtils.isEmpty(vehicle.location.space_number)) ? vehicle.location.zoneName : vehicle.location.space_number;
		holder.tvShortPlate.setText(vehicle.car_no);
        holder.sessionLocation.setText(vehicle.location.cityName + " - " +spot);
		holder.sessionNickname.setText(vehicle.nickName);
		holder.sessionPlate.setText(vehicle.car_no);
        holder.extendTime.setTag(vehicle);
        holder.parkingButton.setTag(vehicle);
        holder.validationButton.setTag(vehicle);
		// When stopping is not allowed, the button's title and legend are reset after startparking
		// ran. Types 4, 9 and 5 use session_expires, every other type uses session_elapsed, and
		// the legend is cleared.
		if (vehicle.allow_stop == 0) {
			boolean finished = vehicle.parkingType == 4 || vehicle.parkingType == 9 || vehicle.parkingType == 5;
			holder.parkingButton.title = vehicle.allow_stop == 0 ? ((finished)? ctx.getString(R.string.session_expires) : ctx.getString(R.string.session_elapsed)) : "";
			holder.parkingButton.legend = "";
		}

		// For types 7 and 11 the QR button is shown, the plate line is replaced with the exit-QR
		// text and the nickname is cleared.
		if (vehicle.parkingType == 7 || vehicle.parkingType == 11) {
            holder.showQR.setVisibility(View.VISIBLE);
            holder.separatorShowQR.setVisibility(View.VISIBLE);
            holder.sessionPlate.setText(ctx.getString(R.string.show_qr_exit));
            holder.sessionNickname.setText("");
        }
        // Hides the nickname whenever it is empty, which includes types 7 and 11, since their
        // nickname was just cleared.
        holder.sessionNickname.setVisibility(TextUtils.isEmpty(holder.sessionNickname.getText()) ? View.GONE : View.VISIBLE);
        // Applies the stored fold state last, after every field has been filled.
        showBigSession(holder, vehicle);
		return convertView;
	}

	/**
	 * When showSmallSession is true only the short plate header shows, with arrow_above; when
	 * false the body and head separator show instead, with arrow_bottom.
	 */
	private void showBigSession(SessionHolder holder, CarStatus vehicle) {
        if (vehicle.showSmallSession){
            holder.tvShortPlate.setVisibility(View.VISIBLE);
            holder.separatorShort.setVisibility(View.VISIBLE);
            holder.separatorHeadBody.setVisibility(View.GONE);
            holder.lyBody.setVisibility(View.GONE);
            holder.ivCollapseExpand.setImageResource(R.drawable.arrow_above);
        }else{
            holder.tvShortPlate.setVisibility(View.GONE);
            holder.separatorShort.setVisibility(View.GONE);
            holder.separatorHeadBody.setVisibility(View.VISIBLE);
            holder.lyBody.setVisibility(View.VISIBLE);
            holder.ivCollapseExpand.setImageResource(R.drawable.arrow_bottom);
        }
    }

	class SessionHolder{
        TextView tvShortPlate;
        View separatorShort;
        TextView sessionLocation;
        ImageView ivCollapseExpand;
        View separatorHeadBody;
        LinearLayout lyBody;
        TextView sessionNickname;
        TextView sessionPlate;
        PangoParkingButton parkingButton;
        PangoButton extendTime;
        PangoButton validationButton;
		View separatorValidate;
		View separatorExtend;
		View separatorShowQR;
		PangoButton showQR;
    }

    /**
     * Returns the same list passed to the constructor, which also backs this adapter.
     */
    public List<CarStatus> getVehicles(){
        return vehicles;
    }
}
