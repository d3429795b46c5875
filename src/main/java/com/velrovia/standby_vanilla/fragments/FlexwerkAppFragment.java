package com.velrovia.standby_vanilla.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.util.LollipopFixedWebView;

/**
 * The drawer's "Flexwerkapp" page: the Flexwerk web app in a WebView. Its address is the server
 * setting flexwerk_url, like the flexwerk_in_app switch that shows this page.
 */
public class FlexwerkAppFragment extends Fragment {

    private LollipopFixedWebView wv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wv = new LollipopFixedWebView(getActivity());

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wv.setWebViewClient(new WebViewClient() {
            // Links open inside this WebView instead of in another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        wv.loadUrl(((StandByApplication) getActivity().getApplication()).getAppSettings().getStringSetting("flexwerk_url"));
        return wv;
    }

    @Override
    public void onDestroy() {
        if (wv != null) {
            wv.stopLoading();
            wv.setWebViewClient(null);
            wv.destroy();
            wv = null;
        }
        super.onDestroy();
    }
}
