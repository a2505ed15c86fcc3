package com.quavavex.mediacenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Hosts the web UI. With no arguments it loads the local server on port 52199; otherwise it loads
 * the "url" argument.
 */
public class WebViewFragment extends Fragment {

    private WebView webView;
    private View rootView;

    @Override
    public void S0(View view, Bundle savedInstanceState) {
        super.S0(view, savedInstanceState);
        if(q() == null){
            webView.loadUrl("http://localhost:52199/");
        } else {
            webView.loadUrl(q().getString("url"));

        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_fragment_webview, container, false);
        if (webView == null) {
            webView = (WebView) rootView.findViewById(R.id.UI_EmbeddedBrowser);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setAppCacheEnabled(true);

        }
        // An open end drawer is closed first and consumes the key. Back walks the web history on
        // key-up only. Any other key passes on to the host.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                MainActivity activity = (MainActivity) l();
                if (activity != null && activity.drawerLayout.C(Gravity.END)){
                    activity.drawerLayout.d(Gravity.END);
                    return true;
                }
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP
                        && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }
}
