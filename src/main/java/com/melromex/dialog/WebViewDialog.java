/*
 * A full-screen dialog fragment that shows one "channel" web page in a WebView inside a
 * pull-to-refresh layout. The channel is an action URL plus an optional cookie domain.
 * onCreateDialog builds the window and fetches the application object. onCreateView then inflates
 * the layout, and initViews wires up closing, refresh, downloads and file picking before
 * loadContent picks auth headers and loads or reloads the URL. PageWebViewClient keeps the spinner
 * and refresh indicator in step with page loads, and it sends in-channel links back through
 * authenticated headers, using isChannelUrl to decide what counts as in-channel. The chrome client
 * and onActivityResult share a pending file-chooser callback through request code 100.
 */
package com.melromex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.BaseActivity;
import com.melromex.callbacks.CloseCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiClient;
import com.melromex.response.AppChannel;
import com.melromex.trackwick.R;

import java.util.Arrays;
import java.util.Map;

public class WebViewDialog  extends DialogFragment {

    /**
     * Points back at this fragment so the close button can dismiss it. initDialogView sets it
     * again, so an instance re-created through the no-arg constructor also has it before the click
     * can fire.
     */
    WebViewDialog self = null;
    View rootView;
    TrackApplication application;
    private WebView webView;

    private CloseCallback closeListener;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppChannel channel;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it is nulled once answered so each callback gets a single value.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Builds the channel from the arguments. A non-null domain turns on cookie mode, which makes
     * loadContent set cookies and web headers and stops request interception. The activity
     * argument is not stored.
     */
    public WebViewDialog(BaseActivity activity, String action, String domain, CloseCallback closeListener) {
        self = this;
        channel = new AppChannel();
        channel.setDomain(domain);
        channel.setAction(action);
        if (channel.getDomain() != null) {
            channel.setCookie(true);
        }
        this.closeListener = closeListener;
    }

