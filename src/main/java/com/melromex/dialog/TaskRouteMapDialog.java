/*
 * Full-screen map dialog that plots either a task route or directions to a point. When it starts,
 * it requests directions if both a target point and a device location were given, and otherwise
 * loads the route for the stored modules. The reply comes back through onResponse. drawRoute then
 * draws the path as a polyline and adds markers for task points and for the start and end points.
 * It fits the camera to the bounds and fills a card with distance and time. The map arrives
 * asynchronously, so a reply that comes first waits in pendingResponse. One dialog is shared
 * through a static field that newInstance fills and onPause and onDismiss clear.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.google.android.gms.maps.model.PolylineOptions;
import com.melromex.BaseActivity;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.model.Geo;
import com.melromex.model.Place;
import com.melromex.response.GenericResponse;
import com.melromex.response.TaskRouteResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for draw task route path and task location on map
 */

public class TaskRouteMapDialog extends DialogFragment implements View.OnClickListener, UploadView, GoogleMap.InfoWindowAdapter {

    /**
     * Set in onCreateDialog, which DialogFragment calls before onCreateView, so onCreateView can
     * already use it and app.
     */
    private BaseActivity activity;
    private TrackApplication app;
    private ProgressBar progressBar;
    private GoogleMap map;
    /**
     * Only one dialog exists at a time. newInstance reuses it, and onPause and onDismiss clear it so
     * the next call builds a fresh one.
     */
    private static TaskRouteMapDialog instance;
    /**
     * Module names sent with the task route request when no direction target is given.
     */
    private List<String> modules;
    private RelativeLayout distanceLayout, timeLayout;
    private RelativeLayout showRouteLayout;
    private FontTextView distanceText, timeText;
    private CardView routeDetailsCard;
    /**
     * Built by drawRoute and reused by the show-route button; it stays null until a reply with a
     * path or task points is drawn.
     */
    private LatLngBounds routeBounds;
    /**
     * Together with location, when both are set, this selects direction mode for the title and the
     * request made in onStart.
     */
    private LatLng currentLatLng;
    private Location location;
    /**
     * Reply that arrived before the map was ready; onMapReady draws it and clears it.
     */
    private TaskRouteResponse pendingResponse;
    /**
     * Links each added marker to its place so an info window can show that place's address.
     */
    private Map<Marker, Place> markerPlaces = new HashMap<Marker, Place>();

    /**
     * Supplies the info window for a marker. It returns null for markers with no known
     * place or no address.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // view that will be added to the map
        return buildMarkerInfoView(marker);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Removes the map fragment through the activity's fragment manager, allowing state loss; any
     * exception here is swallowed so teardown still finishes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Fragment mapDialog = getFragmentManager().findFragmentById(R.id.map_dialog);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(mapDialog);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen styled dialog; touching outside it cancels it.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        activity = (BaseActivity) getActivity();
        app = (TrackApplication) getActivity().getApplicationContext();
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation; // style id
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Pausing always closes the shared dialog and clears the field, so the next newInstance call
     * creates a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    /*
     * Action listeners
     */
    @Override
    public void onClick(View v) {
        // The back arrow closes the shared dialog; show route moves the camera back to the bounds
        // of the last drawn route.
        switch (v.getId()) {

            case R.id.iv_left_arrow:
                instance.dismiss();
                break;
            case R.id.rl_show_route:
                // Padding is a tenth of the screen width, for example 108 px on a 1080 px wide
                // screen.
                int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100; // zoom

                if (routeBounds != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(routeBounds, padding);
                    map.moveCamera(cu);
                }

                break;
        }
    }

