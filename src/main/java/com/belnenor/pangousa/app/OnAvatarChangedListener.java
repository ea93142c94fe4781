/*
 * Callback interface through which an implementer receives an avatar Bitmap.
 */
package com.belnenor.pangousa.app;

import android.graphics.Bitmap;

public interface OnAvatarChangedListener {
    void onAvatarChanged(Bitmap avatar);
}
