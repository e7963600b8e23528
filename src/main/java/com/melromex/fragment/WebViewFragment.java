/*
 * Hosts a web page described by an AppChannel: an action URL, a cookie flag, a cookie domain and a
 * pull-to-refresh flag. initViews wires the WebView, pull-to-refresh, downloads and the file
 * chooser. loadData then loads or reloads the action URL, either with session cookies and web
 * headers or with track headers. The channel is set by the TabResponse constructor or by
 * setChannel, which also copy it into the arguments so createView can rebuild it when the system
 * recreates the fragment with the empty constructor. ReportWebViewClient adds headers to
 * navigations on the channel's host and, in non-cookie mode, fetches that host's resources through
 * ApiClient. A file chooser's callback is held in filePathCallback from onShowFileChooser until
 * onActivityResult with request code 100.
 */
package com.melromex.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melromex.commons.AppUtils;
import com.melromex.model.TabResponse;
import com.melromex.network.ApiClient;
import com.melromex.response.AppChannel;
import com.melromex.trackwick.R;

import java.util.Arrays;
import java.util.Map;

public class WebViewFragment extends BaseFragment {
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the page's pending file-chooser callback; it is answered once and then set back to
     * null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * While this is null, loadData does nothing.
     */
    private AppChannel channel;

    /**
     * Used when the system recreates the fragment; the channel is then rebuilt from the arguments
     * in createView.
     */
    public WebViewFragment() {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void initViews() {
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        // Pull-to-refresh is wired only when the channel allows web scrolling, so the channel must
        // already be set when initViews runs.
        if (channel != null && channel.isWebScroll()) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });
            refreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Refresh is enabled only while rootView's own scroll offset is 0.
                    if (rootView.getScrollY() == 0) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                }
            });
        } else {
            refreshLayout.setEnabled(false);
        }
        webView = (WebView) findView(R.id.webView);
        progressBar = (ProgressBar) findView(R.id.pb_report);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ReportWebViewClient());
        // Downloads are handed to another app through ACTION_VIEW; if no app can take the intent,
        // a toast is shown instead.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(app, "Cannot Open Download", Toast.LENGTH_LONG).show();
            }
        });
        enableDebugging(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A still-pending earlier callback is answered with null before it is replaced, so
                // that chooser is closed out.
                if (WebViewFragment.this.filePathCallback != null) {
                    WebViewFragment.this.filePathCallback.onReceiveValue(null);
                    WebViewFragment.this.filePathCallback = null;
                }
                WebViewFragment.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                    String text = "mime types: " + Arrays.toString(fileChooserParams.getAcceptTypes());
                }
                try {
                    // The result comes back in onActivityResult under request code 100. Returning
                    // true tells the WebView that the callback will be answered. On failure the
                    // callback is dropped and false is returned.
                    startActivityForResult(intent, 100);
                    return true;
                } catch (ActivityNotFoundException e) {
                    WebViewFragment.this.filePathCallback = null;
                    Toast.makeText(app, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

    }

    @Override
    public void loadData() {
        // Nothing is loaded while the fragment is detached or has no channel.
        if (!isAdded()) {
            return;
        }
        if (channel == null) {
            return;
        }
        if (AppUtils.isNetworkAvailable(getActivity())) {
            Map<String, String> params;
            // In cookie mode, existing cookies are cleared and userId and sessionId cookies are
            // set for the channel domain, and web headers are sent. Otherwise track headers built
            // for the action URL are sent, plus a clbuild flag taken from R.bool.call_logs.
            if (channel.isCookie() && channel.getDomain() != null) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                cookieManager.setCookie(channel.getDomain(), "userId" + "=" + app.getEmployee().getId() + "; Domain=" + channel.getDomain());
                cookieManager.setCookie(channel.getDomain(), "sessionId" + "=" + app.getEmployee().getAppSessionId() + "; Domain=" + channel.getDomain());
                params = ApiClient.getInstance(getActivity()).buildWebHeaders(app.getEmployee(), getResources().getBoolean(R.bool.call_logs));
            } else {
                params = ApiClient.getInstance(getActivity()).buildTrackHeaders(app.getEmployee(), channel.getAction(), getActivity());
                params.put("clbuild", String.valueOf(getResources().getBoolean(R.bool.call_logs)));
            }
            // The tag stores the last action URL that was loaded. If the same action is loaded
            // again, the page is reloaded; a different action, or an empty WebView, loads the new
            // URL with the headers and records it.
            if (webView.getUrl() != null) {
                Object object = webView.getTag(R.string.default_web_client_id);
                if (object != null && object.toString().equals(channel.getAction())) {
                    webView.reload();
                } else {
                    webView.loadUrl(channel.getAction(), params);
                    webView.setTag(R.string.default_web_client_id, channel.getAction());
                }
            } else {
                webView.loadUrl(channel.getAction(), params);
                webView.setTag(R.string.default_web_client_id, channel.getAction());
            }
        } else {
            // Retry calls loadData again, which checks the network once more before loading.
            new AlertDialog.Builder(getActivity())
                    .setMessage("Please reconnect to the internet to use this application")
                    .setTitle("Connection Error")
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    loadData();
                                }
                            }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }


    }

    /**
     * Copies the tab's fields into a new channel and stores it through setChannel, so the channel
     * is also kept in the arguments.
     */
    @SuppressLint("ValidFragment")
    public WebViewFragment(TabResponse tab) {
        AppChannel channel = new AppChannel();
        channel.setCookie(tab.isCookie());
        channel.setDomain(tab.getDomain());
        channel.setAction(tab.getWebUrl());
        channel.setWebScroll(tab.isWebScroll());
        setChannel(channel);
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        // A page the system made again has only the arguments that setChannel kept.
        if (channel == null && getArguments() != null) {
            channel = new AppChannel();
            channel.setCookie(getArguments().getBoolean("cookie"));
            channel.setDomain(getArguments().getString("domain"));
            channel.setAction(getArguments().getString("action"));
            channel.setWebScroll(getArguments().getBoolean("webScroll"));
        }
    }

    /**
     * Only request code 100 is handled. parseResult turns the chooser's result into a Uri array,
     * or null when nothing was picked. The callback is then cleared so the next chooser starts
     * fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100) return;
        if (filePathCallback == null) {
            return;
        }
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    private class ReportWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            // History is cleared after each page, so the WebView keeps no earlier pages to go back
            // to.
            webView.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Cookie mode and other hosts use the WebView's own loading. For the channel's host
            // while online, the resource is fetched through ApiClient.openWebResource with the
            // employee's credentials, and any exception falls back to default loading.
            if (channel.isCookie()) {
                return super.shouldInterceptRequest(view, url);
            }
            if (!isChannelHost(url)) {
                return super.shouldInterceptRequest(view, url);
            }
            if (AppUtils.isNetworkAvailable(getActivity())) {
                try {
                    return ApiClient.getInstance(getActivity()).openWebResource(app.getEmployee(), url, getActivity());
                } catch (Exception e) {
                }
                return super.shouldInterceptRequest(view, url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While online, links to other hosts return false so the WebView loads them itself.
            // Links on the channel's host are loaded again with the same header kind that loadData
            // uses, and true cancels the original navigation. While offline, navigation is blocked
            // and a dialog is shown. Its Retry runs this check again and plainly loads URLs that
            // the check hands back.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (!isChannelHost(url)) {
                    return false;
                }
                if (channel.isCookie()) {
                    view.loadUrl(url, ApiClient.getInstance(getActivity()).buildWebHeaders(app.getEmployee(), getResources().getBoolean(R.bool.call_logs)));
                    return true;
                }
                view.loadUrl(url, ApiClient.getInstance(getActivity()).buildTrackHeaders(app.getEmployee(), url, getActivity()));
                return true;
            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Please reconnect to the internet to use this application")
                        .setTitle("Connection Error")
                        .setCancelable(false)
                        .setPositiveButton("Retry",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        if (!shouldOverrideUrlLoading(view, url))
                                            view.loadUrl(url);
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
            return true;
        }
    }


    /**
     * Matches hosts without regard to case. A URL matches if its host equals the action URL's
     * host, or equals the cookie domain or ends with "." plus it. A leading dot is stripped from
     * the domain, and a full URL used as the domain is reduced to its host. With domain
     * ".example.com", "api.example.com" and "example.com" match, but "badexample.com" does not.
     */
    private boolean isChannelHost(String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        if (host == null || channel == null) {
            return false;
        }
        host = host.toLowerCase();
        String actionHost = channel.getAction() != null ? Uri.parse(channel.getAction()).getHost() : null;
        if (actionHost != null && host.equals(actionHost.toLowerCase())) {
            return true;
        }
        String domain = channel.getDomain();
        if (domain == null) {
            return false;
        }
        if (domain.contains("://")) {
            domain = Uri.parse(domain).getHost();
            if (domain == null) {
                return false;
            }
        }
        domain = domain.toLowerCase();
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return !domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain));
    }

    /**
     * Remote debugging of web contents is turned on only when the app is built debuggable; below
     * API 19 nothing changes.
     */
    public void enableDebugging(WebView webView) {
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }


    public WebView getWebView() {
        return webView;
    }

    /**
     * Keeps the channel and copies its four fields into the arguments under the keys that
     * createView reads back. The channel must not be null.
     */
    public void setChannel(AppChannel channel) {
        this.channel = channel;
        // Arguments are set once, before the page is added; a later channel changes them in place.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putBoolean("cookie", channel.isCookie());
        getArguments().putString("domain", channel.getDomain());
        getArguments().putString("action", channel.getAction());
        getArguments().putBoolean("webScroll", channel.isWebScroll());
    }
}
