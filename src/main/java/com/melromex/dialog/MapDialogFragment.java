/*
 * Full-screen dialog fragment that shows one location from a MapModel, with a marker, an info
 * window built from the model's title and address, and a button that toggles satellite view.
 * newInstance stores the model as JSON in the arguments, and onCreateDialog parses it back and
 * builds the window. onCreateView colors the header from the app config and asks the nested
 * SupportMapFragment for its map, and the map setup finishes in onMapReady. One static instance is
 * reused by newInstance until onDismiss clears it.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.MapModel;
import com.melromex.trackwick.R;

public class MapDialogFragment extends DialogFragment implements GoogleMap.InfoWindowAdapter {

    private Dialog dialog;

    private View satelliteContainer;
    private ImageView satelliteIcon;

    private TrackApplication app;

    private MapModel model;

    /**
     * While this is non-null, newInstance returns it unchanged, so a second call with another
     * model still gets the first fragment and its original arguments.
     */
    private static MapDialogFragment instance = null;
    /**
     * Set only in onMapReady and read by the satellite toggle.
     */
    private GoogleMap map;

    /**
     * Returns null when both title and address are null, and the map then uses its default info
     * window. The title goes into the time view; the title view, place icon and place label are
     * hidden.
     */
    private View buildInfoView() {
        View infoView = null;
        if (model.getTitle() != null || model.getAddress() != null) {
            infoView = LayoutInflater.from(getActivity()).inflate(R.layout.map_info_fixed_marker, null);
            TextView title = (TextView) infoView.findViewById(R.id.title);
            TextView address = (TextView) infoView.findViewById(R.id.address);
            TextView time = (TextView) infoView.findViewById(R.id.tv_trip_marker_time);
            View placeLabel = infoView.findViewById(R.id.tv_trip_marker_add_place);
            ImageView placeIcon=(ImageView)infoView.findViewById(R.id.iv_trip_marker_place);
            title.setVisibility(View.GONE);

            placeIcon.setVisibility(View.GONE);
            if (model.getAddress() != null) {
                address.setText(model.getAddress());
            }
            if (model.getTitle() != null) {
                time.setVisibility(View.VISIBLE);
                time.setText(model.getTitle());
            } else {
                time.setVisibility(View.GONE);
            }
            placeLabel.setVisibility(View.GONE);
        }
        return infoView;
    }





    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Any exception from the lookup or the transaction is swallowed, so teardown carries on.
        try {
            // Remove the nested map fragment from the activity's fragment manager
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {

        }

    }

    /**
     * Needs the "model" argument, so the fragment must be created through newInstance. The dialog
     * field is set here before onCreateView uses it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        app = (TrackApplication) getActivity().getApplicationContext();

        getActivity();

        model = new Gson().fromJson(getArguments().getString("model"), MapModel.class);

        dialog = new Dialog(getActivity(),R.style.full_screen_without_status_bar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // A touch outside the window dismisses the dialog.
        dialog.setCanceledOnTouchOutside(true);

        return  dialog;
    }

    /**
     * Clearing the static instance lets the next newInstance build a fresh fragment with a new
     * model.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        instance = null;
    }

    /**
     * Sets the window to full size again once the fragment starts. getDialog() is null when the
     * fragment is not shown as a dialog, so the null check skips that case.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog= getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    /**
     * Called by the map for the marker because onMapReady registers this fragment as the adapter.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return buildInfoView();
    }
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
    public static MapDialogFragment newInstance(MapModel model) {
        if (instance == null) {
            instance = new MapDialogFragment();
            Bundle args = new Bundle();
            args.putString("model", new Gson().toJson(model));
            instance.setArguments(args);
        }
        return instance;
    }
    /**
     * The header title falls back to the location string when the model has no title. isBg swaps
     * the roles of the two config colors between the header background and the icon and text tint.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_map_alert, container, false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setupDialog(dialog);

        View headerLayout = view.findViewById(R.id.header_layout);
        TextView headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
        ImageView btnhome = (ImageView) view.findViewById(R.id.btnHome);

        if (model.getTitle() != null) {
            headerTitle.setText(model.getTitle());
        } else {
            headerTitle.setText(AppUtils.formatText(getActivity(), getActivity().getResources().getString(R.string.location)));
        }
        satelliteIcon = (ImageView) view.findViewById(R.id.iv_satellite);
        btnhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        satelliteContainer = view.findViewById(R.id.iv_satelite_loc_container);

        if (app.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            btnhome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerTitle);
        } else {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            btnhome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerTitle);
        }
        // The layout must contain a SupportMapFragment with the id map, or the cast and
        // getMapAsync fail.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {
                // Adds the single marker, opens its info window at once, and centers the camera on
                // it at zoom 12.
                LatLng latLng = new LatLng(model.getLat(), model.getLng());
                Marker marker = map.addMarker(new MarkerOptions().position(latLng));
                MapDialogFragment.this.map = map;
                // Passes this fragment, which holds the model, as the info-window adapter.
                map.setInfoWindowAdapter(MapDialogFragment.this);
                map.getUiSettings().setAllGesturesEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                map.getUiSettings().setTiltGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setAllGesturesEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                marker.showInfoWindow();

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
            }


        });
        satelliteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map field is assigned only in onMapReady. A tap on this button before the
                // map loads is ignored.
                if (map == null) {
                    return;
                }
                // Switches between satellite and normal map types. The icon tint and background
                // drawable change with it to show the current mode.
                if (map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    satelliteIcon.setColorFilter(Color.WHITE);
                    satelliteContainer.setBackgroundResource(R.drawable.bg_locator_selected);
                } else {
                    satelliteIcon.setColorFilter(Color.BLACK);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    satelliteContainer.setBackgroundResource(R.drawable.bg_locator);
                }
            }
        });
        return view;
    }

}
