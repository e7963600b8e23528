/*
 * Shows a full-screen WebView that opens the external login page named by LoginWithOptions. Every
 * page start is checked for a URL that begins with the configured prefix. When a URL matches, it
 * is passed to LoginActivity.loginWithCode together with the option's parameter names, and the
 * dialog closes. Cookies are cleared before each load of the login page. Each load and each
 * navigation is first checked for network access, and an alert offering Retry or Close is shown
 * when the network is down.
 */
package com.melromex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melromex.LoginActivity;
import com.melromex.commons.AppUtils;
import com.melromex.model.LoginWithOptions;
import com.melromex.trackwick.R;

public class WebLoginDialog extends FullScreenDialog {

    /**
     * Holds a reference to this dialog so that the inner WebViewClient can dismiss it when the
     * callback URL appears.
     */
    WebLoginDialog dialog = null;
    private WebView webView;
    private ProgressBar progressBar;
    LoginActivity activity = null;
    LoginWithOptions options = null;

    public WebLoginDialog(Context context, LoginWithOptions options, LoginActivity activity) {
        super(context, R.style.full_screen_without_status_bar);
        this.options = options;
        this.dialog = this;
        this.activity = activity;
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The match is checked when a page starts loading. On a match, the WebView's own
            // onPageStarted is skipped and the spinner is not shown, so the login code is handed
            // over before that page is shown. Any other URL shows the spinner, which
            // onPageFinished hides.
            if (url.startsWith(options.getStartsWith())) {
                activity.loginWithCode(url, options.getParam(), options.getCodeOption());
                dialog.dismiss();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When there is no network, the navigation is blocked by returning true and an alert
            // is shown. Retry closes the alert and reloads the current page. Close only closes the
            // alert and leaves the dialog open.
            if (!AppUtils.isNetworkAvailable(activity)) {
                new AlertDialog.Builder(activity)
                        .setMessage("Please reconnect to the internet to use this application")
                        .setTitle("Connection Error").setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                webView.reload();
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
            // The URL is loaded manually and true is returned so the WebView does not load it again.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Each call clears the cookies first, so the login page opens without any earlier session.
     * When offline, Retry calls this method again, which clears the cookies and checks the network
     * once more. Close leaves an empty WebView in an open dialog.
     */
    public void loadLoginPage() {
        //Reloaded the page, lets clear the useless cookies
        WebLoginDialog.clearCookies(getContext());
        if(AppUtils.isNetworkAvailable(activity)) {
            webView.loadUrl(options.getRedirect());
        }else{
            new AlertDialog.Builder(activity)
                    .setMessage("Please reconnect to the internet to use this application")
                    .setTitle("Connection Error").setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadLoginPage();
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_login_web);
        webView = (WebView) findViewById(R.id.login_web);
        // KitKat and later render the WebView on a hardware layer. Older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        progressBar = (ProgressBar) findViewById(R.id.pb_loader);

        // The login page needs JavaScript. The WebView's default user agent is replaced only when
        // the options supply one.
        webView.getSettings().setJavaScriptEnabled(true);
        if(options.getUa() != null){
            webView.getSettings().setUserAgentString(options.getUa());
        }

        // The client is set before loadLoginPage runs, so the prefix check applies to the very
        // first page load.
        webView.setWebViewClient(new LoginWebViewClient());
        TextView headerTitle = (TextView)findViewById(R.id.tv_header_title);
        // The header shows the title from the options in white.
        headerTitle.setText(options.getT());
        headerTitle.setTextColor(Color.WHITE);

        loadLoginPage();
    }

    public static void clearCookies(Context context)
    {
        // Below API 22 the cookies are cleared through a CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // On API 22 and later, the removal runs asynchronously with no callback, and flush
            // writes the cookie store to disk.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            // The older path removes every cookie, and also the session cookies, inside a sync
            // session. sync then writes the changes to disk.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
