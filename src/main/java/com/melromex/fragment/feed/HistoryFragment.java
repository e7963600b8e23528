/*
 * Shows the location history of the record from activity.getManpower() on a Google map as colored
 * route polylines with start and end markers, and replays it by moving one marker from point to
 * point. A filter change or the estimate-route toggle calls onProgress(0) to request positions.
 * onResponse then rebuilds the map, fits the camera and attaches the seek bar. The seek bar
 * progress is the playback cursor: the play button and each finished step call setProgress, and
 * onProgressChanged either jumps the marker or calls animateMarker, whose end handler advances
 * again while playing is true. The moving marker is built on the first progress change, sometimes
 * only after a thumbnail download that ends in onBitmapReady.
 */
package com.melromex.fragment.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.melromex.TeamDetailActivity;
import com.melromex.callbacks.BitmapCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.dialog.BatteryGraphDialog;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.BitmapDownloadTask;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.DrawPlayBack;
import com.melromex.model.GeoData;
import com.melromex.model.HistoryBottomBar;
import com.melromex.model.KeyValue;
import com.melromex.model.Loc;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.DateRangeFilterView;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.LocationResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryFragment extends BaseFragment implements  UploadView, SeekBar.OnSeekBarChangeListener, GoogleMap.InfoWindowAdapter, DateRangeFilterView, BitmapCallback {

    /**
     * Self-reference set in createView, so anonymous listeners can hand this fragment to dialogs
     * and download tasks.
     */
    private HistoryFragment fragment;
    /**
     * Host activity, cast in createView; its speedFilter, stopFilter, speedFilterSet and
     * stopFilterSet fields are read and written here and sent with every request.
     */
    private TeamDetailActivity activity;
    private GoogleMap map;
    /**
     * Bounds of every point of the last route drawn; zoomToFullRoute needs it, so it only has a
     * value after a response with at least two points.
     */
    private LatLngBounds bounds;
    private View satelliteLocContainer;
    private View currentLocContainer;
    private View divider;
    private View additionalMarkerLayout;
    private  View mapView;
    /**
     * Last accepted location response, read by the battery chart and zoomToAllMarkers; null until
     * onResponse accepts one.
     */
    private LocationResponse response;
    private LinearLayout bottomBarLayout;
    private LinearLayout emptyMessageLayout;
    private ImageView currentLocImage;
    private ImageView addMarkerImage;
    private ImageView satelliteImage;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView selectorImage;
    private TextView speedText;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    /**
     * Holds only the last polyline drawRoute added; earlier segments are removed by map.clear() in
     * onResponse, not through this field.
     */
    private Polyline polyline;
    /**
     * Animator of the step in progress; onProgressChanged strips its listeners before a new step
     * so an old step can no longer move the marker or advance the cursor.
     */
    private ValueAnimator animator = null;
    /**
     * Start point of the current step, passed to computeBearing; updated to each reached target
     * and reset to the first point when a route loads or playback ends.
     */
    private android.location.Location lastLocation;
    /**
     * One point per returned Loc in response order, so one index addresses points, locations and
     * the seek bar progress alike.
     */
    private List<LatLng> points = null;
    private List<Loc> locations = null;
    /**
     * Route markers that got a custom icon, mapped to their Loc for buildInfoWindow; cleared on
     * every response.
     */
    private Map<Marker, Loc> markerLocations = new HashMap<>();
    /**
     * Icon bitmaps keyed by a Loc marker's type, stored when a Picasso load finishes; cleared on
     * every response.
     */
    private Map<Integer, Bitmap> markerIcons = new HashMap<>();
    /**
     * Geo markers from addMarkers mapped to their extra key-value info, read by buildInfoWindow.
     */
    private Map<Marker, List<KeyValue>> markerDetails = new HashMap<>();
    /**
     * Geo markers added by addMarkers, kept so the next pass can remove them from the map.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Picasso holds targets only weakly, so each pending Target is kept here until its own
     * callback removes it.
     */
    private List<Target> targets = new ArrayList<>();
    /**
     * The moving playback marker; hidden until play is pressed, and null while its icon is still
     * being built.
     */
    private  Marker currentMarker = null;
    /**
     * Length in milliseconds of one point-to-point step; static, so a change applies to every
     * instance. With 1000 ms, a 60-point route takes about a minute to replay.
     */
    public static int animationDuration = 1000;
    /**
     * Index into points of the point the moving marker is at or heading to.
     */
    private int currentIndex;
    private boolean playing = false;
    /**
     * Set to false by a response with fewer than two points, which makes the play button do
     * nothing.
     */
    private boolean canPlay = true;
    /**
     * Options of the moving marker; null means the next onProgressChanged builds the marker again,
     * which resetPlayback forces.
     */
    private MarkerOptions currentMarkerOptions = null;
    private FontTextView routeText;
    private FontTextView noDataText;
    private RelativeLayout routeBottomTab;
    /**
     * Sent as-is with every request; null when the last response had no flag, until the route tab
     * checkbox sets it.
     */
    private Boolean estimateRoute;
    private FontTextView dateFilterText;
    private RelativeLayout dateFilterLayout;
    private Calendar startCalendar, endCalendar;
    /**
     * Range sent with the request in epoch milliseconds; both null means no date range, as the ALL
     * filter sets.
     */
    private Long startMillis, endMillis;
    /**
     * Locale.US keeps the label's digits and separators the same on any device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
    /**
     * Current filter key such as TODAY or ALL, passed to DateFilterDialog and
     * AppUtils.getFilterLabel.
     */
    public String filterType;
    /**
     * Only one battery chart dialog exists at a time; showBatteryChart dismisses the old one
     * first.
     */
    private BatteryGraphDialog filterDialog;

    /**
     * Binds views, tints the playback controls from the app config and wires the click handlers.
     * The map arrives later through getMapAsync, so map stays null until onMapReady runs and
     * handlers that use it must wait for that.
     */
    @Override
    public void initViews() {
        startMillis = null;
        endMillis = null;
        filterType = "TODAY";
        routeBottomTab = (RelativeLayout) findView(R.id.rl_route_bottom_tab);
        routeText = (FontTextView) findView(R.id.tv_route);
        selectorImage = (ImageView) findView(R.id.iv_selector);
        dateFilterText = (FontTextView) rootView.findViewById(R.id.tv_date_filter);
        currentLocContainer = findView(R.id.iv_current_loc_container);
        currentLocImage = (ImageView) findView(R.id.iv_current_loc);
        addMarkerImage = (ImageView) findView(R.id.iv_add_marker);
        bottomBarLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom_bar);
        satelliteImage = (ImageView) findView(R.id.iv_satellite);

        // Must run after dateFilterText is bound, since it writes the label; it replaces the null
        // range set above with midnight today up to now.
        initDateFilter();
        dateFilterLayout = (RelativeLayout) rootView.findViewById(R.id.rl_date_filter);
        emptyMessageLayout = (LinearLayout) rootView.findViewById(R.id.ll_empty_message);
        satelliteLocContainer = findClickableView(R.id.iv_satelite_loc_container);
        additionalMarkerLayout = findView(R.id.rl_additional_marker);

        final RelativeLayout batteryLay = (RelativeLayout) findView(R.id.rl_battery_graph);
        noDataText = (FontTextView) rootView.findViewById(R.id.tv_no_data_found);
        progressBar = (ProgressBar) rootView.findViewById(R.id.devices_progressbar);
        playButton = (ImageView) rootView.findViewById(R.id.play);
        pauseButton = (ImageView) rootView.findViewById(R.id.pause);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        speedText = (TextView) rootView.findViewById(R.id.tv_speed);
        divider = findView(R.id.view_divider);
        // The seek bar stays hidden until onResponse gets a route of at least two points.
        seekBar.setVisibility(View.INVISIBLE);

        // When the config's isBg() is true, the header bg color tints the controls, otherwise the
        // header slider color. Color.parseColor throws IllegalArgumentException on a string it
        // cannot parse.
        if (app != null && app.getConfig() != null){
            if (app.getConfig().getUi().isBg()){
                playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()), PorterDuff.Mode.SRC_IN);
                speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()), PorterDuff.Mode.SRC_IN);
                speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
        }
        pauseButton.setVisibility(View.GONE);
        mapView = rootView.findViewById(R.id.map);
        // The map stays hidden until onResponse has drawn a route.
        mapView.setVisibility(View.INVISIBLE);

        if (!playing){
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play only starts the chain: setProgress fires onProgressChanged, which animates
                // one step. If the last step parked the progress at points.size() while
                // currentIndex is the last index, this restarts from 0. Because the progress then
                // changes from size to 0, the listener fires. Otherwise the cursor moves one point
                // forward.
                if (canPlay && points != null){
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    if (currentMarker != null){
                        currentMarker.setVisible(true);
                    }
                    playing = true;
                    if (currentIndex == points.size() -1){
                        currentIndex = 0;
                        seekBar.setProgress(currentIndex);
                    } else {
                        currentIndex++;
                        seekBar.setProgress(currentIndex);
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing only clears the flag: the step in progress finishes, and its end handler
                // then sees playing false and does not advance.
                playing = false;
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        dateFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter dialog with the current filter state, passing this fragment as
                // the DateRangeFilterView whose applyFullFilter and applyKeyword reload the data.
                new DateFilterDialog(activity, fragment,
                        activity.speedFilterSet, activity.stopFilterSet, activity.speedFilter, activity.stopFilter, filterType, activity.getManpower().isFilterLimitor());
            }
        });

        findView(R.id.iv_reset_filter).setVisibility(View.GONE);
        // getMapAsync delivers the map on the main thread once it is ready; nothing here may
        // assume map is set before then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                map = mMap;
                // Geo markers switched on before the map was ready are added as soon as it exists.
                if (additionalMarkerLayout.getVisibility() == View.VISIBLE){
                    addMarkers();
                }
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (marker.getTitle() != null && !marker.getTitle().equals("Trip Started")) {
                            marker.getTitle().equals("Trip Finished");
                        }
                    }
                });

                // Reserves 110 pixels at the top of the map; camera moves and bounds fitting then
                // work inside the rest of the view.
                mMap.setPadding(0, 110, 0, 0);
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The locate button shows only while the moving marker is outside the
                        // visible region; clicking it calls zoomToFullRoute, wired in loadData.
                        if (currentMarker != null && map != null) {
                            if (map.getProjection().getVisibleRegion().latLngBounds.contains(currentMarker.getPosition())) {
                                currentLocContainer.setVisibility(View.GONE);
                            } else {
                                currentLocContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
        satelliteLocContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between satellite and normal map types, and the button's look with them;
                // this needs map set by onMapReady.
                if (map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    satelliteImage.setColorFilter(Color.WHITE);
                    satelliteLocContainer.setBackgroundResource(R.drawable.bg_locator_selected);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    satelliteImage.setColorFilter(Color.BLACK);
                    satelliteLocContainer.setBackgroundResource(R.drawable.bg_locator);
                }
            }
        });
        additionalMarkerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomToAllMarkers();
            }
        });

        // The battery chart button appears only when the activity's record asks for it, and
        // nothing is wired otherwise.
        if (activity != null && activity.getManpower() != null && activity.getManpower().isBatteryChart()) {
            batteryLay.setVisibility(View.VISIBLE);
            batteryLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBatteryChart();
                }
            });
        } else {
            batteryLay.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the geo markers of the activity's record. Old markers are removed, then each
     * GeoData gets a marker at its position: an icon URL is loaded through Picasso, and without
     * one the current_loc drawable is used. A failed load falls back to the same drawable, so a
     * bad URL still yields a marker. Needs map set.
     */
    private void addMarkers(){
        if (activity.getManpower() != null && activity.getManpower().getMarkers() != null && !activity.getManpower().getMarkers().isEmpty()) {
            if (!markers.isEmpty()) {
                for (Marker marker: markers) {
                    marker.remove();
                }
            }
            // Cleared after removal so the list holds only markers of this pass, including those
            // whose icons arrive later.
            markers.clear();
            for (final GeoData geoData: activity.getManpower().getMarkers()) {
                if (geoData.getIcon() != null) {
                    RequestCreator creator = Picasso.with(activity).load(geoData.getIcon());
                    creator.placeholder(activity.getResources().getDrawable(R.drawable.location_marker));
                    // These callbacks run after the loop has returned, so markers with remote
                    // icons appear later and in the order their loads finish.
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            targets.remove(this);
                            MarkerOptions options = new MarkerOptions();
                            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            options.position(new LatLng(geoData.getLat(), geoData.getLng()));
                            Marker marker = map.addMarker(options);
                            // The extra info is kept per marker so buildInfoWindow can show it as
                            // key-value rows.
                            markerDetails.put(marker, geoData.getAddInfo());
                            markers.add(marker);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            targets.remove(this);
                            MarkerOptions options = new MarkerOptions();
                            options.position(new LatLng(geoData.getLat(), geoData.getLng()));
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_loc));
                            Marker marker = map.addMarker(options);
                            markerDetails.put(marker, geoData.getAddInfo());
                            markers.add(marker);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
                    // The target is held before the load starts, so it cannot be collected before
                    // Picasso calls back.
                    targets.add(target);
                    creator.into(target);
                }else {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(geoData.getLat(), geoData.getLng()));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_loc));
                    Marker marker = map.addMarker(options);
                    markerDetails.put(marker, geoData.getAddInfo());
                    markers.add(marker);
                }
            }
        }
    }

    /**
     * Removes the geo markers from the map, resets the toggle to its unselected look and drops
     * their info. The markers list itself is only emptied by the next addMarkers.
     */
    private void resetMarkers(){
        if (!markers.isEmpty()){
            for (Marker marker: markers) {
                marker.remove();
            }
        }
        addMarkerImage.setColorFilter(Color.BLACK);
        additionalMarkerLayout.setBackgroundResource(R.drawable.bg_locator);
        markerDetails.clear();
    }

    /**
     * Default TODAY range: start is today at 00:00 and end is the current time. The label reads
     * the start, a dash, the end (both dd-MM-yyyy HH:mm), then the filter label.
     */
    private void initDateFilter() {
        filterType = "TODAY";
        startCalendar = Calendar.getInstance();
        clearTime(startCalendar);
        endCalendar = Calendar.getInstance();
        startMillis = startCalendar.getTimeInMillis();
        endMillis = endCalendar.getTimeInMillis();
        dateFilterText.setText(dateFormat.format(startCalendar.getTime()) + " - "
                + dateFormat.format(endCalendar.getTime()) + AppUtils.getFilterLabel(activity, filterType));
    }

    /**
     * Puts the screen into its loading state before a new route is drawn: spinner on, map and
     * controls hidden, playback stopped, the seek bar back at 0.
     */
    private void resetPlayback(){
        emptyMessageLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (polyline != null) polyline.remove();
        playing = false;
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        seekBar.setProgress(0);
        seekBar.setVisibility(View.INVISIBLE);
        speedText.setVisibility(View.GONE);
        mapView.setVisibility(View.INVISIBLE);
        // The play button ends invisible here, overriding the VISIBLE set above; onResponse shows
        // it again once data is in.
        playButton.setVisibility(View.INVISIBLE);
        // Clearing the options makes the next onProgressChanged build a fresh moving marker; the
        // old one is removed from the map.
        currentMarkerOptions = null;
        if (currentMarker != null) currentMarker.remove();
    }

    private void showBatteryChart(){
        if (filterDialog != null){
            filterDialog.dismiss();
            filterDialog = null;
        }
        // The chart gets the last response's points, or null before any response was accepted.
        filterDialog = new BatteryGraphDialog(activity, response != null ? response.getData() : null);
        filterDialog.show();
    }

    /**
     * Fits the camera around the geo markers and every point of the last response together; does
     * nothing before the map is ready.
     */
    private void zoomToAllMarkers(){
        if (map != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (markers != null){
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
            }
            // The camera moves only once a response exists, so geo markers alone never move it.
            if (response != null) {
                for (Loc loc : response.getData()) {
                    builder.include(new LatLng(loc.getLat(), loc.getLng()));
                }

                // Padding is 10% of the screen width; on a 1080-pixel-wide screen, 1080 * 10 / 100
                // = 108 pixels.
                int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100; // offset from edges of the map in pixels
                CameraUpdate cu2 = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.moveCamera(cu2);
            }
        }
    }

    /**
     * Runs before initViews: it sets the self-reference, inflates the layout and takes the host
     * activity, which must be a TeamDetailActivity or the cast throws.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = this;
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        activity = (TeamDetailActivity) getActivity();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Google Maps calls getInfoWindow first. If that returns null it calls getInfoContents,
        // and null there gives the default window with the marker title, as for the Trip Started
        // and Trip Finished markers.
        return buildInfoWindow(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public java.util.Calendar getStartDate() {
        // Null after an ALL or keyword filter, otherwise the start of the chosen range.
        return startCalendar;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public java.util.Calendar getEndDate() {
        // Null after an ALL or keyword filter, otherwise the end of the chosen range.
        return endCalendar;
    }

    @Override
    public boolean isReady() {
        // Async callbacks check this before touching views, so results that arrive after the
        // fragment is detached are ignored.
        return isAdded();
    }

    @Override
    public void applyRange(Calendar startDate, Calendar endDate, String startDateStr, String endDateStr, String filterType) {

    }

    @Override
    public void applyRangeWithKey(Calendar startDate, Calendar endDate, String startDateStr, String endDateStr, String filterType, KeyValue keyValue) {

    }

    @Override
    public void applyRangeWithParams(Calendar startDate, Calendar endDate, String startDateStr, LinkedHashMap<String, Object> params) {

    }

    public static LatLng toLatLng(android.location.Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Syncs the estimate-route checkbox and the bottom route tab with the response. A missing flag
     * sets estimateRoute to null, and the next request sends it that way unless the checkbox is
     * clicked. The tab's colors come as strings from the response, and the tab is hidden when the
     * response has none.
     */
    private void updateRouteTab(LocationResponse response) {
        if (response.getEstimateRoute() != null){
            estimateRoute = response.getEstimateRoute();
            if (estimateRoute){
                selectorImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.chkbox_selector));
            } else {
                selectorImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
            }
        } else {
            estimateRoute = null;
        }

        if (response.getBottomTab() != null){
            routeBottomTab.setVisibility(View.VISIBLE);
            routeText.setText(response.getBottomTab().getText());
            routeText.setTextColor(Color.parseColor(response.getBottomTab().getTextColor()));
            routeBottomTab.setBackgroundColor(Color.parseColor(response.getBottomTab().getBgcolor()));
            selectorImage.setColorFilter(Color.parseColor(response.getBottomTab().getTextColor()));
            selectorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the estimate route reloads positions with the new flag. The toggle
                    // treats a missing flag as off.
                    if (estimateRoute != null && estimateRoute){
                        estimateRoute = false;
                        selectorImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselector));
                    } else {
                        estimateRoute = true;
                        selectorImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.chkbox_selector));
                    }
                    onProgress(0);

                }
            });

        } else {
            routeBottomTab.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a load: tints the locate button with the record's color and wires it to
     * zoomToFullRoute. It requests page 0 when the record has an id, then recolors the playback
     * controls. applyFullFilter and applyKeyword call it again to reload after a filter change.
     */
    @Override
    protected void loadData() {
        if (activity.getManpower() != null && activity.getManpower().getColor() != null){
            currentLocImage.setImageBitmap(tintBitmap(Color.parseColor(activity.getManpower().getColor())));
        }
        currentLocContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomToFullRoute();
            }
        });
        if (activity != null && activity.getManpower() != null && activity.getManpower().getId()!= null){
            onProgress(0);
        }

        // Same isBg() color choice as in initViews, applied again here without the divider.
        if (app.getConfig().getUi().isBg()){
            playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()), PorterDuff.Mode.SRC_IN);
            speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()), PorterDuff.Mode.SRC_IN);
            speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
    }

    /**
     * Moves the playback marker from where it is to points[currentIndex] over animationDuration
     * and refreshes the speed label from that point's Loc. The end handler keeps playback going:
     * while playing is true it advances currentIndex and calls setProgress, which re-enters
     * onProgressChanged and so this method. Nothing happens while currentMarker is null, and any
     * exception is dropped.
     */
    public synchronized void animateMarker() {
        try {
            if (currentMarker != null) {
                final LatLng start = currentMarker.getPosition();
                final LiveMapFragment.LatLngInterpolator interpolator = new LiveMapFragment.LatLngInterpolator.LinearLatLngInterpolator();
                final android.location.Location endLocation = new android.location.Location("google");
                endLocation.setLatitude(points.get(currentIndex).latitude);
                endLocation.setLongitude(points.get(currentIndex).longitude);
                // Empty parts are skipped: with speed "12", no date and append "km", the label
                // reads "12 km".
                String speed = "";
                if (AppUtils.isNotEmpty(locations.get(currentIndex).getSpeed())){
                    speed = locations.get(currentIndex).getSpeed()+ " ";
                }
                if (AppUtils.isNotEmpty(locations.get(currentIndex).getDate())) {
                    speed += locations.get(currentIndex).getDate() + " ";
                }
                if (AppUtils.isNotEmpty(locations.get(currentIndex).getAppend())){
                    speed += locations.get(currentIndex).getAppend();
                }
                speedText.setText(speed);

                // A fresh animator per step; onProgressChanged detaches the previous one's
                // listeners before any new step begins.
                animator = new ValueAnimator();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        try {
                            // Frames arriving after the fragment is detached, or after the marker
                            // was dropped, change nothing.
                            if (isReady()) {
                                if (currentMarker == null) {
                                    return;
                                }
                                // interpolate receives this fraction from 0 to 1, so the marker
                                // goes from start at 0 to the target point at 1.
                                float v = valueAnimator.getAnimatedFraction();
                                float bearingF = computeBearing(toLatLng(lastLocation), toLatLng(endLocation));
                                LatLng newPosition = interpolator.interpolate(v, start, toLatLng(endLocation));
                                currentMarker.setPosition(newPosition);

                            }
                        } catch (Exception ex) {

                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isReady()) {
                            // Not yet at the last point: the reached target becomes the next
                            // step's start, and the cursor moves on only if play is still active.
                            if (currentIndex < (points.size() - 1)) {
                                lastLocation = endLocation;
                                if (playing) {
                                    currentIndex++;
                                    seekBar.setProgress(currentIndex);
                                }
                            } else {
                                playing = false;
                                playButton.setVisibility(View.VISIBLE);
                                pauseButton.setVisibility(View.GONE);
                                currentMarker.hideInfoWindow();
                                lastLocation = new android.location.Location("google");
                                lastLocation.setLatitude(points.get(0).latitude);
                                lastLocation.setLongitude(points.get(0).longitude);
                                seekBar.setProgress(currentIndex +1);
                            }
                        }
                    }
                });

                // The fraction runs from 0 to 1 over animationDuration milliseconds; with the
                // default 1000, each step takes one second.
                animator.setFloatValues(0.0f, 1.0f);
                animator.setDuration(animationDuration);
                animator.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fits the camera to the bounds of the last drawn route, with 10% of the screen width as
     * padding; needs bounds and map from a successful response.
     */
    public void zoomToFullRoute() {
        int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100; // offset from edges of the map in pixels
        CameraUpdate cu2 = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.moveCamera(cu2);
    }

    // bearing in degrees from start to end, worked out per quadrant
    private float computeBearing(LatLng start, LatLng end) {
        // 0 is north and angles grow clockwise. Start (0,0) to end (1,1): both deltas are 1,
        // atan(1) is 45, and the first branch gives 45. Due east, (0,0) to (0,1): the second
        // branch, atan(1/0) is 90, so 90 - 90 + 90 = 90. Start (1,1) to (0,0): the third branch
        // gives 45 + 180 = 225.
        double lat1 = Math.abs(start.latitude - end.latitude);
        double lng1 = Math.abs(start.longitude - end.longitude);

        if (start.latitude < end.latitude && start.longitude < end.longitude) {
            return (float) (Math.toDegrees(Math.atan(lng1 / lat1)));
        } else if (start.latitude >= end.latitude && start.longitude < end.longitude) {
            return (float) ((90 - Math.toDegrees(Math.atan(lng1 / lat1))) + 90);
        } else if (start.latitude >= end.latitude && start.longitude >= end.longitude) {
            return (float) (Math.toDegrees(Math.atan(lng1 / lat1)) + 180);
        } else if (start.latitude < end.latitude && start.longitude >= end.longitude) {
            return (float) ((90 - Math.toDegrees(Math.atan(lng1 / lat1))) + 270);
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only page 0 is ever requested; this fragment goes in as the listener, and the time range,
     * speed and stop filters and estimateRoute are sent as they stand, nulls included.
     */
    @Override
    public void onProgress(int page) {
        if (page == 0) {
            progressBar.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().loadPositions(this, app.getEmployee(), activity.getManpower().getId(), null, page,
                    startMillis, endMillis, activity.speedFilterSet, activity.stopFilterSet, activity.speedFilter, activity.stopFilter, estimateRoute);
        }
    }

    @Override
    public void onRetry(int page) {
        // Retry is left to the host activity.
        activity.retry();
    }

    /**
     * Rebuilds the summary bar from scratch: each inner list becomes one inflated row, and each
     * item becomes a cell with icon, title and value whose click shows the item's hint beside its
     * icon. A null or empty result hides the bar and the divider.
     */
    private void populateBottomBar(List<List<HistoryBottomBar>> result){
        bottomBarLayout.removeAllViews();
        if (result == null || result.isEmpty()){
            bottomBarLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            bottomBarLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            for (List<HistoryBottomBar> list: result) {
                View view = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_reff_horizontal);
                for (final HistoryBottomBar item: list) {
                    View infoLayout = LayoutInflater.from(activity).inflate(R.layout.item_text_summary, null);
                    TextView value = (TextView) infoLayout.findViewById(R.id.tv_value);
                    TextView key = (TextView) infoLayout.findViewById(R.id.tv_key);
                    final ImageView typeIcon = (ImageView) infoLayout.findViewById(R.id.iv_type);


                    RequestCreator creator = Picasso.with(activity).load(item.getIcon());
                    // Each cell shows a placeholder until Picasso finishes loading the item's
                    // icon.
                    creator.placeholder(getResources().getDrawable(R.drawable.image_place_holder));
                    creator.into(typeIcon);

                    key.setText(item.getTitle());
                    value.setText(item.getValue());

                    // Every cell gets the same layout weight of 1.0 within its row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                    infoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.showPopup(typeIcon, item.getHint(), activity, app, 1);
                        }
                    });
                    layout.addView(infoLayout, params);
                }
                bottomBarLayout.addView(view);
            }
        }
    }

    /**
     * Handles the page 0 result. An invalid response, or a map that is not ready yet, leaves the
     * map as it is and falls back to the filter dialog. Otherwise the map is cleared and the route
     * redrawn. With at least two points the seek bar and playback are set up; with fewer, the
     * empty message is shown and play is disabled.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int page) {
        progressBar.setVisibility(View.GONE);
        if (page == 0) {
            if (isReady()) {
                if (getActivity() != null) {
                    // Besides building the filter dialog, this restores the activity's speed and
                    // stop filter strings from the record's own default values.
                    if (!AppUtils.isValidResponse(fragment, info, response, activity, 0) || map == null) {
                        new DateFilterDialog(activity, fragment,
                                activity.speedFilterSet, activity.stopFilterSet, activity.speedFilter, activity.stopFilter, filterType, activity.getManpower().isFilterLimitor());
                        if (activity != null && activity.getManpower() != null) {
                            activity.speedFilter = Integer.toString(activity.getManpower().getSpeedFilter());
                            activity.stopFilter = Integer.toString(activity.getManpower().getStopFilter());
                        }
                        return;
                    }

                    String speedFilter = activity.speedFilter;
                    // Removes every marker and polyline, including geo markers and the moving
                    // marker; the lines below rebuild or drop what depends on them.
                    map.clear();
                    resetPlayback();
                    markerLocations.clear();
                    progressBar.setVisibility(View.GONE);
                    mapView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    this.response = (LocationResponse) response;
                    bottomBarLayout.removeAllViews();
                    markerIcons.clear();
                    if (this.response != null) {
                        populateBottomBar(this.response.getBottomBar());
                        updateRouteTab(this.response);
                        emptyMessageLayout.setVisibility(View.GONE);
                        // A route needs at least two points; a single point goes to the empty
                        // branch like no data.
                        if (this.response.getData() != null && this.response.getData().size() > 1) {
                            divider.setVisibility(View.VISIBLE);
                            playing = false;
                            canPlay = true;
                            locations = this.response.getData();
                            points = new ArrayList<>();
                            LatLng first = null, last = null;
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            map.clear();
                            List<DrawPlayBack> drawPlayBackList = new ArrayList<>();
                            for (Loc loc : this.response.getData()) {
                                final LatLng latLng = new LatLng(loc.getLat(), loc.getLng());
                                // Each point keeps its Loc's color and segment id, which drawRoute
                                // uses to split the route into polylines.
                                drawPlayBackList.add(new DrawPlayBack(latLng, Color.parseColor(loc.getColor()), loc.getSid()));
                                // Only the first point gets the start marker, titled Trip Started.
                                if (first == null) {
                                    first = latLng;
                                    MarkerOptions options = new MarkerOptions();
                                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
                                    options.position(latLng);
                                    options.title("Trip Started");
                                    map.addMarker(options);
                                }
                                points.add(latLng);
                                builder.include(latLng);
                                last = latLng;
                                // A point whose Loc carries a marker icon gets an extra marker. A
                                // bitmap already cached for its type is used at once; otherwise
                                // the icon is loaded through Picasso and the marker is added when
                                // it arrives.
                                if (loc.getMarker() != null && loc.getMarker().getIcon() != null) {
                                    if (markerIcons != null && markerIcons.size() > 0 && markerIcons.get(loc.getMarker().getType()) != null) {
                                        MarkerOptions options = new MarkerOptions();
                                        options.icon(BitmapDescriptorFactory.fromBitmap(markerIcons.get(loc.getMarker().getType())));
                                        options.position(latLng);
                                        Marker marker = map.addMarker(options);
                                        markerLocations.put(marker, loc);

                                    } else {
                                        Target target = new Target() {
                                                    @Override
                                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                        targets.remove(this);
                                                        MarkerOptions options = new MarkerOptions();
                                                        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                                        options.position(latLng);
                                                        Marker marker = map.addMarker(options);
                                                        markerLocations.put(marker, loc);
                                                        // Stores the bitmap for this marker type so later
                                                        // points of the same type can use it without
                                                        // loading.
                                                        markerIcons.put(loc.getMarker().getType(), bitmap);
                                                    }

                                                    @Override
                                                    public void onBitmapFailed(Drawable errorDrawable) {
                                                        // A failed icon load adds no marker for this point.
                                                        targets.remove(this);
                                                    }

                                                    @Override
                                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                    }
                                                };
                                        targets.add(target);
                                        Picasso.with(activity)
                                                .load(loc.getMarker().getIcon())
                                                .into(target);
                                    }
                                }
                            }
                            // The end marker, titled Trip Finished, sits at the last point,
                            // reached after the loop.
                            MarkerOptions options = new MarkerOptions();
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_marker));
                            options.position(last);
                            options.title("Trip Finished");
                            map.addMarker(options);

                            // From here custom windows come from buildInfoWindow; markers without
                            // details still get the default window.
                            map.setInfoWindowAdapter(this);
                            drawRoute(drawPlayBackList, map);
                            bounds = builder.build();
                            int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100; // offset from edges of the map in pixels
                            CameraUpdate cu2 = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            // Fits the whole route on screen with a 10%-of-width padding; the same
                            // bounds serve zoomToFullRoute later.
                            map.moveCamera(cu2);

                            // Playback starts from the first point, so the first step's bearing is
                            // measured from there.
                            lastLocation = new android.location.Location("google");
                            lastLocation.setLatitude(points.get(0).latitude);
                            lastLocation.setLongitude(points.get(0).longitude);

                            // The max is the point count, not the last index, which leaves
                            // points.size() free as the parking position that animateMarker uses
                            // at the end.
                            seekBar.setMax(this.response.getData().size());
                            seekBar.setProgress(0);
                            seekBar.setOnSeekBarChangeListener(this);
                            seekBar.setVisibility(View.VISIBLE);
                            speedText.setVisibility(View.VISIBLE);

                            // Each new route starts at index 0. The progress is already 0, so
                            // onProgressChanged is called directly to create the moving marker.
                            currentIndex = 0;
                            onProgressChanged(seekBar, currentIndex, false);
                            // Geo markers are shown only when the record has some; map.clear()
                            // above already removed the old ones from the map.
                            if (activity.getManpower().getMarkers() != null && !activity.getManpower().getMarkers().isEmpty()){
                                additionalMarkerLayout.setVisibility(View.VISIBLE);
                                addMarkers();
                            } else {
                                resetMarkers();
                                additionalMarkerLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // No route: show the empty message and block play through canPlay.
                            divider.setVisibility(View.GONE);
                            emptyMessageLayout.setVisibility(View.VISIBLE);
                            noDataText.setText(AppUtils.formatMessage(activity, getResources().getString(R.string.no_data_found_date_range)));
                            playButton.setVisibility(View.GONE);
                            pauseButton.setVisibility(View.GONE);
                            canPlay = false;
                            if (currentMarker != null){
                                // Dropping the marker makes play and animation do nothing until a
                                // new route builds one.
                                currentMarker = null;
                            }
                            // Detaching the listener keeps seek bar changes from reaching
                            // onProgressChanged while points describes no route.
                            seekBar.setOnSeekBarChangeListener(null);
                            seekBar.setVisibility(View.GONE);
                            speedText.setVisibility(View.GONE);
                            additionalMarkerLayout.setVisibility(View.GONE);
                            resetMarkers();
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the points into runs of the same segment id and draws each run as a 10-pixel polyline
     * in the color of its first point. A new run starts at the point whose id differs, so
     * neighbouring runs share no point. Ids A, A, B, B, A give three polylines: points 0-1, points
     * 2-3 and point 4.
     */
    private void drawRoute(List<DrawPlayBack> list, GoogleMap map) {
        if (list == null || list.size() <= 0 || map == null) {
            return;
        }

        // A single point draws no line at all.
        if (list.size() < 2) {
            return;
        }
        DrawPlayBack drawPlayBackOne = list.get(0);
        int color = drawPlayBackOne.color;
        String sid = drawPlayBackOne.sid;
        List<LatLng> coordinates = new ArrayList<>();
        coordinates.add(drawPlayBackOne.position);
        for (int i = 1; i < list.size(); i++) {
            DrawPlayBack drawPlayBackOther = list.get(i);
            if (isSidChanged(drawPlayBackOther.sid, sid)) {
                PolylineOptions options = new PolylineOptions();
                options.addAll(coordinates);
                options.color(color);
                options.width(10.0f);
                polyline = map.addPolyline(options);
                color = drawPlayBackOther.color;
                sid = drawPlayBackOther.sid;
                coordinates.clear();
                coordinates.add(drawPlayBackOther.position);

            } else {
                coordinates.add(drawPlayBackOther.position);
            }
        }
        // The last run is still open after the loop and is drawn here.
        PolylineOptions options = new PolylineOptions();
        options.addAll(coordinates);
        options.color(color);
        options.width(10.0f);
        polyline = map.addPolyline(options);
    }

    // a new route segment starts whenever the segment id differs
    private boolean isSidChanged(String sid1, String sid2) {
        // Two null ids count as the same segment, and exactly one null counts as a change. When
        // neither of the first two tests holds, both ids are non-null, so equals is only reached
        // with sid1 set.
        if (sid1 != null || sid2 != null) {
            if ((sid1 != null && sid2 == null) || (sid1 == null && sid2 != null) || !sid1.equals(sid2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Moves the playback cursor to progress, from the seek bar, setProgress calls or onResponse.
     * The first call builds the moving marker. A jump of more than one point places the marker
     * directly; a step of zero or one animates it. While playing, the handler then pushes the
     * cursor one more point so the animation chain goes on.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores the parking position points.size() that animateMarker sets at the end; points
        // and locations are always set while the listener is attached.
        if (progress < points.size()) {
            // The marker is built lazily at the first point from options that keep the icon
            // centered and flat on the map.
            if (currentMarkerOptions == null) {
                currentMarkerOptions = new MarkerOptions();
                currentMarkerOptions.position(points.get(0));
                currentMarkerOptions.anchor(0.5f, 0.5f);
                currentMarkerOptions.flat(true);
                if (activity.getManpower() != null){
                    if (activity.getManpower().getThumb() != null){
                        // With a thumbnail, the download finishes in onBitmapReady, which adds the
                        // marker; until then currentMarker stays null and steps do not move it.
                        new BitmapDownloadTask(fragment).execute(activity.getManpower().getThumb());
                    } else {
                        // Without a thumbnail, the icon is drawn at once from the custom_marker
                        // layout with the default person image and the record's title.
                        IconGenerator iconFactory = new IconGenerator(activity);
                        View view = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
                        ImageView icon = (ImageView) view.findViewById(R.id.iv_marker);
                        FontTextView vehNum = (FontTextView) view.findViewById(R.id.tv_veh_number);
                        if (activity.getManpower().getColor() != null) {
                            vehNum.setBackground(AppUtils.getRoundedBackground(Color.parseColor(activity.getManpower().getColor()), 8, 0, Color.parseColor(activity.getManpower().getColor())));
                            // Dark title backgrounds get white text, light ones black.
                            if (AppUtils.isDarkColor(Color.parseColor(activity.getManpower().getColor()))){
                                vehNum.setTextColor(getResources().getColor(R.color.white));
                            } else {
                                vehNum.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                        if (activity.getManpower().getTitle() != null){
                            vehNum.setText(activity.getManpower().getTitle());
                        }
                        Bitmap iconDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_manager);
                        Bitmap iconBitmap =  Bitmap.createScaledBitmap(iconDefaultBitmap, getResources().getDimensionPixelSize(R.dimen.emp_icon_size), getResources().getDimensionPixelSize(R.dimen.emp_icon_size), true);
                        icon.setImageBitmap(iconBitmap);
                        iconFactory.setContentView(view);
                        iconFactory.setBackground(null);

                        currentMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));

                        currentLocImage.setImageBitmap(iconBitmap);

                        currentMarker = map.addMarker(currentMarkerOptions);
                        // The marker stays hidden until the play button shows it.
                        currentMarker.setVisible(false);
                    }
                }
            }

            if (progress >= 0){
                speedText.setText(locations.get(progress).getSpeed()+" "+locations.get(progress).getDate());
            }
            // prev is where the marker was, and currentIndex is where the cursor now points.
            int prev = currentIndex;
            currentIndex = progress;
            // Listeners are removed rather than the animator cancelled, so the old step stops
            // moving the marker and its end handler cannot advance the cursor.
            if (animator != null){
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator = null;
            }
            // Forward jump of more than one, e.g. prev 2 to 7: the marker is placed at point 7. If
            // playing, the cursor goes to 8 and setProgress(8) re-enters with no gap, so point 7
            // to 8 is animated. At the last point, play stops instead.
            if (currentIndex > prev && (currentIndex - prev) > 1){
                while (prev < currentIndex){
                    final android.location.Location endLocation = new android.location.Location("google");
                    endLocation.setLatitude(points.get(currentIndex).latitude);
                    endLocation.setLongitude(points.get(currentIndex).longitude);
                    if (currentMarker != null) currentMarker.setPosition(toLatLng(endLocation));
                    lastLocation = endLocation;
                    prev++;
                }
                if (playing){
                    if (currentIndex < points.size() - 1) {
                        currentIndex++;
                        seekBar.setProgress(currentIndex);
                    } else {
                        playing = false;
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                    }
                }
            } else if (prev > currentIndex && (prev - currentIndex) > 1) {
                int index = currentIndex;
                while (index < prev) {
                    final android.location.Location endLocation = new android.location.Location("google");
                    endLocation.setLatitude(points.get(currentIndex).latitude);
                    endLocation.setLongitude(points.get(currentIndex).longitude);
                    if (currentMarker != null) currentMarker.setPosition(toLatLng(endLocation));
                    lastLocation = endLocation;
                    index++;
                }
                if (playing) {
                    currentIndex--;
                    seekBar.setProgress(currentIndex);
                }
            } else {
                // A gap of zero happens when play or an animation end advanced currentIndex before
                // setProgress; a gap of one happens on a one-step drag.
                animateMarker();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Recolors the default marker image in the given color: SRC_IN keeps each pixel's alpha and
     * replaces its color, so transparent areas stay transparent.
     */
    private Bitmap tintBitmap(int color){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.prsnl_dvc_marker);
        // A copy that is mutable is needed, because a Canvas cannot draw into an immutable bitmap
        // such as one decoded from resources.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, p);
        return bitmap;
    }

    /**
     * Builds the custom info window. Route markers with a Loc get a bold title, plus a list of
     * labels when the marker type is 2. Geo markers get bold centered keys with grey values,
     * stacked vertically. Anything else returns null, which makes the map fall back to its default
     * window.
     */
    private View buildInfoWindow(Marker marker) {
        Loc loc = markerLocations.get(marker);
        List<KeyValue> keyValues = markerDetails.get(marker);
        View keysValues = null;

        if (loc != null) {
            if (loc.getMarker() != null) {
                keysValues = LayoutInflater.from(getActivity()).inflate(R.layout.playback_marker_details, null);
                keysValues.setBackgroundColor(getResources().getColor(R.color.white));
                FontTextView titleTv = (FontTextView) keysValues.findViewById(com.facebook.stetho.R.id.title);
                LinearLayout layout = (LinearLayout) keysValues.findViewById(R.id.ll_details);
                if (AppUtils.isNotEmpty(loc.getMarker().getTitle())) {
                    titleTv.setText(loc.getMarker().getTitle());
                }
                titleTv.setTypeface(null, Typeface.BOLD);
                // Only type 2 shows the label list; the list is emptied first because the layout
                // is inflated fresh but the container may hold children.
                if (loc.getMarker().getType() == 2) {
                    layout.setVisibility(View.VISIBLE);
                    layout.removeAllViews();
                    for (String info : loc.getMarker().getLabels()) {
                        View textViewLayout = LayoutInflater.from(getActivity()).inflate(R.layout.text_view, null);
                        FontTextView detailsTv = (FontTextView) textViewLayout.findViewById(R.id.tv_title);
                        if (AppUtils.isNotEmpty(info)) {
                            detailsTv.setText(info);
                        }
                        layout.addView(textViewLayout);
                    }
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        } else if (keyValues != null && !keyValues.isEmpty()){
            // The geo marker window is built in code as a vertical stack with one key and value
            // pair per entry.
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            for (KeyValue keyV : keyValues){
                LinearLayout l_ = new LinearLayout(activity);
                l_.setOrientation(LinearLayout.VERTICAL);
                TextView key = new TextView(activity);
                key.setTextColor(Color.BLACK);
                key.setGravity(Gravity.CENTER);
                key.setTypeface(null, Typeface.BOLD);
                key.setText(keyV.getKey());
                TextView value = new TextView(activity);
                value.setTextColor(Color.GRAY);
                value.setText(keyV.getValue());
                l_.addView(key);
                l_.addView(value);
                container.addView(l_);
            }
            keysValues = container;
        }
        return keysValues;
    }

    /**
     * Stores the dialog's choices and reloads. The parameters are stored by position:
     * isSpeedFilter into speedFilterSet, showToastOnGoingOn into stopFilterSet, startTime into
     * speedFilter and endTime into stopFilter. ALL drops the time range, so the request goes out
     * with null start and end.
     */
    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate, String startDateStr, String endDateStr, String startTime, String endTime, boolean isSpeedFilter, boolean showToastOnGoingOn, String filterType, KeyValue keyValue) {
        activity.speedFilterSet = isSpeedFilter;
        activity.stopFilterSet = showToastOnGoingOn;
        this.filterType = filterType;
        activity.speedFilter = startTime;
        activity.stopFilter = endTime;
        if (filterType.equalsIgnoreCase("ALL")){
            dateFilterLayout.setVisibility(View.GONE);
            startCalendar = null;
            endCalendar = null;
            startMillis = null;
            endMillis = null;
        } else {
            dateFilterLayout.setVisibility(View.VISIBLE);
            startCalendar = startDate;
            endCalendar = endDate;
            startMillis = startDate.getTimeInMillis();
            endMillis = endDate.getTimeInMillis();
            // Any other filter type shows the range label, with both strings as the dialog
            // formatted them.
            dateFilterText.setText(startDateStr + " - " + endDateStr + AppUtils.getFilterLabel(activity, filterType));
        }

        // loadData reaches onProgress(0), so the new filter takes effect with a fresh page 0
        // request.
        loadData();
    }

    @Override
    public void applyKeyword(String filterType) {
        this.filterType = filterType;
        startCalendar = null;
        endCalendar = null;
        dateFilterLayout.setVisibility(View.GONE);
        loadData();
    }

    /**
     * Moves the calendar to 00:00:00 of its day; HOUR_OF_DAY is the 24-hour field, so AM or PM
     * does not matter.
     */
    private void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
    }

    /**
     * Finishes the marker that onProgressChanged started when a thumbnail URL exists, so it relies
     * on the currentMarkerOptions built there. A downloaded bitmap is scaled to emp_icon_size and
     * rounded; a null bitmap falls back to the default person image. The locate button then shows
     * the same image.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap) {
        IconGenerator iconFactory = new IconGenerator(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
        ImageView icon = (ImageView) view.findViewById(R.id.iv_marker);
        FontTextView vehNum = (FontTextView) view.findViewById(R.id.tv_veh_number);
        if (activity.getManpower().getColor() != null) {
            vehNum.setBackground(AppUtils.getRoundedBackground(Color.parseColor(activity.getManpower().getColor()), 8, 0, Color.parseColor(activity.getManpower().getColor())));
            if (AppUtils.isDarkColor(Color.parseColor(activity.getManpower().getColor()))){
                vehNum.setTextColor(getResources().getColor(R.color.white));
            } else {
                vehNum.setTextColor(getResources().getColor(R.color.black));
            }
        }
        if (activity.getManpower().getTitle() != null){
            vehNum.setText(activity.getManpower().getTitle());
        }
        Bitmap iconBitmap = null;
        if (bitmap != null){
            iconBitmap =  AppUtils.getRoundedBitmap(Bitmap.createScaledBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.emp_icon_size), getResources().getDimensionPixelSize(R.dimen.emp_icon_size), true));
            icon.setImageBitmap(iconBitmap);
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_manager));
        }
        iconFactory.setContentView(view);
        iconFactory.setBackground(null);

        currentMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));

        if (iconBitmap != null) {
            currentLocImage.setImageBitmap(iconBitmap);
        } else {
            currentLocImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_manager));
        }

        // Only now does currentMarker exist, so steps requested before the download finished did
        // not move anything; the marker stays hidden until play.
        currentMarker = map.addMarker(currentMarkerOptions);
        currentMarker.setVisible(false);
    }
}
