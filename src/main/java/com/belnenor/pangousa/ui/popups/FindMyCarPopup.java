/*
 * Shows the remembered parking address, an optional note and an optional picture, and persists
 * each through PangoApplication preferences under the keys FMCaddress, FMCnote and FMCpic. A
 * static currentInstance and a static cached bitmap let a picture that finishes loading after the
 * popup is built reach it through setFmcPictureBitmap. The picture flow is setLoading, which shows
 * a progress bar, then setPicture with the loaded bitmap or null. The note and picture containers
 * share one separator that stays visible while either of them is shown, and each registered click
 * is handled in onClick.
 */
package com.belnenor.pangousa.ui.popups;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belnenor.pangousa.ImageActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;

import java.io.File;

/***
 * Find-my-car popup showing the parking address, a note and a picture
 */
public class FindMyCarPopup extends LinearLayout implements View.OnClickListener {

    private static final int REQUEST_EXTERNAL_STORAGE_RESULT = 1;
    private static final int REQUEST_TAKE_PICTURE = 101;
    /**
     * Most recently built popup; each constructor replaces it, and setFmcPictureBitmap uses it to
     * update the popup on screen.
     */
    public static FindMyCarPopup currentInstance;
    /**
     * Static, so the picture outlives popup rebuilds; the constructor clears it when FMCpic is
     * false.
     */
    private static BitmapDrawable fmcPictureBitmap;
    private ImageView fmcPicture, fmcAddNote, fmcAddPicture;
    private EditText note;
    private View fmcNoteContainer, fmcPictureContainer, deleteFmcNote,
            deleteFmcPicture, separator;
    private TextView parkingAddress;
    private Activity activity;
    private ProgressBar fmcPictureProgress;

