package com.belnenor.pangousa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnenor.pangousa.utils.Util;

/**
 * Builds a QR bitmap off the main thread, then merges the app logo onto it on the main thread.
 */
class ShowQrAsyncTask extends AsyncTask<String, Void, Void> {
    private Bitmap bitmap;
    final MainActivity mainActivity;
    private int width;
    private int height;
    private String qrCodeData;
    final LinearLayout lyPid;
    final ImageView ivQrPass;
    final ImageView qrPermit;

    public ShowQrAsyncTask(MainActivity mainActivity, int qrWidth, int qrHeight,String qrCodeData, final LinearLayout lyPid,
                           final ImageView ivQrPass, final ImageView qrPermit) {
        this.mainActivity = mainActivity;
        this.lyPid = lyPid;
        this.ivQrPass = ivQrPass;
        this.qrPermit = qrPermit;

        this.width = qrWidth;
        this.height = qrHeight;
        this.qrCodeData = qrCodeData;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(String... urls) {

        // Any failure leaves bitmap null, so onPostExecute changes nothing and the previous image
        // stays.
        try {
            bitmap = this.mainActivity.showQR(width, height, qrCodeData);
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        if(bitmap != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The logo is one sixth of the QR size, e.g. a 600 x 600 code gets a 100 x 100 logo.
            Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.logo_qr, opts), width / 6, height / 6, true);

            // The target view is chosen by which panel is visible when the task finishes, not when
            // it started.
            if(lyPid.getVisibility() == LinearLayout.VISIBLE) {
                ivQrPass.setImageBitmap(Util.mergeBitmaps(logo, bitmap));
            } else {
                qrPermit.setImageBitmap(Util.mergeBitmaps(logo, bitmap));
            }
        }
    }
}
