/*
 * Shows a web page in an embedded WebView with JavaScript on, loading the 'url' argument or a
 * local server address when no arguments were given. Its key listener first closes the hosting
 * MainActivity's end drawer, then lets Back step through the page history before the activity gets
 * it.
 */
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

public class WebViewFragment extends Fragment {

    private WebView webView;
    private View rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already run, so webView is set here.
        if(getArguments() == null){
            webView.loadUrl("http://localhost:52199/");
        } else {
            webView.loadUrl(getArguments().getString("url"));

        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_fragment_webview, container, false);
        webView = rootView.findViewById(R.id.UI_EmbeddedBrowser);
        // A plain WebViewClient keeps link navigation inside this view instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                MainActivity activity = (MainActivity) getActivity();
                // Any key event while the end drawer is open only closes it and is consumed.
                if (activity != null && activity.drawerLayout.isDrawerOpen(Gravity.END)){
                    activity.drawerLayout.closeDrawer(Gravity.END);
                    return true;
                }
                // Acting on ACTION_UP alone gives one step back per press; with no history the key
                // is left to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP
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
