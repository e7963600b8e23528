/*
 * Gives fragments a shared lifecycle: onCreateView looks up the application and host activity,
 * lets the subclass build rootView in createView, paints its background, calls initViews and then
 * starts a first load. Loading always goes through refreshIfConnected, which hides the keyboard
 * and calls the subclass's loadData only when the host ProgressHost reports a connection,
 * otherwise asking it to show its no-connection notice. A connection-error overlay can be added to
 * or removed from a RelativeLayout root, and small helpers find views, register clicks and
 * localize strings against the same rootView and activity.
 */
package com.melromex.fragment;

import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.melromex.BaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.trackwick.R;
import com.melromex.views.ProgressHost;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected TrackApplication app;
    public BaseActivity activity;
    protected View rootView;
    /**
     * Set to the host activity in onCreateView; isReady treats null as not ready, and connection
     * checks, the no-connection notice and retries all go through it.
     */
    ProgressHost progressHost;

    public abstract void initViews();

    protected abstract void loadData();

    public abstract void createView(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState);

    public void showConnectError() {
        // Only a RelativeLayout root can take the overlay; any other root makes this a no-op. An
        // earlier overlay is removed first so repeated calls don't stack them.
        if (rootView instanceof RelativeLayout) {
            removeConnectError();
            View connectErrorView = LayoutInflater.from(activity).inflate(
                    R.layout.connect_error_layout, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which switches the centring rule on.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            ImageView ivWifiError = (ImageView) connectErrorView.findViewById(R.id.iv_wifi_error);
            // The icon is tinted with the header background colour when the UI config's bg flag is
            // set, otherwise with the slider colour; either must be a string Color.parseColor
            // accepts.
            if(app.getAppConfig().getUi().isBg()){
                ivWifiError.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            }else {
                ivWifiError.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }
            connectErrorView.setLayoutParams(lp);
            ((RelativeLayout) rootView).addView(connectErrorView);
        }
    }

    public void hideKeyboard() {
        // The focused view's window token names the window whose soft keyboard is closed, so with
        // no focus, or no BaseActivity host, nothing happens.
        if (activity != null && activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity
                    .getSystemService(Service.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus()
                            .getWindowToken(), 0);
        }
    }

    public void removeConnectError() {
        if (rootView instanceof RelativeLayout) {
            View rlConnection = ((RelativeLayout) rootView)
                    .findViewById(R.id.rl_connection);
            if (rlConnection != null) {
                ((RelativeLayout) rootView).removeView(rlConnection);
            }
        }
    }

    public void refreshIfConnected() {
        hideKeyboard();
        // Needs the fragment added and a ProgressHost present; otherwise nothing loads and no
        // notice is shown.
        if (isReady()) {
            if (progressHost.isConnected()) {
                loadData();
            } else {
                progressHost.showNoConnection();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getResources().getDisplayMetrics();
        app = (TrackApplication) getActivity().getApplication();

        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }

        // The cast is unconditional, so the host activity must implement ProgressHost or this
        // throws ClassCastException.
        progressHost = (ProgressHost) getActivity();

        // Subclasses must assign rootView here; the background colour, initViews and the returned
        // view all use it.
        createView(inflater, container, savedInstanceState);

        rootView.setBackgroundColor(TrackApplication.backgroundColor);
        initViews();
        // The first load runs as soon as the views exist, so initViews must prepare everything
        // loadData touches.
        if (isReady()) {
            refreshIfConnected();
        }
        return rootView;
    }

    /**
     * requestCode is ignored; the host decides what to retry.
     */
    public void onRetry(int requestCode) {
        progressHost.retry();
    }

    @Override
    public void onClick(View v) {

    }

    public boolean isReady() {
        return isAdded() && progressHost != null;
    }

    /**
     * The type is inferred from the caller, so a wrong view type fails as ClassCastException at
     * the call site; only usable once createView has set rootView.
     */
    public <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public String getLocalizedString(int resId) {
        return AppUtils.localize(activity, getResources().getString(resId));
    }

    /**
     * Returns null and registers nothing when rootView isn't set yet or the id is absent;
     * otherwise clicks reach this fragment's onClick, which subclasses override.
     */
    public View findClickableView(int id) {
        View view = null;
        if (rootView != null) {
            view = rootView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
