/*
 * Shows one team's tasks either as a paged list or on a map, and the parent filter screen's
 * fabToggled flag picks which one is visible. Requests go out through onProgress with the current
 * page and the parent's filter values. onResponse either replaces the shared tasks list (page 0)
 * or appends to it, then calls refreshViews to redraw the visible view. The map is set up
 * asynchronously in setupMap and draws the same tasks as clustered markers (showOnMap) or as one
 * plain marker per task (drawMarkers); the parent's dateChanged flag records which mode was drawn
 * last. markerTasks maps each drawn marker back to its task for info windows and taps.
 */
package com.melromex.fragment.teamtask;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.AddInfoViewHelper;
import com.melromex.model.Task;
import com.melromex.model.TaskClusterView;
import com.melromex.model.TaskTime;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskTeamResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamTaskFragment2 extends BaseFragment implements UploadView, AbsListView.OnScrollListener, GoogleMap.InfoWindowAdapter {
    /**
     * Zero-based page index sent with each task-list request. reloadTasks resets it to 0 and
     * onScroll raises it; onResponse steps it back when a later page fails, so the same page is
     * asked for again.
     */
    private int page = 0;
    /**
     * Rows requested per page; onScroll checks it against 50 before asking for the next page.
     */
    private int pageSize = 50;
    /**
     * True while a request is in flight. Because it starts as true, onScroll cannot page before
     * the first response arrives; every call to onResponse clears it.
     */
    private boolean loading = true;
    /**
     * The server's more-data flag from the last response that carried rows; once it is false,
     * scrolling no longer asks for pages.
     */
    private boolean hasMore = false;

    /**
     * Always this fragment, assigned in onCreateView. It is used as the list's scroll listener and
     * as the owner of task-list requests, so onCreateView must run before initViews, or the list
     * gets a null listener.
     */
    private TeamTaskFragment2 scrollListener;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private FontTextView errorText;

    private TaskAdapter adapter;
    /**
     * Parent filter screen. It supplies the filter values for requests, the fabToggled flag (map
     * shown) and the dateChanged flag (clustered mode drawn last). When it is null, requests go
     * out unfiltered and refreshViews does nothing.
     */
    private TeamTaskFragment filter;
    private RelativeLayout switchMapLayout;
    private GoogleMap googleMap;
    /**
     * Bounds of the placed tasks from the last camera fit; the zoom-out button returns to them
     * when more than one task is shown.
     */
    private LatLngBounds bounds;
    /**
     * Set when the map becomes ready. showOnMap fits the camera only while it is set and then
     * clears it, so later clustered redraws keep the user's camera. drawMarkers ignores it and
     * always refits.
     */
    private boolean cameraPending;
    private View locatorButton;
    private ImageView satelliteIcon;
    private RelativeLayout zoomOutLayout;
    private com.google.maps.android.clustering.ClusterManager<TaskClusterView> clusterManager;
    private RelativeLayout mapContainer;
    private ImageView markerToggleIcon;
    /**
     * Tasks loaded so far across pages; the list adapter, both map drawing modes and the paging
     * checks all read this one list.
     */
    private List<Task> tasks = new ArrayList<>();
    /**
     * Maps each drawn marker to its task. drawMarkers fills it directly, and the cluster renderer
     * fills it as single-task markers appear; cluster markers are never in it. Info windows and
     * info-window taps look tasks up here.
     */
    private Map<Marker, Task> markerTasks = new HashMap<>();
    /**
     * Position of the last task placed on the map; when only one task is shown, zoom-out returns
     * to this point.
     */
    private LatLng lastPosition = null;
    /**
     * Set only by showOnMap: true when exactly one task was given, which makes zoom-out zoom to
     * lastPosition instead of fitting bounds.
     */
    private boolean singleTask = false;
    private String teamId;

    /**
     * Starts over from the first page. It empties the list at once so stale rows vanish, hides any
     * earlier error and sends the page-0 request; onResponse then refills the list.
     */
    private void reloadTasks() {
        page = 0;
        tasks.clear();
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
        onProgress(0);
    }

    /**
     * Takes the team and the parent filter directly. Only the team id is also stored in the
     * arguments (by newInstance), so after a recreation createView must recover the filter another
     * way.
     */
    @SuppressLint("ValidFragment")
    public TeamTaskFragment2(String teamId, TeamTaskFragment filter) {
        this.teamId = teamId;
        this.filter = filter;
    }

    /**
     * Used when the system recreates the fragment; createView then restores teamId from the
     * arguments and filter from the parent fragment.
     */
    public TeamTaskFragment2() {

    }

    /**
     * Looks up the child map fragment and wires every map control once the map is delivered
     * asynchronously. Until then googleMap is null, so the draw methods skip drawing. The button
     * views must already have been found by initViews.
     */
    private void setupMap() {
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                TeamTaskFragment2.this.googleMap = googleMap;
                // A new map has no markers, so old marker-to-task entries are dropped;
                // cameraPending makes the first clustered draw fit the camera to the tasks.
                markerTasks.clear();
                cameraPending = true;
                TeamTaskFragment2.this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
                TeamTaskFragment2.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                TeamTaskFragment2.this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
                TeamTaskFragment2.this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
                TeamTaskFragment2.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                TeamTaskFragment2.this.googleMap.getUiSettings().setCompassEnabled(false);

                // Padding in pixels (left, top, right, bottom) keeps markers and map controls away
                // from the edges.
                TeamTaskFragment2.this.googleMap.setPadding(20, 40, 20, 20);

                // Toggles the drawing mode. dateChanged true means the clustered view was drawn
                // last, so a tap switches to one plain marker per task, and the reverse when it is
                // false. Each draw method flips dateChanged itself, and the icon is swapped to
                // match the mode now drawn.
                switchMapLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (filter != null) {
                            if (filter.dateChanged) {
                                drawMarkers(tasks);
                                markerToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.cluster_selected));
                            } else {
                                showOnMap(tasks);
                                markerToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.cluster_unselected));
                            }
                        }
                    }
                });
                // Switches between the satellite and normal map types and recolours the button to
                // match. The googleMap here is the map passed to onMapReady.
                locatorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (googleMap != null) {
                            if (googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                satelliteIcon.setColorFilter(Color.WHITE);
                                locatorButton.setBackgroundResource(R.drawable.bg_locator_selected);
                            } else {
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                satelliteIcon.setColorFilter(Color.BLACK);
                                locatorButton.setBackgroundResource(R.drawable.bg_locator);
                            }
                        }
                    }
                });

                // Returns the camera to the tasks. With one task it zooms to level 15 on its
                // position; otherwise it fits the saved bounds with a margin of 10% of screen
                // width, e.g. 108 px on a 1080 px wide screen. Nothing happens until a draw has
                // stored a position or bounds.
                zoomOutLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (singleTask) {
                            if (lastPosition != null) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastPosition, 15f);
                                TeamTaskFragment2.this.googleMap.moveCamera(cameraUpdate);
                            }
                        } else {
                            if (bounds != null) {
                                int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100;
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                TeamTaskFragment2.this.googleMap.moveCamera(cameraUpdate);
                            }
                        }
                    }
                });

                // Opens the task's dialog when its info window is tapped; markers missing from
                // markerTasks, and tasks without an id, are ignored.
                TeamTaskFragment2.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Task task = markerTasks.get(marker);
                        if (task != null && task.getId() != null) {
                            marker.hideInfoWindow();
                            activity.openTaskDialog(task, task.getId());
                        }
                    }
                });

                // The renderer's constructor reads the googleMap and clusterManager fields, so
                // both must be assigned before new ClusterRenderer() runs.
                clusterManager = new com.google.maps.android.clustering.ClusterManager<>(activity, TeamTaskFragment2.this.googleMap);
                clusterManager.setRenderer(new ClusterRenderer());
                // The cluster manager takes camera-idle events, so it can re-cluster at the new
                // zoom, and marker clicks; the casts rely on ClusterManager implementing both
                // listener interfaces.
                TeamTaskFragment2.this.googleMap.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
                TeamTaskFragment2.this.googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
                // Tapping a cluster animates the camera to fit all its tasks with 100 px padding.
                // Returning true consumes the tap, so the map's default marker-click behaviour
                // does not follow. A failing camera update is only printed.
                clusterManager.setOnClusterClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<TaskClusterView>() {
                    @Override
                    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<TaskClusterView> cluster) {
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        for (com.google.maps.android.clustering.ClusterItem item : cluster.getItems()) {
                            builder.include(item.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        try {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

            }
        });
    }

    /**
     * Redraws whichever view the filter screen selects. For the map, the mode drawn last
     * (dateChanged) is drawn again, so new data keeps the user's choice of clustered or plain
     * markers. Without a filter screen nothing is redrawn.
     */
    private void refreshViews() {
        if (tasks != null && filter != null) {
            if (filter.fabToggled) {
                swipeRefresh.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);
                if (filter.dateChanged) {
                    showOnMap(tasks);
                    markerToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.cluster_unselected));
                } else {
                    drawMarkers(tasks);
                    markerToggleIcon.setImageDrawable(getResources().getDrawable(R.drawable.cluster_selected));
                }
            } else {
                swipeRefresh.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the views and attaches the adapter, with this fragment (through scrollListener) as
     * scroll listener. It wires pull-to-refresh to reload from page 0, starts map setup and shows
     * the list or the map according to fabToggled. Data requests start from loadData, not here.
     */
    @Override
    public void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(TrackApplication.primaryColor, TrackApplication.accentColor);

        ListView listView = (ListView) findView(R.id.lv_task);
        progressBar = (ProgressBar) findView(R.id.pb_task);
        errorLayout = (RelativeLayout) findView(R.id.error_layout);
        errorText = (FontTextView) findView(R.id.error_message);

        mapContainer = (RelativeLayout) findView(R.id.rl_task_map);
        satelliteIcon = (ImageView) findView(R.id.iv_satellite);
        locatorButton = findView(R.id.iv_satelite_loc_container);
        zoomOutLayout = (RelativeLayout) findView(R.id.rl_loc_zoom_out);
        switchMapLayout = (RelativeLayout) findView(R.id.rl_switch_map);
        markerToggleIcon = (ImageView) findView(R.id.iv_switch_markers);

        adapter = new TaskAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTasks();
            }
        });
        setupMap();
        if (filter != null) {
            if (filter.fabToggled) {
                swipeRefresh.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);
            } else {
                swipeRefresh.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the first page by the same path as pull-to-refresh.
     */
    @Override
    protected void loadData() {
        reloadTasks();
    }

    /**
     * Lets the parent screen redraw after changing the view mode, without reloading data.
     */
    public void refresh() {
        refreshViews();
    }

    /**
     * Creates the fragment and stores the team id in its arguments so it survives recreation. The
     * filter is not stored there; createView recovers it as the parent fragment.
     */
    public static Fragment newInstance(String teamId, TeamTaskFragment filter) {
        TeamTaskFragment2 fragment = new TeamTaskFragment2(teamId, filter);
        Bundle args = new Bundle();
        args.putString("teamId", teamId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pages once the last row is visible. For example, with 50 rows loaded, firstVisibleItem 42
     * and visibleItemCount 8, 42 + 8 = 50 is not below 50, so page goes from 0 to 1 and onProgress
     * requests it. The loading flag blocks repeat requests from further scroll events until
     * onResponse clears it; an empty list or a false hasMore also blocks paging.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is reached and the last page was full
        if (!loading && totalItemCount != 2 && tasks.size() > 0 && hasMore && totalItemCount > 0 && (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
            if (pageSize == 50) {
                progressBar.setVisibility(View.VISIBLE);
                loading = true;
                page++;
                onProgress(0);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Shows the message in the error panel; reloadTasks and a first page with rows hide it again.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Inflates the layout and sets scrollListener before initViews needs it. After a recreation
     * filter is null, so teamId is read from the arguments written by newInstance and the filter
     * is taken from the parent fragment. That cast requires the parent to be a TeamTaskFragment.
     */
    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_team_task_list, container, false);
        scrollListener = this;
        // A page the system made again reads its team back and takes the filter screen holding it.
        if (filter == null && getArguments() != null) {
            teamId = getArguments().getString("teamId");
            filter = (TeamTaskFragment) getParentFragment();
        }
    }

    /**
     * Handles task-list responses (loader 0 only). Both spinners and the loading flag are cleared
     * on every call, whatever the outcome, so onScroll can page again.
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int loader) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        if (loader == 0) {
            // First page: a valid response with rows replaces the list and takes the server's more
            // flag.
            if (page == 0) {
                if (AppUtils.isValidResponse(scrollListener, this, requestInfo, response, activity, false, loader)) {

                    TaskTeamResponse taskResponse = (TaskTeamResponse) response;
                    if (taskResponse.getData() != null && taskResponse.getData().size() > 0) {
                        errorLayout.setVisibility(View.GONE);
                        hasMore = taskResponse.isHm();
                        tasks.clear();
                        tasks.addAll(taskResponse.getData());
                    } else {
                        // Empty first page: the server's error text is shown, or the localized
                        // no-tasks message when that text is empty. reloadTasks already emptied
                        // the list, so the refreshViews call below shows an empty list or clears
                        // the map.
                        String error = response.getEd();
                        if (!AppUtils.isNotEmpty(error)) {
                            error = AppUtils.localize(activity, getResources().getString(R.string.no_task_found));
                        }
                        showError(error);
                    }
                    refreshViews();
                }
            } else {
                if (AppUtils.isSuccessful(this, requestInfo, response, activity, loader)) {
                    TaskTeamResponse taskResponse = (TaskTeamResponse) response;
                    // Later pages are appended and redrawn only when they bring rows.
                    if (taskResponse.getData() != null && !taskResponse.getData().isEmpty()) {
                        tasks.addAll(taskResponse.getData());
                        refreshViews();
                        hasMore = taskResponse.isHm();
                    }
                } else {
                    // Failed later page: stepping page back makes the next scroll ask for the same
                    // page again instead of skipping it.
                    page--;
                }
            }
        }
    }

    /**
     * Sends the task-list request for the current page, with this fragment as its owner. Every
     * filter value comes from the parent's current filter, or is null when there is no filter
     * screen; teamId narrows the request to one team.
     */
    @Override
    public void onProgress(int loader) {
        if (loader == 0) {
            progressBar.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().loadTaskList(scrollListener, app.getEmployee(), page, pageSize, filter != null ? filter.getFilter().getStartDate() : null, filter != null ? filter.getFilter().getEndDate() : null, filter != null ? filter.getFilter().getEmployeesIds() : null, teamId, filter != null ? filter.getFilter().getFormTypesIds() : null, filter != null ? filter.getFilter().getPlacesIds() : null, filter != null ? filter.getFilter().getCustomersIds() : null, filter != null ? filter.getFilter().getSearch() : null, loader);
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    /**
     * Draws one plain marker per task that has coordinates and always fits the camera to them,
     * ignoring cameraPending. Earlier markers, cluster items and marker-task entries are cleared
     * first. Tasks without a place or coordinates are skipped; if none remain, the camera and
     * bounds stay as they were. Setting dateChanged to false records that plain markers are shown.
     */
    private void drawMarkers(List<Task> tasks) {
        if (isReady()) {
            if (googleMap != null) {
                clusterManager.clearItems();
                markerTasks.clear();
                googleMap.clear();
                if (tasks != null && tasks.size() > 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    int i = 0;
                    for (Task task : tasks) {
                        if (task.getPlace() != null && task.getPlace().getLat() != null && task.getPlace().getLng() != null) {
                            lastPosition = new LatLng(task.getPlace().getLat(), task.getPlace().getLng());
                            Marker m = googleMap.addMarker(new MarkerOptions().position(lastPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_task_map)));
                            builder.include(lastPosition);
                            markerTasks.put(m, task);
                            googleMap.setInfoWindowAdapter(TeamTaskFragment2.this);
                            i++;
                        }
                    }
                    if (i > 0) {
                        bounds = builder.build();
                        int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100;
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = getResources().getDisplayMetrics().heightPixels;
                        // The width-and-height form of newLatLngBounds does not need the map view
                        // to be laid out yet, so it also works on the first draw. The margin is
                        // 10% of screen width.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                        googleMap.moveCamera(cameraUpdate);
                    }
                }
            }
            if (filter != null) {
                filter.dateChanged = false;
            }
        }
    }

    /**
     * Draws the tasks through the cluster manager, which groups nearby ones. Markers appear when
     * clusterManager.cluster() runs, and the renderer registers single-task markers in
     * markerTasks. The camera moves only while cameraPending is set, so after the first fit it
     * stays where the user put it. Setting dateChanged to true records that the clustered view is
     * shown.
     */
    private void showOnMap(List<Task> tasks) {
        if (isReady()) {
            if (googleMap != null) {
                googleMap.clear();
                clusterManager.clearItems();
                markerTasks.clear();
                if (tasks != null && tasks.size() > 0) {
                    // One task: zoom-out targets its position rather than bounds. lastPosition is
                    // reset first, so a task without coordinates leaves nothing to zoom to.
                    if (tasks.size() == 1) {
                        singleTask = true;
                        lastPosition = null;
                        for (Task task : tasks) {
                            if (task.getPlace() != null && task.getPlace().getLat() != null && task.getPlace().getLng() != null) {
                                lastPosition = new LatLng(task.getPlace().getLat(), task.getPlace().getLng());
                                clusterManager.addItem(new TaskClusterView(task));
                            }
                        }
                        googleMap.setInfoWindowAdapter(TeamTaskFragment2.this);

                        // Animates to zoom level 15 on the task, but only on the first draw after
                        // the map became ready.
                        if (cameraPending && lastPosition != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastPosition, 15f);
                            googleMap.animateCamera(cameraUpdate);
                            cameraPending = false;
                        }
                        clusterManager.cluster();
                    } else {
                        // Several tasks: each placed task becomes a cluster item and widens the
                        // bounds; on the first draw the camera fits all of them with a 10% margin.
                        singleTask = false;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        int i = 0;
                        for (Task task : tasks) {
                            if (task.getPlace() != null && task.getPlace().getLat() != null && task.getPlace().getLng() != null) {
                                lastPosition = new LatLng(task.getPlace().getLat(), task.getPlace().getLng());
                                clusterManager.addItem(new TaskClusterView(task));
                                builder.include(lastPosition);
                                i++;
                            }
                        }
                        googleMap.setInfoWindowAdapter(TeamTaskFragment2.this);
                        if (cameraPending) {
                            if (i > 0) {
                                bounds = builder.build();
                                int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100;
                                int width = getResources().getDisplayMetrics().widthPixels;
                                int height = getResources().getDisplayMetrics().heightPixels;
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                                googleMap.moveCamera(cameraUpdate);
                                cameraPending = false;
                            }
                        }
                        clusterManager.cluster();
                    }
                }
                if (filter != null) {
                    filter.dateChanged = true;
                }
            }
        }
    }

    /**
     * A null here, together with a null view from getInfoWindow, makes the map fall back to its
     * default info window; that happens for markers that have no task.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Supplies the whole custom info window for task markers.
     */
    @Override
    public View getInfoWindow(final Marker marker) {
        return buildInfoView(marker);
    }

    /**
     * Fills a map-item layout with the task: title, form title, status, place address (up to two
     * lines) and employee name. A dot is tinted with the priority colour, which must be a string
     * Color.parseColor accepts. Returns null when the marker has no task or the task has no place.
     */
    private View buildInfoView(Marker marker) {
        View v = null;
        final Task task = markerTasks.get(marker);
        if (task != null && task.getPlace() != null) {
            LayoutInflater inflater = LayoutInflater.from(TeamTaskFragment2.this.getActivity());
            v = inflater.inflate(R.layout.vehicle_map_item, null);
            FontBoldTextView carTitle = v.findViewById(R.id.car_title);
            FontTextView carNumber = v.findViewById(R.id.car_number);
            ImageView statusCircle = v.findViewById(R.id.device_status_circle);
            FontTextView lastSync = v.findViewById(R.id.device_last_sync);
            FontTextView statusText = v.findViewById(R.id.device_status);
            FontTextView speed = v.findViewById(R.id.tv_speed);
            carTitle.setText(task.getTitle());
            carNumber.setText(task.getFormTitle());
            statusText.setText(task.getStatus());
            lastSync.setText(task.getPlace().getAddress());
            if (task.getPriorityColor() != null) {
                statusCircle.setColorFilter(Color.parseColor(task.getPriorityColor()));
            }
            statusCircle.setVisibility(View.VISIBLE);
            speed.setText(task.getEmpName());
            statusCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (task.getPriority() != null) {
                        String priority = task.getPriority();
                        CommonUtils.showPopup(v, priority, activity, app, 0);
                    }
                }
            });
            lastSync.setMaxLines(2);
        }
        return v;
    }

    /**
     * List adapter over the shared tasks list. Rows follow the list's order and each row id is
     * just its position, so every change to tasks needs notifyDataSetChanged.
     */
    public class TaskAdapter extends BaseAdapter {
        /**
         * The current row's holder. getView replaces it for each row, from a new view or from the
         * recycled view's tag, so it only has meaning inside getView.
         */
        ViewHolder holder = new ViewHolder();

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Task getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one task row with the holder pattern: a new view has its child views looked up
         * once and stored as its tag, and a recycled view reuses them. Because views are recycled,
         * most branches below set a view's state whether the value is present or absent.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Task task = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.team_task_item, null);
                holder = new ViewHolder();
                holder.title = (FontBoldTextView) convertView.findViewById(R.id.tv_title);
                holder.priorityIcon = (ImageView) convertView.findViewById(R.id.iv_priority);
                holder.statusText = (FontTextView) convertView.findViewById(R.id.tv_status);
                holder.empIcon = (ImageView) convertView.findViewById(R.id.iv_emp_icon);
                holder.empName = (FontTextView) convertView.findViewById(R.id.tv_emp_name);
                holder.locationIcon = (ImageView) convertView.findViewById(R.id.iv_location_icon);
                holder.addressText = (FontTextView) convertView.findViewById(R.id.tv_address);
                holder.formTitle = (FontTextView) convertView.findViewById(R.id.tv_form_title);
                holder.priorityLayout = (RelativeLayout) convertView.findViewById(R.id.rl_priority);
                holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.rl_status);
                holder.firstCharText = (FontTextView) convertView.findViewById(R.id.tv_first_char);
                holder.createdByText = (FontTextView) convertView.findViewById(R.id.tv_created_by);
                holder.priorityText = (FontTextView) convertView.findViewById(R.id.tv_priority);
                holder.dateLayout = (LinearLayout) convertView.findViewById(R.id.ll_date);
                holder.noIconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_no_icon);
                holder.addressLayout = (RelativeLayout) convertView.findViewById(R.id.rl_address);
                holder.addDetailsLayout = (LinearLayout) convertView.findViewById(R.id.ll_add_details);
                holder.mapDirIcon = (ImageView) convertView.findViewById(R.id.iv_map_dir);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Theme accent from the app config: the header background colour when isBg is set,
            // otherwise the slider colour. It tints the directions icon and the status text.
            int color;
            if (app.getConfig().getUi().isBg()) {
                color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg());
            } else {
                color = Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider());
            }

            if (task.getAddDetails() != null && !task.getAddDetails().isEmpty()) {
                holder.addDetailsLayout.setVisibility(View.VISIBLE);
                AddInfoViewHelper.populateAddInfo(activity, holder.addDetailsLayout, task.getAddDetails());
            } else {
                holder.addDetailsLayout.setVisibility(View.GONE);
            }
            holder.mapDirIcon.setColorFilter(color);
            if (task.getTitle() != null) {
                holder.title.setText(task.getTitle());
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setMaxLines(1);
            } else {
                holder.title.setText("");
            }
            if (AppUtils.isNotEmpty(task.getFormTitle())) {
                holder.formTitle.setVisibility(View.VISIBLE);
                holder.formTitle.setText(task.getFormTitle());
            } else {
                holder.formTitle.setVisibility(View.GONE);
            }
            if (task.getPriorityColor() != null) {
                holder.priorityIcon.setColorFilter(Color.parseColor(task.getPriorityColor()));
                holder.priorityText.setText(AppUtils.localize(activity, getResources().getString(R.string.priority)) + " : ");
            } else {
                holder.priorityIcon.clearColorFilter();
            }

            if (task.getPriority() != null) {
                holder.priorityLayout.setVisibility(View.VISIBLE);
            } else {
                holder.priorityLayout.setVisibility(View.GONE);
            }

            if (task.getStatus() != null) {
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(" : " + task.getStatus());
                holder.statusText.setTextColor(color);
            } else {
                holder.statusLayout.setVisibility(View.GONE);
            }
            // The place line shows "title :- address" when both exist, whichever one exists
            // otherwise, or empty text.
            if (task.getPlace() != null) {
                holder.locationIcon.setColorFilter(getResources().getColor(R.color.black));
                holder.addressLayout.setVisibility(View.VISIBLE);
                if (task.getPlace().getTitle() != null && task.getPlace().getAddress() != null) {
                    holder.addressText.setText(task.getPlace().getTitle() + " :- " + task.getPlace().getAddress());
                } else if (task.getPlace().getTitle() != null && task.getPlace().getAddress() == null) {
                    holder.addressText.setText(task.getPlace().getTitle());
                } else if (task.getPlace().getTitle() == null && task.getPlace().getAddress() != null) {
                    holder.addressText.setText(task.getPlace().getAddress());
                } else {
                    holder.addressText.setText("");
                }
                // Directions are offered only for places with coordinates. The link is a Google
                // Maps directions URL with destination "lat,lng", e.g. "12.5,77.6". The empty path
                // segment gives the path a trailing slash, /maps/dir/, and the link opens in any
                // app that can view it.
                if (task.getPlace().getLat() != null && task.getPlace().getLng() != null) {
                    holder.mapDirIcon.setVisibility(View.VISIBLE);
                    holder.mapDirIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri.Builder builder = new Uri.Builder();
                            builder.scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("destination", task.getPlace().getLat() + "," + task.getPlace().getLng());
                            String url = builder.build().toString();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            TeamTaskFragment2.this.startActivity(intent);
                        }
                    });
                } else {
                    holder.mapDirIcon.setVisibility(View.GONE);
                }
            } else {
                holder.addressLayout.setVisibility(View.GONE);
            }

            holder.priorityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (task.getPriority() != null) {
                        String priority = task.getPriority();
                        CommonUtils.showPopup(v, priority, activity, app, 0);
                    }
                }
            });

            if (task.getEmpName() != null) {
                holder.empName.setText(task.getEmpName());
            } else {
                holder.empName.setText("");
            }
            // Avatar: a thumbnail loaded by Picasso with the user icon as placeholder. Without a
            // thumbnail, the employee's initials sit on a tile in their colour, with white text on
            // dark colours and black on light ones. With no name either, the plain user icon is
            // shown.
            if (task.getEmpThumb() != null) {
                holder.empIcon.setVisibility(View.VISIBLE);
                holder.noIconLayout.setVisibility(View.GONE);
                RequestCreator thumbRequest = Picasso.with(activity).load(task.getEmpThumb());
                thumbRequest.placeholder(getResources().getDrawable(R.drawable.user));
                thumbRequest.into(holder.empIcon);

            } else {
                if (task.getEmpName() != null) {
                    holder.empIcon.setVisibility(View.GONE);
                    holder.noIconLayout.setVisibility(View.VISIBLE);
                    if (task.getEmpColor() != null) {
                        holder.noIconLayout.setBackgroundColor(Color.parseColor(task.getEmpColor()));
                        if (AppUtils.isDarkColor(Color.parseColor(task.getEmpColor()))) {
                            holder.firstCharText.setTextColor(Color.WHITE);
                        } else {
                            holder.firstCharText.setTextColor(Color.BLACK);
                        }
                    }
                    String name = AppUtils.getInitials(task.getEmpName());
                    if (name != null) {
                        holder.firstCharText.setText(name.toUpperCase());
                    }
                } else {
                    holder.empIcon.setVisibility(View.VISIBLE);
                    holder.noIconLayout.setVisibility(View.GONE);
                    holder.empIcon.setImageDrawable(getResources().getDrawable(R.drawable.user));
                }
            }

            // Tapping the row opens the task dialog, as tapping a marker's info window does.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openTaskDialog(task, task.getId());
                }
            });

            if (task.getCreator() != null) {
                holder.createdByText.setText(task.getCreator());
            } else {
                holder.createdByText.setText("");
            }

            // Timeline steps depend on status: PENDING shows start and end, INPROGRESS shows start
            // and started, COMPLETED shows start, started and completed. A missing time is left
            // out, and any other or null status gives an empty timeline.
            List<TaskTime> taskTimes = new ArrayList<>();

            if (task.getStatus() != null) {
                if (task.getStatus().equals("PENDING")) {
                    if (task.getStart() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
                    }
                    if (task.getEnd() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_end)), TrackApplication.dateTimeFormat.format(new Date(task.getEnd())), "END"));
                    }
                } else if (task.getStatus().equals("INPROGRESS")) {
                    if (task.getStart() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
                    }
                    if (task.getStarted() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_started)), TrackApplication.dateTimeFormat.format(new Date(task.getStarted())), "STARTED"));
                    }
                } else if (task.getStatus().equals("COMPLETED")) {

                    if (task.getStart() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_start)), TrackApplication.dateTimeFormat.format(new Date(task.getStart())), "START"));
                    }
                    if (task.getStarted() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_started)), TrackApplication.dateTimeFormat.format(new Date(task.getStarted())), "STARTED"));
                    }
                    if (task.getComplete() != null) {
                        taskTimes.add(new TaskTime(AppUtils.localize(activity, activity.getResources().getString(R.string.task_completed)), TrackApplication.dateTimeFormat.format(new Date(task.getComplete())), "COMPLETED"));
                    }
                }
            }
            // A completion after the end time is highlighted in the timeline
            if (task.getComplete() != null && task.getEnd() != null) {
                // The comparison is strict: a completion at exactly the end time counts as on time
                // and passes 0.
                if (toCalendar(task.getComplete()).after(toCalendar(task.getEnd()))) {
                    renderTimeline(taskTimes, holder.dateLayout, 1, task.getStatus());
                } else {
                    renderTimeline(taskTimes, holder.dateLayout, 0, task.getStatus());
                }
            } else {
                renderTimeline(taskTimes, holder.dateLayout, 0, task.getStatus());
            }

            return convertView;
        }

        class ViewHolder {
            FontBoldTextView title;
            ImageView priorityIcon;
            FontTextView statusText;
            ImageView empIcon;
            ImageView mapDirIcon;
            FontTextView empName;
            FontTextView firstCharText;
            ImageView locationIcon;
            LinearLayout addDetailsLayout;
            FontTextView addressText;
            RelativeLayout statusLayout;
            RelativeLayout priorityLayout;
            FontTextView formTitle;
            FontTextView createdByText;
            FontTextView priorityText;
            LinearLayout dateLayout;
            RelativeLayout noIconLayout;
            RelativeLayout addressLayout;
        }
    }

    /**
     * Wraps epoch milliseconds in a Calendar in the device's default time zone, for comparing the
     * completion and end times.
     */
    public Calendar toCalendar(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal;
    }

    /**
     * Rebuilds the row's timeline from scratch with one inflated step view per entry, so a
     * recycled row never keeps steps from an earlier task. The connector line is hidden on the
     * last step: for three steps i runs 1, 2, 3, and only the third has i equal to the list size.
     * fromAdapter 1 marks a late completion, which colours the COMPLETED step in the theme colour
     * and makes it tappable for a notice.
     */
    private void renderTimeline(final List<TaskTime> list, final LinearLayout layout, int fromAdapter, String status) {
        int i = 1;
        layout.removeAllViews();
        if (list.size() > 0) {
            for (final TaskTime time : list) {
                View v = LayoutInflater.from(activity).inflate(R.layout.task_time_view, null);
                ImageView dot = (ImageView) v.findViewById(R.id.iv_dot);
                ImageView line = (ImageView) v.findViewById(R.id.iv_line);
                TextView timeText = (TextView) v.findViewById(R.id.tv_time);
                TextView title = (TextView) v.findViewById(R.id.tv_title);
                RelativeLayout animateLayout = (RelativeLayout) v.findViewById(R.id.rl_animate);
                ImageView animate = (ImageView) v.findViewById(R.id.iv_animate);
                RelativeLayout layout1 = (RelativeLayout) v.findViewById(R.id.rl_container);
                timeText.setText(time.getDate());
                title.setText(" (" + time.getTitle() + ")");
                if (list.size() == i) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }

                if (app.getConfig().getUi().isBg()) {
                    animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                } else {
                    animate.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                if (fromAdapter == 1) {
                    if (time.getTimeType().equals("COMPLETED")) {
                        if (app.getConfig().getUi().isBg()) {
                            timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                            title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                        } else {
                            timeText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                            title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                        }
                        layout1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.showPopup(v, "Task completed after expiry time", activity, app, 0);
                            }
                        });
                    } else {
                        timeText.setTextColor(activity.getResources().getColor(R.color.black));
                        title.setTextColor(activity.getResources().getColor(R.color.black));
                    }
                } else {
                    timeText.setTextColor(activity.getResources().getColor(R.color.black));
                    title.setTextColor(activity.getResources().getColor(R.color.black));
                }
                // The step matching the current status gets the animated marker instead of the
                // plain dot. Start blinks for PENDING and started blinks for INPROGRESS; the
                // completed step of a COMPLETED task gets the marker without blinking. Every other
                // step keeps the layout's defaults, since each step view is new.
                if (status != null) {
                    if (status.equals("PENDING") && time.getTimeType() != null && time.getTimeType().equals("START")) {
                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                        animate.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation));
                    } else if (status.equals("INPROGRESS") && time.getTimeType() != null && time.getTimeType().equals("STARTED")) {
                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                        animate.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blinking_animation));
                    } else if (status.equals("COMPLETED") && time.getTimeType() != null && time.getTimeType().equals("COMPLETED")) {
                        dot.setVisibility(View.GONE);
                        animateLayout.setVisibility(View.VISIBLE);
                    }
                }
                i++;
                layout.addView(v);
            }
        }
    }

    /**
     * Draws the cluster manager's output: single tasks as the task pin, groups as a themed badge
     * showing their count. It is built inside onMapReady after googleMap and clusterManager are
     * set.
     */
    private class ClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<TaskClusterView> {
        /**
         * One generator per icon kind, because each keeps its own content view: this one holds the
         * cluster badge set up in the constructor, the other the single-task pin.
         */
        private final IconGenerator topIconGenerator = new IconGenerator(activity);
        private final IconGenerator clusterIconGenerator = new IconGenerator(activity);

        private FontTextView countText;
        private ImageView bgImage;

        public ClusterRenderer() {
            super(activity, googleMap, clusterManager);
            View MultiProfile = LayoutInflater.from(activity).inflate(R.layout.cluster_view_item, null);
            bgImage = (ImageView) MultiProfile.findViewById(R.id.iv_bg);
            countText = (FontTextView) MultiProfile.findViewById(R.id.amu_text);
            topIconGenerator.setContentView(MultiProfile);
        }

        // Only groups of more than one task are drawn as a cluster
        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster cluster) {
            return cluster.getSize() > 1;

        }

        /**
         * Gives a single task the pin icon, with its text hidden and no generator background. It
         * is skipped when the fragment is not attached, because getResources would throw then, and
         * the marker keeps the default icon.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onBeforeClusterItemRendered(TaskClusterView vehicleMarker, MarkerOptions markerOptions) {
            if (TeamTaskFragment2.this.isAdded()) {
                if (activity != null) {
                    View customMarker = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
                    FontTextView markerText = (FontTextView) customMarker.findViewById(R.id.tv_veh_number);
                    ImageView markerImage = (ImageView) customMarker.findViewById(R.id.iv_marker);
                    markerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_map));
                    markerText.setVisibility(View.GONE);
                    clusterIconGenerator.setContentView(customMarker);
                    clusterIconGenerator.setBackground((Drawable) null);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon()));
                }
            }
        }

        /**
         * Records each drawn marker against its task; in the clustered mode, info windows and
         * their taps find tasks only through these entries.
         */
        @Override
        protected void onClusterItemRendered(TaskClusterView vehicleMarker, Marker marker) {
            super.onClusterItemRendered(vehicleMarker, marker);
            markerTasks.put(marker, vehicleMarker.getTask());
        }

        /**
         * Tints the badge with the theme colour, writes the count in the header title colour and
         * renders the view to a bitmap; a group of 7 tasks, for example, shows "7".
         */
        @Override
        protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<TaskClusterView> cluster, MarkerOptions markerOptions) {
            topIconGenerator.setBackground((Drawable) null);
            if (app.getConfig().getUi().isBg()) {
                bgImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            } else {
                bgImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            }
            countText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getTitle()));
            countText.setText("" + cluster.getSize());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(topIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }

    }

}
