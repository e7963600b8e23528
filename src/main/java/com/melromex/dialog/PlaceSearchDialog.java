/*
 * Shows a full-screen dialog with a Google map where the user can pick a place or view a fixed
 * one, with its address taken from a passed-in string, from the platform Geocoder, or from a
 * server search through ApiCaller. getInstance keeps a single static dialog that holds the
 * callbacks and mode, and puts coordinates, address and flags into the arguments bundle.
 * onCreateDialog reads that bundle, and onCreateView wires the views and the map, which loads
 * asynchronously. In modes 1 and 2 the pin stays at the centre while the map moves, and each
 * camera move updates the coordinates and address; other modes show a fixed marker. The done
 * button either returns a PlaceRequest straight away or opens an AddPlaceDialog to confirm it.
 */
package com.melromex.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.tasks.OnSuccessListener;
import com.melromex.callbacks.PlaceRequestCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.TrackApplication;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.request.PlaceRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.GeoData;
import com.melromex.response.GeoFence;
import com.melromex.response.PlaceSearchResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.List;

public class PlaceSearchDialog extends DialogFragment implements View.OnClickListener, RefreshCallback, UploadView {

    /**
     * Shared by getInstance, click routing and the search request; cleared on dismiss and on pause
     * so that the next getInstance builds a fresh dialog.
     */
    private static PlaceSearchDialog instance;
    private TrackApplication app;
    private FontEditTextView searchInput;
    private RelativeLayout searchTopLayout;
    private CardView currentAddressCard;
    private CardView mapCard;
    private FontTextView addressText;
    private ImageView placeMarker;
    private LinearLayout addressListLayout;
    private ProgressBar searchLoader;
    private ImageView resetButton;
    private ImageView searchButton;
    private FontTextView fullAddressText;
    private ImageView doneButton;
    private AddPlaceDialog placeConfirmDialog;
    /**
     * REQUEST_PLACE_SEARCH is the request code that starts the server search in onProgress and
     * marks its reply in onResponse. mode selects the map behaviour: 1 and 2 give a movable pin,
     * and 2 also returns the place directly on done.
     */
    private int mode, REQUEST_PLACE_SEARCH = 1;
    private PlaceRequestCallback placeCallback;
    private RefreshCallback resultListener;
    private boolean enableSearch, updateAllowed;
    /**
     * A fixed address from the arguments; when it is not empty, updateLocation shows it instead of
     * reverse-geocoding the coordinates.
     */
    private String address;

    /**
     * Removes the map fragment by id with commitAllowingStateLoss, which does not throw when the
     * host's state is already saved. Any other exception, such as a null fragment or a missing
     * activity, is ignored; onDestroyView makes the same attempt first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            Fragment fragment = getFragmentManager().findFragmentById(R.id.place_map);
            FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }catch (Exception e){}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            Fragment fragment = getFragmentManager().findFragmentById(R.id.place_map);
            FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }catch (Exception e){}
    }

    /**
     * Pausing the host dismisses the shared dialog and clears the static reference, so the picker
     * does not survive the activity going to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    @Override
    public void onClick(View view) {
        // The done button's tag holds the address last resolved by updateLocation, and it may be
        // null if none was found.
        int id = view.getId();
        if (id == R.id.btnHome) {
            dismiss();
        } else if (id == R.id.iv_done) {
            // In mode 2 with a callback, the current centre coordinates and tag address go
            // straight back to the caller. In every other case the user has to confirm through
            // AddPlaceDialog.
            if (mode == 2 && placeCallback != null) {
                placeCallback.onPlaceRequested(new PlaceRequest(null, latitude, longitude, (String) view.getTag(), null));
                dismiss();
            } else {
                showConfirmDialog((String) view.getTag());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the static reference here means a later getInstance call creates a new dialog
        // with the new arguments instead of returning this one.
        super.onDismiss(dialog);
        instance = null;
    }

    /**
     * Sets the window to fill the screen once the dialog is being started, after its window
     * exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = this.getDialog();
        if (d != null) {
            final int width = WindowManager.LayoutParams.MATCH_PARENT;
            final int height = WindowManager.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    /**
     * Any earlier confirmation dialog is dismissed first, so only one is open at a time. The new
     * one gets the current coordinates, the mode, both callbacks and the shared instance.
     */
    public void showConfirmDialog(String address) {
        if (placeConfirmDialog != null) {
            placeConfirmDialog.dismiss();
            placeConfirmDialog = null;
        }

        placeConfirmDialog = new AddPlaceDialog(getActivity(), placeCallback, new PlaceRequest(null, latitude, longitude, address, null), mode, resultListener, PlaceSearchDialog.instance);
        placeConfirmDialog.show();
    }

