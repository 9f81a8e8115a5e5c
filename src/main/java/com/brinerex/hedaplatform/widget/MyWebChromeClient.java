package com.brinerex.hedaplatform.widget;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Passes a page's file choosing and loading progress to the screen that shows it. */
public class MyWebChromeClient extends WebChromeClient {

    public interface WebCall {
        void fileChose(ValueCallback<Uri> uploadMsg);

        void fileChose5(ValueCallback<Uri[]> uploadMsg);

        void onProgressChanged(WebView view, int newProgress);
    }

    private final WebCall webCall;

    public MyWebChromeClient(WebCall webCall) {
        this.webCall = webCall;
    }

    /** File input on WebViews before Android 5.0 (not part of the public API, called by name). */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        webCall.fileChose(uploadMsg);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        webCall.fileChose5(filePathCallback);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        webCall.onProgressChanged(view, newProgress);
    }
}
