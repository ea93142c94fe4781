/*
 * Clickable text span that, when tapped, starts WebActivity with its URL in the "url" extra, using
 * the context given at construction.
 */
package com.belnenor.pangousa.utils;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belnenor.pangousa.WebActivity;

/**
 * Link span that opens its URL inside the app's WebActivity.
 */
public class CustomerTextClick extends ClickableSpan {

    private final Context context;
    private final String url;

    public CustomerTextClick(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, WebActivity.class);
        // showZenDeskHelp in Util passes its page to WebActivity under this same "url" key.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
