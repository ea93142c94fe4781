/*
 * Shows a full-screen barcode view built in code and, on the first decoded code, stores its text
 * as the activity result and closes. The camera preview starts and stops with the activity's
 * resume and pause, and key presses reach the view before the activity.
 */
package com.belnenor.pangousa;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Camera barcode scanner. The first code read is returned as the "codeExtra" extra with
 * RESULT_OK; back returns RESULT_CANCELED. Callers hold the CAMERA permission before starting it.
 */
public class ScanActivity extends AppCompatActivity {

    public static final String EXTRA_CODE = "codeExtra";

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        barcodeView.setStatusText(getString(R.string.scan_Barcode));
        setContentView(barcodeView);
        // decodeSingle delivers at most one result, and finish() right after it ends the screen,
        // so a second code is never reported.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODE, result.getText()));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is not opened in onCreate; resume() opens it here, so it also reopens when
        // the user comes back to this screen.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the view consumes stop here; any key it declines, back for one, falls through to
        // the default activity handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
