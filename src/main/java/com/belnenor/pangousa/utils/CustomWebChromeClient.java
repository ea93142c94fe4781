/*
 * Hosts a page's full-screen view on the activity's decor view. onShowCustomView saves the system
 * UI flags, adds the view on top and hides the bars. onHideCustomView removes the view, restores
 * the saved flags and reports back through the saved callback. Only one custom view is held at a
 * time.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Lets web content (the embedded video player) go full screen: the page's custom view is laid
 * over the activity's window until the page leaves full screen.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;
    private int originalSystemUiVisibility;

    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request first tears down the current view, so its callback is still told
        // that view was hidden.
        if (customView != null) {
            onHideCustomView();
        }
        customView = view;
        customViewCallback = callback;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Saved before the immersive flags are set, so hiding restores what the activity had
        // before.
        originalSystemUiVisibility = decor.getSystemUiVisibility();
        decor.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing shown returns here before it reaches the null callback.
        if (customView == null)
            return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.removeView(customView);
        decor.setSystemUiVisibility(originalSystemUiVisibility);
        // Cleared before the callback runs, so a repeated hide returns at the guard above.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