    /**
     * Must run after rootView is inflated, since every lookup goes through findView; it sets
     * webView, which loadContent needs right after.
     */
    public void initViews() {

        ((ImageView) (findView(R.id.iv_close))).setOnClickListener(v -> {
            // The listener is told before dismissal so the caller can react while the fragment is
            // still shown.
            if (closeListener != null) {
                closeListener.close();
            }
            self.dismiss();
        });

        ((TextView) (findView(R.id.tv_dialog_menu_title))).setText("Action");

        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        // Pull-to-refresh is active only when the channel allows web scrolling; otherwise the
        // layout is disabled so a downward swipe never reloads.
        if (channel != null && channel.isWebScroll()) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadContent();
                }
            });

            // Refresh is enabled only while the root view sits at scroll position 0, so pulling
            // down inside scrolled content scrolls instead of reloading.
            swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (rootView.getScrollY() == 0)
                        swipeRefreshLayout.setEnabled(true);
                    else
                        swipeRefreshLayout.setEnabled(false);
                }
            });
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        webView = (WebView) findView(R.id.webView);
        progressBar = (ProgressBar) findView(R.id.pb_report);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        // Downloads are handed to another app through ACTION_VIEW on the URL; if none can handle
        // it, a toast is shown and nothing is downloaded.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(application, "Cannot Open Download", Toast.LENGTH_LONG).show();
                }
            }
        });

        enableWebDebugging(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (WebViewDialog.this.filePathCallback != null) {
                    // Passing null tells the WebView the earlier request was cancelled, so it is
                    // not left waiting for an answer.
                    WebViewDialog.this.filePathCallback.onReceiveValue(null);
                    WebViewDialog.this.filePathCallback = null;
                }
                WebViewDialog.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                // The accepted MIME types are also put in EXTRA_MIME_TYPES so pickers that read
                // that extra filter by them; a null or empty list leaves the intent as created.
                if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                    String mimeTypes = "mime types: " + Arrays.toString(fileChooserParams.getAcceptTypes());
                }
                try {
                    // Request code 100 must match the check in onActivityResult, which hands the
                    // result to the stored callback.
                    WebViewDialog.this.startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // The callback is cleared and false returned, telling the WebView no chooser
                    // was shown.
                    WebViewDialog.this.filePathCallback = null;
                    Toast.makeText(application, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Returns early when the fragment is not attached, since getActivity and getResources need a
     * host. With no network it shows a dialog whose Retry calls this method again.
     */
    public void loadContent() {
        if (!isAdded()) {
            return;
        }
        if (channel == null) {
            return;
        }
        if (AppUtils.isNetworkAvailable(getActivity())) {
            Map<String, String> params;

            // In cookie mode, all existing cookies are removed and then userId and sessionId
            // cookies are set for the domain from the logged-in employee. For employee id 7, the
            // first cookie string starts with "userId=7; Domain=".
            if (channel.isCookie() && channel.getDomain() != null) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                String strCookie = "userId=" + application.getEmployee().getId() + "; Domain=" + channel.getDomain();
                cookieManager.setCookie(channel.getDomain(), strCookie);
                String sessionCookie = "sessionId=" + application.getEmployee().getAppSessionId() + "; Domain=" + channel.getDomain();
                cookieManager.setCookie(channel.getDomain(), sessionCookie);

                params = ApiClient.getInstance(getActivity()).buildWebHeaders(application.getEmployee(), getResources().getBoolean(R.bool.call_logs));

            } else {
                // Without cookies, track headers built for the action URL carry the auth, plus a
                // clbuild header holding the call_logs flag as "true" or "false".
                params = ApiClient.getInstance(getActivity()).buildTrackHeaders(application.getEmployee(), channel.getAction(), getActivity());
                params.put("clbuild", String.valueOf(getResources().getBoolean(R.bool.call_logs)));
            }
            // The tag keeps the last loaded action. A refresh with the same action reloads the
            // current page; a changed action loads the new URL with fresh headers and updates the
            // tag.
            if (webView.getUrl() != null) {
                // The tag holds the action URL that was last loaded
                Object currentAction = webView.getTag(R.string.default_web_client_id);
                if (currentAction != null && currentAction.toString().equals(channel.getAction()))
                    webView.reload();
                else {
                    webView.loadUrl(channel.getAction(), params);
                    webView.setTag(R.string.default_web_client_id, channel.getAction());
                }
            } else {
                webView.loadUrl(channel.getAction(), params);
                webView.setTag(R.string.default_web_client_id, channel.getAction());
            }

        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Please reconnect to the internet to use this application")
                    .setTitle("Connection Error").setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadContent();
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Only usable after initDialogView has inflated rootView.
     */
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog runs before onCreateView, so application is set here before loadContent
        // reads the employee from it.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_without_status_bar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        application = (TrackApplication) getActivity().getApplicationContext();
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        dialog.setCanceledOnTouchOutside(true);

        AppUtils.configureDialog(dialog);

        return dialog;
    }

    /**
     * Used when the framework re-creates the fragment. Such an instance has no channel, so
     * loadContent returns without loading and isChannelUrl always returns false.
     */
    public WebViewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        initDialogView(inflater, container, savedInstanceState);

        return rootView;
    }

    public void initDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = this;
        rootView = inflater.inflate(R.layout.dialog_webview, container,
                false);
        initViews();
        loadContent();
    }

    /**
     * Drives the spinner and refresh indicator from page events and keeps navigation to channel
     * URLs authenticated.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            // History is cleared after each finished page, so WebView back navigation does not
            // return to earlier pages.
            webView.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Only in header mode and only for channel URLs, the request is fetched through
            // ApiClient with the employee's credentials. Any exception, or no network, falls back
            // to the WebView's own loading.
            if (!channel.isCookie() && isChannelUrl(url)) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    try {
                        return ApiClient.getInstance(getActivity()).openWebResource(application.getEmployee(), url, getActivity());
                    } catch (Exception e) {
                        return super.shouldInterceptRequest(view, url);
                    }
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Off-channel links return false so the WebView loads them itself. Channel links are
            // reloaded here with the current mode's auth headers, and true stops the default load.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (!isChannelUrl(url)) {
                    return false;
                }
                if (channel.isCookie()) {
                    view.loadUrl(url, ApiClient.getInstance(getActivity()).buildWebHeaders(application.getEmployee(), getResources().getBoolean(R.bool.call_logs)));
                } else {
                    view.loadUrl(url, ApiClient.getInstance(getActivity()).buildTrackHeaders(application.getEmployee(), url, getActivity()));
                }
            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Please reconnect to the internet to use this application")
                        .setTitle("Connection Error").setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry re-runs the check. If the network is back and the URL is
                                // off-channel, the check returns false and the URL is loaded
                                // plainly; otherwise the call loads it with headers itself or
                                // shows this dialog again.
                                if (!shouldOverrideUrlLoading(view, url))
                                    view.loadUrl(url);
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Other request codes are ignored, and a missing callback means it was already answered or
        // cleared. parseResult turns the result code and intent into the chosen URIs for the
        // WebView.
        if (requestCode == 100) {
            if (filePathCallback == null)
                return;
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, dataIntent));
            filePathCallback = null;
        }
    }

    /**
     * Accepts only http or https URLs that have a host. That host must match the action URL's
     * host, equal the domain host, or be a subdomain of it, all compared case-insensitively. A
     * leading dot is dropped, so a domain of ".a.b" matches hosts "a.b" and "x.a.b" but not
     * "xa.b", because the suffix test includes the dot.
     */
    private boolean isChannelUrl(String url) {
        if (url == null || channel == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        if (channel.getAction() != null && host.equalsIgnoreCase(Uri.parse(channel.getAction()).getHost())) {
            return true;
        }
        String domain = channel.getDomain();
        if (domain != null) {
            // The domain may be a full URL or a bare host; only the host part is compared.
            String domainHost = domain.contains("://") ? Uri.parse(domain).getHost() : domain;
            if (domainHost != null) {
                domainHost = domainHost.startsWith(".") ? domainHost.substring(1) : domainHost;
                if (!domainHost.isEmpty() && (host.equalsIgnoreCase(domainHost)
                        || host.toLowerCase().endsWith("." + domainHost.toLowerCase()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns on remote debugging of WebView content only for builds whose FLAG_DEBUGGABLE is set.
     * setWebContentsDebuggingEnabled is static, so it applies to every WebView in the app, not
     * just this one.
     */
    public void enableWebDebugging(WebView webview){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }
}