    /**
     * The activity must be a PangoFragmentActivity, because it is cast to one here and again on
     * close; any other activity causes a ClassCastException.
     */
    public FindMyCarPopup(Activity activity) {
        super(activity);
        // Close a previously shown popup before showing this one
        if (currentInstance != null)
            ((PangoFragmentActivity) activity).hideMarkerPopup();
        currentInstance = this;
        this.activity = activity;
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        View popupView = inflate(activity, R.layout.new_fmc_popup, this);

        note = (EditText) popupView.findViewById(R.id.note);
        separator = popupView.findViewById(R.id.fmcSeparator);
        parkingAddress = (TextView) popupView.findViewById(R.id.parkingAddress);
        fmcPicture = (ImageView) popupView.findViewById(R.id.fmcPicture);
        fmcPictureProgress = (ProgressBar) popupView
                .findViewById(R.id.fmcPictureProgress);
        fmcAddNote = (ImageView) popupView.findViewById(R.id.fmcAddNote);
        fmcAddPicture = (ImageView) popupView.findViewById(R.id.fmcAddPicture);
        fmcNoteContainer = popupView.findViewById(R.id.fmcNoteContainer);
        fmcPictureContainer = popupView
                .findViewById(R.id.fmcPictureContainer);
        deleteFmcNote = popupView.findViewById(R.id.deleteFmcNote);
        deleteFmcPicture = popupView.findViewById(R.id.deleteFmcPicture);

        deleteFmcNote.setOnClickListener(this);
        deleteFmcPicture.setOnClickListener(this);
        popupView.findViewById(R.id.closeFmcPopup).setOnClickListener(this);
        popupView.findViewById(R.id.fmcAddNote).setOnClickListener(this);
        popupView.findViewById(R.id.fmcAddPicture).setOnClickListener(this);
        popupView.findViewById(R.id.fmcPicture).setOnClickListener(this);

        // A missing FMCaddress passes null, which the TextView shows as empty text.
        setAddress(PangoApplication.getStringPref("FMCaddress", null));

        // Every edit is written to FMCnote at once, so the note survives closing the popup without
        // a separate save step.
        note.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PangoApplication.savePreference("FMCnote", note.getText()
                        .toString());
            }
        });

        // This local holds the saved text and shadows the field, which is why this.note refers to
        // the EditText below.
        String note = PangoApplication.getStringPref("FMCnote", "");
        if (note.length() > 0) {
            this.note.setText(note);
            fmcNoteContainer.setVisibility(View.VISIBLE);
        }
        // With FMCpic true but no cached bitmap, nothing is set and the picture container keeps
        // its layout visibility.
        if (PangoApplication.getBooleanPref("FMCpic", false)) {
            if (fmcPictureBitmap != null)
                setPicture(fmcPictureBitmap);
        } else {
            // A false flag drops the cached bitmap, so a deleted picture is not shown when the
            // popup is rebuilt; the separator is hidden only if the note is empty too.
            fmcPictureBitmap = null;
            if (note.length() == 0)
                separator.setVisibility(View.GONE);
        }
        // We don't want the note to have focus when the popup opens.
        this.note.clearFocus();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fmcAddPicture:
                File takenPicture = new File(activity.getExternalFilesDir(null),
                        "temp.jpg");
                String dialogTitle = getResources().getString(
                        R.string.select_picture);

                // The camera launches at once when permission is already granted; otherwise the
                // request goes to the activity with REQUEST_TAKE_PICTURE and this click ends, so
                // the camera opens only through a later call to callCameraApp.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    callCameraApp();
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_TAKE_PICTURE);
                }

                break;
            case R.id.fmcAddNote:
                fmcNoteContainer.setVisibility(View.VISIBLE);
                // Shows the note box, moves the cursor to the end of any existing text and asks
                // for the soft keyboard.
                note.requestFocus();
                note.setSelection(note.getText().length());
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(note, InputMethodManager.SHOW_IMPLICIT);
                separator.setVisibility(View.VISIBLE);
                break;
            case R.id.fmcPicture:
                Intent intent = new Intent(activity, ImageActivity.class);
                // ImageActivity receives the path of FMC.jpg in the internal files directory,
                // parsed as a Uri that has no scheme.
                File fmcPicture = new File(activity.getFilesDir(), "FMC.jpg");
                intent.setData(Uri.parse(fmcPicture.getAbsolutePath()));
                activity.startActivity(intent);
                break;
            case R.id.deleteFmcNote:
                fmcNoteContainer.setVisibility(View.GONE);
                note.setText("");
                PangoApplication.savePreference("FMCnote", null);
                // Hides the separator unless the picture container is still visible.
                checkSeparator();
                break;
            case R.id.deleteFmcPicture:
                fmcPictureContainer.setVisibility(View.GONE);
                // Only the flag is cleared here; the static bitmap stays until the next
                // constructor sees FMCpic false and drops it.
                PangoApplication.savePreference("FMCpic", false);
                checkSeparator();
                break;
            case R.id.closeFmcPopup:
                note.clearFocus();
                ((PangoFragmentActivity) activity).hideMarkerPopup();
                ((PangoFragmentActivity) activity).hideKeyboard();

                // A pending rating prompt is shown once on close and then cleared.
                if (RateUsManager.isPendingRating()) {
                    AlertUtil.showRateUsDialog(activity);
                    RateUsManager.clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a chooser through ImageUtils for temp.jpg in the app's external files directory; the
     * result returns to the activity under REQUEST_TAKE_PICTURE.
     */
    public void callCameraApp() {
        File takenPicture = new File(activity.getExternalFilesDir(null),
                "temp.jpg");
        String dialogTitle = getResources().getString(
                R.string.select_picture);
        activity.startActivityForResult(ImageUtils.createImageChooser(activity, takenPicture,
                dialogTitle, false), REQUEST_TAKE_PICTURE);
    }


    public void setAddress(String address) {
        ((TextView) findViewById(R.id.parkingAddress)).setText(address);
    }

    /**
     * Sets FMCpic false until setPicture receives a real bitmap, so a popup rebuilt mid-load
     * clears the cached bitmap; the progress bar is shown in place of the image.
     */
    public void setLoading() {
        PangoApplication.savePreference("FMCpic", false);
        fmcPictureContainer.setVisibility(View.VISIBLE);
        fmcPictureProgress.setVisibility(View.VISIBLE);
        fmcPicture.setVisibility(View.GONE);
    }

    /**
     * Caches the bitmap even when no popup exists, and forwards it to the current popup if there
     * is one.
     */
    public static void setFmcPictureBitmap(BitmapDrawable bitmap) {
        fmcPictureBitmap = bitmap;
        if (currentInstance != null)
            currentInstance.setPicture(bitmap);
    }

    public void setPicture(BitmapDrawable bitmap) {
        fmcPictureBitmap = bitmap;
        fmcPictureProgress.setVisibility(View.GONE);
        // A null bitmap counts as a failed load: the delete-picture click path hides the container
        // and saves FMCpic false, then a toast reports the error.
        if (bitmap == null) {
            onClick(deleteFmcPicture);
            Toast.makeText(getContext(), R.string.fmc_picture_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            fmcPictureContainer.setVisibility(View.VISIBLE);

            // Only a non-null bitmap sets FMCpic true, which lets a rebuilt popup show the cached
            // picture.
            PangoApplication.savePreference("FMCpic", true);

            fmcPicture.setVisibility(View.VISIBLE);
            fmcPicture.setImageDrawable(bitmap);
            separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The separator is visible while either the note or the picture container is visible, and gone
     * when both are hidden.
     */
    private void checkSeparator() {
        boolean isSeparatorShown = fmcNoteContainer.getVisibility() == View.VISIBLE
                || fmcPictureContainer.getVisibility() == View.VISIBLE;
        separator.setVisibility(isSeparatorShown ? View.VISIBLE : View.GONE);
    }
}