    /**
     * The framework calls this before onCreateView, which relies on app and on the flags and
     * coordinates read here. When no GeoData was given, latitude and longitude default to 0, which
     * onMapReady treats as having no starting point.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = new Dialog(getActivity(), R.style.full_screen_without_status_bar);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        app = (TrackApplication) getActivity().getApplicationContext();
        d.getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        d.setCanceledOnTouchOutside(true);
        latitude = getArguments().getDouble("lat", 0);
        longitude = getArguments().getDouble("lng", 0);
        address = getArguments().getString("address");
        enableSearch = getArguments().getBoolean("enableSearch",true);
        updateAllowed = getArguments().getBoolean("update",true);
        AppUtils.setupDialog(d);
        return d;
    }

    /**
     * Builds a dialog only when none is held; otherwise the existing one is returned unchanged and
     * every argument of this call is ignored. The callbacks and mode are kept only in fields,
     * while coordinates, address and both flags go through the arguments bundle.
     */
    public static PlaceSearchDialog getInstance(GeoData geoData, PlaceRequestCallback callback, int mode, RefreshCallback resultListener, String address, boolean enableSearch, boolean updateAllowed) {
        if (PlaceSearchDialog.instance == null) {
            PlaceSearchDialog.instance = new PlaceSearchDialog();
            PlaceSearchDialog.instance.placeCallback = callback;
            PlaceSearchDialog.instance.mode = mode;
            PlaceSearchDialog.instance.resultListener = resultListener;
            Bundle args = new Bundle();
            if (geoData != null) {
                args.putDouble("lat", geoData.getLat());
                args.putDouble("lng", geoData.getLng());
            }
            args.putBoolean("enableSearch",enableSearch);
            args.putBoolean("update",updateAllowed);
            args.putString("address",address);
            PlaceSearchDialog.instance.setArguments(args);
        }
        return PlaceSearchDialog.instance;
    }

    @Override
    public void onRefresh() {
        dismiss();
    }

    /**
     * Allows updates by default.
     */
    public static PlaceSearchDialog getInstance(GeoData geoData, PlaceRequestCallback callback, int mode, RefreshCallback resultListener, String address, boolean enableSearch) {
        return getInstance(geoData,callback,mode,resultListener,address,enableSearch,true);
    }

    /**
     * Turns search off by default, so the read-only address card is shown instead of the search
     * bar.
     */
    public static PlaceSearchDialog getInstance(GeoData geoData, PlaceRequestCallback callback, int mode, RefreshCallback resultListener, String address) {
        return getInstance(geoData,callback,mode,resultListener,address,false);
    }

