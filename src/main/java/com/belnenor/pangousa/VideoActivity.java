/*
 * Plays a YouTube video in a WebView through an embedded iframe with autoplay. The id comes from
 * the URL_PSA_VIDEO intent extra. When a full watch link is given, the id is the text after its
 * last ?v=. If that leaves nothing, a string resource chosen by login country is used instead.
 */
package com.belnenor.pangousa;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.utils.CustomWebChromeClient;

/**
 * Will play a video
 */
public class VideoActivity extends YouTubeBaseActivity {

    public static final String PREF_SEEN_VIDEO = "seenVideo";
    private static final int RECOVERY_REQUEST = 1;

    private WebView webView;
    private String videoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        if (getIntent().getExtras() != null) {
            // Loops over every extra, but only URL_PSA_VIDEO is used. For example, watch?v=abc123
            // becomes abc123, while a value without ?v= is kept whole.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);

                if (key.equals("URL_PSA_VIDEO")) {
                    videoId = value.toString();

                    if (videoId.contains("?v=")) {
                        videoId = videoId.substring(videoId.lastIndexOf("?v=") + 3);
                    }
                }
            }
        }

        if (TextUtils.isEmpty(videoId)) {
            // Login country ES picks youtube_url. Any other country, or none, picks
            // youtube_url_US.
            if ("ES".equals(PangoData.getLoginCountry())) {
                videoId = getString(R.string.youtube_url);
            } else {
                videoId = getString(R.string.youtube_url_US);
            }
        }

        webView = (WebView) findViewById(R.id.webView);
        // The embedded player needs JavaScript. Setting a plain WebViewClient keeps page loads
        // inside this view instead of an external browser.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient(this));

        // The id is HTML-escaped so it cannot break out of the src attribute
        String content = "<html><body style='margin:0;padding:0;'>" +
                "<iframe allow='fullscreen;'" +
                " id='player' type='text/html' width='100%' height='100%'" +
                " src='https://www.youtube.com/embed/" + TextUtils.htmlEncode(videoId) + "?enablejsapi=1&autoplay=1'" +
                " frameborder='0'>" +
                "</iframe></body></html>";

        // A null base URL makes the page load with about:blank as its URL.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

}
