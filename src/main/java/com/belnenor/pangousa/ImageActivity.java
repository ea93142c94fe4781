/*
 * Full-screen viewer for one image named by the launching intent's data URI. A URI starting with
 * http is fetched as a bitmap through Glide. Anything else is treated as a local path and decoded
 * through ImageUtils.getResizedBitmap with the size limits below. The spinner is hidden once an
 * image is set. A failed remote load shows an error dialog and leaves the spinner visible behind
 * it.
 */
package com.belnenor.pangousa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;

public class ImageActivity extends AppCompatActivity {

    /**
     * Size limits for local images, 720 by 1280. They are passed to getResizedBitmap height first,
     * as the call below shows.
     */
    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 1280;

    private ImageView image;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        image = findViewById(R.id.image);
        progressBar = findViewById(R.id.progress);

        String dataUri = getIntent().getData().toString();

        // The prefix test also matches https. Content and file URIs take the local branch.
        if (dataUri.startsWith("http")) {
            loadRemoteImage(dataUri);
        } else {
            loadLocalImage(dataUri);
        }
    }

    private void loadRemoteImage(String uri) {
        Glide
            .with(this)
            .asBitmap()
            .load(uri.trim().replace(" ", "%20"))
            .into(new CustomTarget<Bitmap>() {

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    image.setImageBitmap(resource);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    Dialog dlg = AlertUtil.getDecoratedDialog(
                        ImageActivity.this,
                        AlertDialog.THEME_TRADITIONAL,
                        R.string.app_name,
                        R.string.failed_load_image,
                        true,
                        R.string.ok,
                        null,
                        null,
                        null,
                        null,
                        false);

                    dlg.show();
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

            });
    }

    private void loadLocalImage(String uri) {
        image.setImageDrawable(
            new BitmapDrawable(
                getResources(),
                ImageUtils.getResizedBitmap(uri, MAX_HEIGHT, MAX_WIDTH)
            )
        );
        progressBar.setVisibility(View.GONE);
    }

}