    /**
     * Boxed coordinates of the current centre or place, set from the arguments and then changed by
     * camera moves and search picks; they are sent in every PlaceRequest.
     */
    private Double latitude;
    private Double longitude;
    private GoogleMap googleMap;
    /**
     * Mirrors the search field's text and is set to null by reset; a search starts only when it is
     * non-empty.
     */
    private String searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_places, group, false);

        View headerLayout = view.findViewById(R.id.header_layout);
        ImageView btnHome = (ImageView)view.findViewById(R.id.btnHome);
        searchTopLayout = (RelativeLayout) view.findViewById(R.id.rl_search_top);
        // Clicks for home and done are sent through the static instance, which is this dialog
        // while it is showing.
        btnHome.setOnClickListener(PlaceSearchDialog.instance);
        addressListLayout = (LinearLayout) view.findViewById(R.id.ll_address);
        fullAddressText = (FontTextView)  view.findViewById(R.id.tv_places_address);
        doneButton = (ImageView) view.findViewById(R.id.iv_done);
        doneButton.setOnClickListener(PlaceSearchDialog.instance);
        mapCard = (CardView) view.findViewById(R.id.cv_map_places);
        searchLoader = (ProgressBar)  view.findViewById(R.id.search_loader);
        resetButton = (ImageView)  view.findViewById(R.id.reset);
        searchButton = (ImageView)  view.findViewById(R.id.search);
        TextView tv_headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
        currentAddressCard = (CardView) view.findViewById(R.id.cv_current_address);
        addressText = (FontTextView) view.findViewById(R.id.tv_address);
        placeMarker = (ImageView) view.findViewById(R.id.iv_place_marker);
        ImageView iconType = (ImageView) view.findViewById(R.id.iv_icon);
        iconType.setColorFilter(Color.BLACK);

        RelativeLayout currentLocButton = (RelativeLayout) view.findViewById(R.id.rl_current_loc);

        currentLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres on the stored coordinates at zoom 15; in the fixed-marker mode these
                // are the marker's coordinates, so this brings the marker back into view.
                // googleMap is set only once onMapReady has run.
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),15);
                googleMap.moveCamera(location);
            }
        });

        // Mode 2 shows a translated title; all other modes use a fixed English title.
        if (mode == 2) {
            tv_headerTitle.setText(AppUtils.translate(getActivity(), getActivity().getResources().getString(R.string.location)));
        } else {
            tv_headerTitle.setText("Place Search");
        }

        // The header colours are skipped entirely when the application has no config.
        if (app.getConfig() != null && app.getConfig().getUi().isBg()) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tv_headerTitle);
        } else if (app.getConfig() != null) {
            AppUtils.setBackgroundColor(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            btnHome.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tv_headerTitle);
        }

        // The search bar shows only when search is enabled and updates are allowed; otherwise the
        // read-only current-address card takes its place.
        if(enableSearch && updateAllowed){
            searchTopLayout.setVisibility(View.VISIBLE);
            currentAddressCard.setVisibility(View.GONE);
        }else{
            currentAddressCard.setVisibility(View.VISIBLE);
            searchTopLayout.setVisibility(View.GONE);
        }

        searchInput = (FontEditTextView) view.findViewById(R.id.et_search);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint("Search Location");
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchText = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // The search starts only for non-empty text, but the keyboard is hidden either
                // way, and returning true consumes the action.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchText != null && searchText.length() > 0){
                        onProgress(REQUEST_PLACE_SEARCH);
                    }

                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The map lives in the child fragment manager, and everything that uses googleMap is set
        // up inside the async ready callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.place_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onMapReady(GoogleMap googleMar) {
                googleMap = googleMar;
                final LatLng latLng = new LatLng(latitude, longitude);
                // In modes 1 and 2 the pin is an image over the map's centre, so the chosen place
                // is wherever the camera target is.
                if (mode == 1 || mode == 2) {
                    currentLocButton.setVisibility(View.GONE);
                    placeMarker.setVisibility(View.VISIBLE);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    int status = AppUtils.getLocationStatus(app.getBaseContext());
                    // The my-location layer is enabled only when the location status is neither -1
                    // nor 0.
                    if (status != -1 && status != 0) {
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        googleMap.setMyLocationEnabled(true);
                        // No starting position given: center on the last known device location
                        if (latitude == 0 && longitude == 0) {
                            LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
                                        googleMap.moveCamera(cu);
                                    }
                                }
                            });
                        }
                    }

                    // When updates are not allowed, the map cannot be scrolled and the done button
                    // is hidden, so the place cannot change.
                    if (!updateAllowed) {
                        googleMap.getUiSettings().setScrollGesturesEnabled(false);
                        doneButton.setVisibility(View.GONE);
                    } else {
                        doneButton.setVisibility(View.VISIBLE);
                    }

                    // The camera first moves synchronously to the given coordinates, which may be
                    // 0,0; the last-known-location lookup above may move it again later.
                    CameraUpdate location = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                    googleMap.moveCamera(location);

                    // Every camera move makes its target the new place and refreshes the address,
                    // which runs the synchronous Geocoder each time unless a fixed address was
                    // passed.
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            latitude = cameraPosition.target.latitude;
                            longitude = cameraPosition.target.longitude;
                            updateLocation(latitude, longitude);
                        }
                    });

                } else {
                    // Outside modes 1 and 2 the place is fixed: gestures and the toolbar are off,
                    // a marker is drawn at the coordinates, and done is shown only when a callback
                    // exists.
                    placeMarker.setVisibility(View.GONE);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    final Marker marker = googleMar.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.place_pointer)).position(latLng));
                    CameraUpdate location = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                    googleMap.moveCamera(location);
                    if (placeCallback != null) {
                        doneButton.setVisibility(View.VISIBLE);
                    }

                    // The address is resolved once for the fixed point, since the camera listener
                    // below never changes the coordinates.
                    updateLocation(latitude, longitude);
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // The current-location button shows only while the marker is outside
                            // the visible area.
                            LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                            if (marker != null) {
                                if (visibleBounds.contains(marker.getPosition())) {
                                    currentLocButton.setVisibility(View.GONE);
                                } else {
                                    currentLocButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });

        // Reset clears the search text and result list and puts the search icon back in place of
        // the reset icon.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchText = null;
                addressListLayout.removeAllViews();
                resetButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });

        return  view;
    }

    /**
     * Stores the coordinates in the fields first, even when no address is found, so done always
     * sends the latest position. The parameters shadow the fields, which is why this. is used.
     */
    private void updateLocation(Double latitude, Double longitude){

        this.latitude = latitude;
        this.longitude = longitude;

        // A passed-in address always wins over geocoding, so moving the pin changes the
        // coordinates but not the shown address.
        if(AppUtils.isNotEmpty(address)){
            showAddressCard(currentAddressCard);
            doneButton.setTag(address);
            addressText.setText(address);
            fullAddressText.setText(address);
        }else{

            doneButton.setTag(null);
            Geocoder geo = new Geocoder(getActivity());
            try {
                // Asks for at most one result.
                List<Address> addresses = geo.getFromLocation(latitude, longitude, 1);
                Address addr = addresses.isEmpty() ? null : addresses.get(0);

                // If no result comes back, or the exception path is taken, the labels keep their
                // previous values and the tag stays null.
                if (addr != null) {
                    showAddressCard(currentAddressCard);
                    if (addr.getLocality() != null) {
                        StringBuilder address = new StringBuilder();
                        for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                            if (i != 0)
                                address.append(", ");
                            address.append(addr.getAddressLine(i));
                        }
                        doneButton.setTag(address.toString());
                        addressText.setText(address.toString());
                        fullAddressText.setText(address.toString());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddressCard(CardView card) {
        // Without search, or when updates are not allowed, the given card is shown. Otherwise the
        // search bar, map and pin are shown instead.
        if(!enableSearch || !updateAllowed)
            card.setVisibility(View.VISIBLE);
        else {
            searchTopLayout.setVisibility(View.VISIBLE);
            mapCard.setVisibility(View.VISIBLE);
            placeMarker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always reports ready, so ApiCaller's responses are never held back by this view.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onRetry(int requestCode) {
    }

    /**
     * Serves as the search trigger: the loader is shown and the address search is sent with the
     * employee and the current text, and the reply comes back to onResponse through the shared
     * instance.
     */
    @Override
    public void onProgress(int requestCode) {
        if(requestCode == REQUEST_PLACE_SEARCH){
            searchLoader.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().getAddress(PlaceSearchDialog.instance, app.getEmployee(),searchText, REQUEST_PLACE_SEARCH);
        }
    }

    @Override
    public void onResponse(GenericResponse genericResponse, RequestInfo requestInfo, int requestCode) {
        // The loader is hidden before validation, so it also disappears when the response is
        // rejected.
        searchLoader.setVisibility(View.GONE);
        if(AppUtils.isValidResponse(PlaceSearchDialog.this, requestInfo, genericResponse, null, requestCode)){
            if(requestCode == REQUEST_PLACE_SEARCH){
                PlaceSearchResponse response = (PlaceSearchResponse) genericResponse;
                showSearchResults(response.getGeoFence());
                // With more than one match the map is hidden so the result list has room; picking
                // an entry shows the map again.
                if (response.getGeoFence() != null && response.getGeoFence().size() > 1) {
                    mapCard.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * More than one result builds a tappable list and skips entries without GeoData. A single
     * result jumps straight to it, or shows a toast if it has no GeoData. No results, or a null
     * list, hides the list.
     */
    private void showSearchResults(List<GeoFence> geoFences){
        addressListLayout.removeAllViews();

        if(geoFences != null) {
            if (geoFences.size() > 1) {
                addressListLayout.setVisibility(View.VISIBLE);
                for (final GeoFence geoFence : geoFences) {
                    if (geoFence.getGeoData() == null) continue;
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.place_search_item, null);
                    RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.rl_conatiner);
                    FontTextView addressText = (FontTextView) view.findViewById(R.id.tv_title);
                    addressText.setText(geoFence.getGeoData().getAddress());

                    containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchInput.setText(geoFence.getGeoData().getAddress());
                            searchInput.setSelection(searchInput.getText().length());
                            resetButton.setVisibility(View.VISIBLE);
                            searchButton.setVisibility(View.GONE);
                            // The camera moves before updateLocation runs; in modes 1 and 2 the
                            // camera listener may also update the place, giving the same
                            // coordinates.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geoFence.getGeoData().getLat(), geoFence.getGeoData().getLng()), 15));
                            updateLocation(geoFence.getGeoData().getLat(), geoFence.getGeoData().getLng());
                            // The list is cleared after a pick so that only the chosen place
                            // stays, with the map and pin shown again.
                            addressListLayout.removeAllViews();
                            mapCard.setVisibility(View.VISIBLE);
                            placeMarker.setVisibility(View.VISIBLE);
                        }
                    });
                    addressListLayout.addView(view);
                }
            } else if (geoFences.size() == 1) {
                if(geoFences.get(0).getGeoData() != null) {
                    // Unlike the list pick, the location is updated before the camera moves; both
                    // use the same coordinates.
                    updateLocation(geoFences.get(0).getGeoData().getLat(), geoFences.get(0).getGeoData().getLng());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geoFences.get(0).getGeoData().getLat(), geoFences.get(0).getGeoData().getLng()), 15));
                    resetButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                    mapCard.setVisibility(View.VISIBLE);
                    placeMarker.setVisibility(View.VISIBLE);
                }else {
                    ToastHelper.getInstance(getActivity()).showWithDuration(AppUtils.translate(getActivity(),getResources().getString(R.string.no_place_found)),0);
                }
            }else{
                addressListLayout.setVisibility(View.GONE);
            }
        }else{
            addressListLayout.setVisibility(View.GONE);
        }
    }
}
