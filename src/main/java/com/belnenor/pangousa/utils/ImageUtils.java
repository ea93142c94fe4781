package com.belnenor.pangousa.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.ui.popups.FindMyCarPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers: picture chooser, copying, scaled decoding, round avatars and backgrounds.
 */
public class ImageUtils {

    private static final int FMC_IMAGE_SIZE_DP = 300;

    /**
     * Chooser of a gallery or file pick, with a camera capture into output (shared through the
     * app's FileProvider) offered as an extra choice. allowDocuments also lets PDF files be picked.
     */
    public static Intent createImageChooser(Context context, File output, String title, boolean allowDocuments) {
        Uri outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", output);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        camera.setClipData(ClipData.newRawUri("", outputUri));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowDocuments) {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        } else {
            pick.setType("image/*");
        }

        Intent chooser = Intent.createChooser(pick, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    /**
     * Decodes the file scaled down to fit maxHeight x maxWidth, keeping its proportions. Returns
     * null when the file cannot be decoded.
     */
    public static Bitmap getResizedBitmap(String path, int maxHeight, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
            return null;

        float scale = Math.min((float) maxWidth / decoded.getWidth(), (float) maxHeight / decoded.getHeight());
        if (scale >= 1)
            return decoded;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        if (scaled != decoded)
            decoded.recycle();
        return scaled;
    }

    /**
     * Returns a new bitmap with the centre square of source cut to a circle.
     */
    public static Bitmap createRoundedImage(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static void setBackgroundDrawable(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Copies the content of the first Uri into the file of the second one. The result tells
     * whether the copy succeeded.
     */
    public static class copyFileAsync extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... uris) {
            try (InputStream in = PangoApplication.application.getContentResolver().openInputStream(uris[0]);
                 OutputStream out = new FileOutputStream(uris[1].getPath())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                return true;
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
                return false;
            }
        }
    }

    /**
     * Loads the find-my-car picture at the given path and hands it to FindMyCarPopup, null when
     * it cannot be read.
     */
    public static class loadFmcImageTask extends AsyncTask<String, Void, BitmapDrawable> {
        @Override
        protected BitmapDrawable doInBackground(String... paths) {
            int size = (int) (FMC_IMAGE_SIZE_DP * PangoApplication.scaleDensity);
            Bitmap bitmap = getResizedBitmap(paths[0], size, size);
            return bitmap == null ? null : new BitmapDrawable(PangoApplication.application.getResources(), bitmap);
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            FindMyCarPopup.setFmcPictureBitmap(drawable);
        }
    }
}
