/*
 * Shows a page in a WebView, either the intent's "url" extra or URL when that is absent, then
 * starts LocationService and sets RESULT_OK for the caller.
 */
package br.com.caltafen.motorista;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewActivity extends Activity {

    public final String URL = "http://driver-portal.example/app";
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : URL);

        // Motorista em servico: envia a posicao ao portal
        startService(new Intent(getApplicationContext(), LocationService.class));
        setResult(RESULT_OK);
    }
}
