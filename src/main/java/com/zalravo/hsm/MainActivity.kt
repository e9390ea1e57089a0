/*
 * Hosts the app's pages in a full-screen WebView with JavaScript on, starting at the intent's
 * "url" extra or else the home_url string resource. The WebView's two clients only pass work to
 * the base activity. A page's file chooser request goes, with its callback, to
 * onReadFilePermissionCheck. A link with a targeturl parameter goes to onDownloadUrl instead of
 * loading.
 */
package com.zalravo.hsm

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : ZalravoBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
            ): Boolean {
                onReadFilePermissionCheck(filePathCallback, fileChooserParams)
                // Returning true tells WebView that the app will answer filePathCallback itself,
                // and it must do so exactly once.
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // A link carrying "targeturl" is a download; any other link loads in the WebView. The
            // default shouldOverrideUrlLoading(WebView, WebResourceRequest) calls this one.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (Uri.parse(url).getQueryParameter("targeturl") == null) {
                    return false
                }
                onDownloadUrl(url)
                return true
            }
        }
        webView.loadUrl(intent.getStringExtra("url") ?: getString(R.string.home_url))
    }
}