    /**
     * Clears the shared field however the dialog was closed, so newInstance builds a fresh dialog
     * next time.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        instance = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the dialog window fill the screen, then starts a request on every start: case 1
        // for directions when both points are set, else case 0 for the task route.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (currentLatLng != null && location != null)
            onProgress(1);
        else
            onProgress(0);
    }

    /**
     * UploadView hooks with nothing to do in this dialog.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits at once and drops IllegalStateException, so showing the dialog
        // after the state is saved does nothing instead of crashing.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitNow();
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Arguments are stored only when no dialog exists; while one exists, a call returns it
     * unchanged and ignores the new modules and points.
     */
    public static TaskRouteMapDialog newInstance(List<String> modules, LatLng currentLatLng, Location location) {
        if (instance == null) {
            instance = new TaskRouteMapDialog();
            instance.modules = modules;
            instance.currentLatLng = currentLatLng;
            instance.location = location;
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout headerLayout;
        ImageView backIcon;
        FontTextView title;
        View view = inflater.inflate(R.layout.dialog_task_route_map, container, false);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rl_header);

        backIcon = (ImageView) view.findViewById(R.id.iv_left_arrow);

        title = (FontTextView) view.findViewById(R.id.tv_title);
        // The title shows task direction in direction mode and task route otherwise, matching the
        // request made in onStart.
        if (currentLatLng != null && location != null)
            title.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.task_direction)));
        else
            title.setText(AppUtils.localize(activity, activity.getResources().getString(R.string.task_route)));

        // Clicks go to the shared dialog's onClick, which handles the back arrow and show-route
        // ids.
        backIcon.setOnClickListener(instance);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loader);
        distanceLayout = (RelativeLayout) view.findViewById(R.id.rl_distance);
        timeLayout = (RelativeLayout) view.findViewById(R.id.rl_time);
        showRouteLayout = (RelativeLayout) view.findViewById(R.id.rl_show_route);
        showRouteLayout.setOnClickListener(instance);
        routeDetailsCard = (CardView) view.findViewById(R.id.cv_route_details);
        distanceText = (FontTextView) view.findViewById(R.id.tv_distance);
        timeText = (FontTextView) view.findViewById(R.id.tv_time);

        // The layout must hold a SupportMapFragment with id map_dialog, found through the child
        // fragment manager; getMapAsync calls back once the map can be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_dialog);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // The map is stored only when it is ready. A response that arrived first is kept
                // by drawRoute and drawn here.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Map padding in pixels, 5 on the top and sides and 220 at the bottom, moves the
                // map controls and camera fitting inward.
                map.setPadding(5, 5, 5, 220);
                if (pendingResponse != null) {
                    TaskRouteResponse response = pendingResponse;
                    pendingResponse = null;
                    drawRoute(response);
                }

            }
        });

        // When isBg is set the header uses the background color and the icon and title use the
        // slider color; otherwise the two colors swap.
        if (app.getConfig().getUi().isBg()) {
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout); // set
            // header
            // background
            backIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            title.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.applyBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout); // set
            // header
            // slider
            // background
            backIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        return view;

    }

    /*
     * Base interface callbacks
     */
    @Override
    public void onResponse(GenericResponse response, RequestInfo info, int caseValue) {
        // The spinner hides before validation, so it also clears on failed replies; both request
        // cases are read as a TaskRouteResponse.
        progressBar.setVisibility(View.GONE);
        if (AppUtils.isResponseValid(this, info, response, activity, false, caseValue)) {
            TaskRouteResponse taskRouteResponse = (TaskRouteResponse) response;
            if (taskRouteResponse != null)
                drawRoute(taskRouteResponse);
        }
    }

    /*
     * Draw path of task by plotting different lat lng points
     */
    private void drawRoute(TaskRouteResponse taskRouteResponse) {
        // With no map ready yet, the response is kept and drawn once the map is ready.
        if (map == null)
            pendingResponse = taskRouteResponse;
        // When the reply was only stored for later, nothing else runs now.
        if (map != null) {
            PolylineOptions polyLineOptions = new PolylineOptions();
            List<LatLng> points = new ArrayList<>();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // Either a path or task points is enough to enter this block. A missing list is
            // iterated as empty.
            if (taskRouteResponse.getPath() != null && taskRouteResponse.getPath().size() > 0
                    || (taskRouteResponse.getTaskPoints() != null && taskRouteResponse.getTaskPoints().size() > 0)) {
                showRouteLayout.setVisibility(View.VISIBLE);
                // Each path point goes into the polyline and the bounds.
                for (Geo geo : taskRouteResponse.getPath() != null ? taskRouteResponse.getPath() : new ArrayList<Geo>()) {
                    LatLng latlng = new LatLng(geo.getLat(), geo.getLng());
                    points.add(latlng);
                    boundsBuilder.include(latlng);
                }


                polyLineOptions.addAll(points);
                polyLineOptions.width(8.0f);
                polyLineOptions.color(Color.BLUE);
                map.addPolyline(polyLineOptions);
                // Task point markers record their places for info windows, and the dialog is set
                // as the map's info window adapter so getInfoWindow is asked for their views.
                for (Place place : taskRouteResponse.getTaskPoints() != null ? taskRouteResponse.getTaskPoints() : new ArrayList<Place>()) {
                    LatLng latlng = new LatLng(place.getLat(), place.getLng());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.route_marker));
                    markerOptions.position(latlng);
                    Marker addedMarker = map.addMarker(markerOptions);
                    boundsBuilder.include(latlng);
                    markerPlaces.put(addedMarker, place);
                    map.setInfoWindowAdapter(this);
                }
                // The path, task points and the start and end points are inside these bounds.
                if (taskRouteResponse.getStartPoint() != null)
                    boundsBuilder.include(new LatLng(taskRouteResponse.getStartPoint().getLat(), taskRouteResponse.getStartPoint().getLng()));
                if (taskRouteResponse.getEndPoint() != null)
                    boundsBuilder.include(new LatLng(taskRouteResponse.getEndPoint().getLat(), taskRouteResponse.getEndPoint().getLng()));
                // build needs at least one included point, which the entry condition ensures
                // through a path point or a task point.
                routeBounds = boundsBuilder.build();
                int padding = (getResources().getDisplayMetrics().widthPixels * 10) / 100; // zoom


                if (routeBounds != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(routeBounds, padding);
                    map.moveCamera(cu);
                }

            }

            // Start and end markers are added even when the block above did not run; in that case
            // the camera is not moved to them.
            if (taskRouteResponse.getStartPoint() != null) {
                LatLng startPointLatLng = new LatLng(taskRouteResponse.getStartPoint().getLat(), taskRouteResponse.getStartPoint().getLng());
                MarkerOptions startPointMarkerOptions = new MarkerOptions();
                startPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
                startPointMarkerOptions.position(startPointLatLng);
                Marker addedMarker = map.addMarker(startPointMarkerOptions);
                boundsBuilder.include(startPointLatLng);
                // Start and end points are places too, so their markers also show an address in
                // the info window.
                markerPlaces.put(addedMarker, taskRouteResponse.getStartPoint());
                map.setInfoWindowAdapter(this);
            }

            if (taskRouteResponse.getEndPoint() != null) {
                LatLng endPointLatLng = new LatLng(taskRouteResponse.getEndPoint().getLat(), taskRouteResponse.getEndPoint().getLng());
                MarkerOptions endPointMarkerOptions = new MarkerOptions();
                endPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_marker));
                endPointMarkerOptions.position(endPointLatLng);
                Marker addedMarker = map.addMarker(endPointMarkerOptions);
                boundsBuilder.include(endPointLatLng);
                markerPlaces.put(addedMarker, taskRouteResponse.getEndPoint());
                map.setInfoWindowAdapter(this);
            }


            // The card shows only when distance or time is present, and each row inside it shows
            // only when its own value is present.
            if (taskRouteResponse.getDistance() != null || taskRouteResponse.getTime() != null) {
                routeDetailsCard.setVisibility(View.VISIBLE);


                if (taskRouteResponse.getDistance() != null) {
                    distanceLayout.setVisibility(View.VISIBLE);
                    distanceText.setText(taskRouteResponse.getDistance());
                } else
                    distanceLayout.setVisibility(View.GONE);

                if (taskRouteResponse.getTime() != null) {
                    timeLayout.setVisibility(View.VISIBLE);
                    timeText.setText(taskRouteResponse.getTime());
                } else
                    timeLayout.setVisibility(View.GONE);

            } else {
                routeDetailsCard.setVisibility(View.GONE);
            }

        }
    }

    /**
     * UploadView retry hook with nothing to do in this dialog.
     */
    @Override
    public void onRetry(int caseValue) {

    }

    @Override
    public void onProgress(int caseValue) {
        // The spinner shows for every case; a value other than 0 or 1 shows it and sends no
        // request.
        progressBar.setVisibility(View.VISIBLE);
        switch (caseValue) {
            case 0:
                ApiCaller.getInstance().loadTaskRoute(instance, app.getUserData(), modules, caseValue);
                break;
            case 1:
                // Both points are sent as "lat,lng" text; a location at 12.9, 77.6 becomes
                // "12.9,77.6" in fromLatLong, which is passed before the currentLatLng text.
                String latlong = currentLatLng.latitude + "," + currentLatLng.longitude;
                String fromLatLong = location.getLatitude() + "," + location.getLongitude();
                ApiCaller.getInstance().getRouteDirection(instance, app.getUserData(), fromLatLong, latlong, caseValue);
                break;
        }

    }

    @Override
    public boolean isReady() {

        // Always reports ready, so the API caller may deliver replies at any time.
        return true;
    }

    /**
     * Looks up the place behind the marker and inflates a view titled with its address; markers
     * with no place or no address get null.
     */
    private View buildMarkerInfoView(Marker marker) {
        View markerView = null;
        Place place = markerPlaces.get(marker);
        if (place != null && place.getAddress() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            markerView = inflater.inflate(R.layout.map_marker_details_view, null);
            TextView titleView = (FontTextView) markerView.findViewById(com.facebook.stetho.R.id.title);

            if (place.getAddress() != null)
                titleView.setText(place.getAddress());

        }

        return markerView;

    }

    /**
     * Returning null here leaves the default info-window contents in place when getInfoWindow
     * gives no view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
