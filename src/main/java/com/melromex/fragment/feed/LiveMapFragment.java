/*
 * Shows one team member's live position on a Google map, using the Manpower data held by the
 * hosting TeamDetailActivity. createView stores the activity, then initViews binds and colours the
 * controls, starts the asynchronous map request and runs updateContent once before the map exists.
 * When the map is ready, onMapReady adds the vehicle marker, the extra markers and the camera
 * listeners. Later calls to updateContent compare the stored manpower snapshot with the activity's
 * current one and animate the vehicle marker when the coordinates differ. When Manpower has a
 * thumbnail URL, the vehicle marker is built later in onBitmapReady, from a downloaded image,
 * instead of inside showVehicleMarker.
 */
package com.melromex.fragment.feed;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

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
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.melromex.TeamDetailActivity;
import com.melromex.callbacks.BitmapCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.BitmapDownloadTask;
import com.melromex.model.GeoData;
import com.melromex.model.KeyValue;
import com.melromex.model.TopBarMenu;
import com.melromex.network.ApiCaller;
import com.melromex.network.listener.UploadView;
import com.melromex.response.GenericResponse;
import com.melromex.response.Manpower;
import com.melromex.response.Reverse;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveMapFragment extends BaseFragment
    implements View.OnClickListener, BitmapCallback, UploadView, Animation.AnimationListener,
    GoogleMap.InfoWindowAdapter {

  /**
   * Set in createView by casting getActivity(); every read of Manpower data goes through its
   * getManpower().
   */
  private TeamDetailActivity activity;
  /**
   * Holds this fragment so that anonymous classes and the setup code can pass it as listener,
   * info-window adapter or callback; it is null until createView has run, so initViews must come
   * after createView.
   */
  private LiveMapFragment host;

  private ImageView satelliteIcon;
  private ImageView locationIcon;
  private ImageView refreshIcon;
  private ImageView tripEndIcon;
  private ImageView addMarkerIcon;

  private RelativeLayout satelliteLayout;
  private RelativeLayout locationLayout;
  private RelativeLayout additionalMarkerLayout;

  private LinearLayout topBarLayout;
  private LinearLayout emptyLayout;
  private CardView currentLocCard;

  private FontTextView addressText;

  private GoogleMap googleMap;

  /**
   * Built by showVehicleMarker and reused by onBitmapReady, which adds the marker only after the
   * thumbnail download finishes.
   */
  private MarkerOptions markerOptions;

  /**
   * Stays null until an icon has been built; animateMarker, the camera listener and updateContent
   * all check it before use.
   */
  private Marker vehicleMarker;

  /**
   * Snapshot of the last Manpower handled; updateContent compares its coordinates with the
   * activity's current ones to detect movement, then replaces it.
   */
  private Manpower manpower;

  /**
   * Latest known vehicle position, the target of zoomToDevice and always included by
   * zoomToAllMarkers.
   */
  private LatLng deviceLatLng;

  /**
   * Set true by tapping the current-location card and false by tapping the map; in onMapReady it
   * decides whether zoom controls are enabled.
   */
  private boolean cameraFollow = false;

  /**
   * Collects each previous vehicle position when updateContent detects a move.
   */
  private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

  /**
   * Maps each extra marker to the key/value rows that createInfoView renders as its info window.
   */
  private Map<Marker, List<KeyValue>> markerInfo = new HashMap<>();

  /**
   * Extra (non-vehicle) markers, filled as they are added and iterated by addMarkers and
   * zoomToAllMarkers.
   */
  private List<Marker> markers = new ArrayList<>();

  /**
   * Picasso keeps Target objects only through weak references, so this list keeps each anonymous
   * target reachable until its load callback has run.
   */
  private List<Target> targets = new ArrayList<>();

  /**
   * Set when a thumbnail download starts, so that updateContent does not build a second vehicle
   * marker while vehicleMarker is still null.
   */
  private boolean thumbRequested = false;

  /**
   * Running movement animation; it is cancelled before a new one starts, so that two animators
   * never move the marker at once.
   */
  private ValueAnimator markerAnimator;

  /**
   * Needs googleMap to be set, so it is only called from onMapReady. Markers whose GeoData has an
   * icon URL are added later, in Picasso callbacks, so their order in the list follows load
   * completion, not input order.
   */
  private void addMarkers() {
    if (!markers.isEmpty()) {
      for (Marker marker : markers) {
        // Takes the earlier extra markers off the map before the current set is added.
        marker.remove();
      }
    }
    // Drops the info rows of the old markers, so removed markers no longer map to info windows.
    markerInfo.clear();
    if (activity.getManpower() != null
        && activity.getManpower().getMarkers() != null
        && !activity.getManpower().getMarkers().isEmpty()) {
      for (GeoData geoData : activity.getManpower().getMarkers()) {
        if (geoData.getIcon() != null) {

          RequestCreator requestCreator =
              Picasso.with(activity).load(geoData.getIcon());

          requestCreator.placeholder(activity.getResources().getDrawable(R.drawable.location_marker));
          Target target =
              new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                  // Success path: the downloaded image becomes the marker icon, placed at the
                  // GeoData coordinates.
                  Marker marker =
                      googleMap.addMarker(
                          new MarkerOptions()
                              .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                              .position(new LatLng(geoData.getLat(), geoData.getLng())));

                  markerInfo.put(marker, geoData.getAddInfo());
                  markers.add(marker);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                  // On a failed load the point still appears, with the bundled current_loc
                  // drawable, so a bad icon URL does not drop the location.
                  Marker marker =
                      googleMap.addMarker(
                          new MarkerOptions()
                              .position(new LatLng(geoData.getLat(), geoData.getLng()))
                              .icon(
                                  BitmapDescriptorFactory.fromResource(
                                      R.drawable.current_loc)));

                  markerInfo.put(marker, geoData.getAddInfo());
                  markers.add(marker);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
              };
          // Kept before into() so the target is not lost while the load is in flight.
          targets.add(target);
          requestCreator.into(target);
        } else {
          // Without an icon URL the marker is added right away with the default drawable.
          Marker marker =
              googleMap.addMarker(
                  new MarkerOptions()
                      .position(new LatLng(geoData.getLat(), geoData.getLng()))
                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_loc)));

          markerInfo.put(marker, geoData.getAddInfo());
          markers.add(marker);
        }
      }
    }
  }

  /**
   * Requests the map only while googleMap is null, so a repeated call does not register a second
   * ready callback.
   */
  private void initMap() {
    if (googleMap == null) {
      ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
          .getMapAsync(
              new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                  googleMap = map;
                  // Traffic is only switched on here when the flag is set; nothing in this method
                  // turns it off.
                  if (activity.getManpower() != null && activity.getManpower().isTraffic()) {
                    googleMap.setTrafficEnabled(true);
                  }

                  // Bottom padding depends on the current-location card's height, which
                  // adjustMapPadding reads after a delay.
                  adjustMapPadding();

                  if (activity.getManpower() != null
                      && activity.getManpower().getMarkers() != null
                      && !activity.getManpower().getMarkers().isEmpty()) {
                    additionalMarkerLayout.setVisibility(View.VISIBLE);
                    addMarkerIcon.setColorFilter(Color.BLACK);
                    // Like every themed button here, the background uses the header bg colour when
                    // isBg is set and the slider colour otherwise.
                    if (app.getConfig().getUi().isBg()) {
                      additionalMarkerLayout.setBackground(
                          AppUtils.createBackground(
                              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                              25, 4, -1));
                    } else {
                      additionalMarkerLayout.setBackground(
                          AppUtils.createBackground(
                              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                              25, 4, -1));
                    }
                    // Extra markers are created here rather than in updateContent because
                    // googleMap has only just become available.
                    addMarkers();
                  } else {
                    additionalMarkerLayout.setVisibility(View.GONE);
                  }

                  // getInfoWindow returns a full custom window; when it returns null, the map asks
                  // getInfoContents, which also returns null, so the default window is shown.
                  googleMap.setInfoWindowAdapter(host);

                  if (!cameraFollow) {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                  }
                  if (googleMap == null) {
                    ToastHelper.getInstance(activity).showWithDuration("Unable Map", Toast.LENGTH_SHORT);
                  } else {
                    showVehicleMarker();

                    // Hides the "go to vehicle" button while the vehicle marker lies inside the
                    // visible region and shows it once the vehicle is off screen.
                    googleMap.setOnCameraChangeListener(
                        new GoogleMap.OnCameraChangeListener() {
                          @Override
                          public void onCameraChange(CameraPosition cameraPosition) {
                            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                            if (vehicleMarker != null && googleMap != null) {
                              if (bounds.contains(vehicleMarker.getPosition())) {
                                locationLayout.setVisibility(View.GONE);
                              } else {
                                locationLayout.setVisibility(View.VISIBLE);
                              }
                            }
                          }
                        });
                    googleMap.setOnMapClickListener(
                        new GoogleMap.OnMapClickListener() {
                          @Override
                          public void onMapClick(LatLng latLng) {
                            // Any tap on the map ends follow mode.
                            cameraFollow = false;
                          }
                        });
                  }
                }
              });
    }
  }

  /**
   * Shows the empty message when the fragment is not ready or there are no coordinates; otherwise
   * it centres the camera on the vehicle and adds its marker, or starts the thumbnail download
   * that adds it later.
   */
  private void showVehicleMarker() {
    if (isReady() && activity.getManpower() != null && activity.getManpower().getGeoData() != null) {
      emptyLayout.setVisibility(View.GONE);
      // This snapshot is also the baseline that updateContent later compares against to detect
      // movement.
      manpower = activity.getManpower();
      LatLng latLng =
          new LatLng(
              activity.getManpower().getGeoData().getLat(),
              activity.getManpower().getGeoData().getLng());
      deviceLatLng = latLng;
      // Zoom level 15 is the same fixed level that zoomToDevice uses.
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
      googleMap.animateCamera(cameraUpdate);

      markerOptions = new MarkerOptions();
      markerOptions.position(latLng);
      // The centre anchor puts the middle of the icon on the coordinate, and flat makes the marker
      // lie on the map surface so it rotates with the map.
      markerOptions.anchor(0.5f, 0.5f);
      markerOptions.flat(true);
      // Thumbnail path: no marker is added here; onBitmapReady adds it with the same
      // markerOptions.
      if (manpower.getThumb() != null) {
        thumbRequested = true;
        new BitmapDownloadTask(host).execute(manpower.getThumb());
      } else {
        IconGenerator iconGenerator = new IconGenerator(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_marker);
        FontTextView tvVehNumber = (FontTextView) view.findViewById(R.id.tv_veh_number);
        // The title tag is filled with the member's colour, and white or black text is picked by
        // AppUtils.isColorDark for contrast; the person icon is tinted the same colour.
        if (manpower.getColor() != null) {
          tvVehNumber.setBackground(
              AppUtils.createBackground(Color.parseColor(manpower.getColor()), 8, 0,
                  Color.parseColor(manpower.getColor())));
          if (AppUtils.isColorDark(Color.parseColor(manpower.getColor()))) {
            tvVehNumber.setTextColor(getResources().getColor(R.color.white));
          } else {
            tvVehNumber.setTextColor(getResources().getColor(R.color.black));
          }
          iv.setColorFilter(Color.parseColor(manpower.getColor()));
        }
        if (manpower.getTitle() != null) {
          tvVehNumber.setText(manpower.getTitle());
        }
        // Default person drawable, scaled to emp_icon_size in both dimensions.
        Bitmap bitmap =
            BitmapFactory.decodeResource(getResources(), R.drawable.ic_manager);
        bitmap =
            Bitmap.createScaledBitmap(
                bitmap,
                getResources().getDimensionPixelSize(R.dimen.emp_icon_size),
                getResources().getDimensionPixelSize(R.dimen.emp_icon_size),
                true);
        iv.setImageBitmap(bitmap);
        // IconGenerator renders the inflated layout into a bitmap; clearing its background removes
        // the default speech-bubble frame so only the layout is drawn.
        iconGenerator.setContentView(view);
        iconGenerator.setBackground(null);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        // The locate button shows the same image as the marker.
        locationIcon.setImageBitmap(bitmap);
        vehicleMarker = googleMap.addMarker(markerOptions);
      }
    } else {
      emptyLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The delay of 2000 ms gives the card time to be laid out, since getMeasuredHeight is 0 before
   * measurement. With a card measured at 180 px, the bottom padding becomes 50 + 180 = 230 px,
   * keeping markers and map controls above the card.
   */
  private void adjustMapPadding() {
    new Handler()
            .postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        if (googleMap != null && currentLocCard != null) {
                          googleMap.setPadding(5, 5, 5, 50 + currentLocCard.getMeasuredHeight());
                        }
                      }
                    },
                    2000);
  }

  /**
   * Fits the camera around the vehicle and every extra marker, with a margin of 10% of the screen
   * width (108 px on a 1080 px wide screen); it does nothing until a vehicle position is known.
   */
  private void zoomToAllMarkers() {
    if (deviceLatLng != null && googleMap != null) {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      if (markers != null) {
        for (Marker marker : markers) {
          builder.include(marker.getPosition());
        }
      }
      builder.include(deviceLatLng);
      int padding = ((getResources().getDisplayMetrics().widthPixels * 10) / 100);
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
      googleMap.moveCamera(cu);
    }
  }

  /**
   * Can run many times; each call re-renders the top bar and address area, moves the vehicle
   * marker if the coordinates changed, and decides whether the location card is shown.
   */
  private void updateContent() {
    if (activity.getManpower() != null) {
      renderTopBar(activity.getManpower());
      if (activity.getManpower().isRl()) {
        refreshIcon.setVisibility(View.VISIBLE);
        // Tapping refresh runs the same path as a progress event: spinner plus reverse-geocode
        // request.
        refreshIcon.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                onProgress(0);
              }
            });
      } else {
        refreshIcon.setVisibility(View.GONE);
      }
      if (activity.getManpower().getMarkers() != null
          && !activity.getManpower().getMarkers().isEmpty()) {
        // This only shows the toolbar button; the markers themselves are added in onMapReady.
        additionalMarkerLayout.setVisibility(View.VISIBLE);
        addMarkerIcon.setColorFilter(Color.BLACK);
        if (app.getConfig().getUi().isBg()) {
          additionalMarkerLayout.setBackground(
              AppUtils.createBackground(
                  Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                  25, 4, -1));
        } else {
          additionalMarkerLayout.setBackground(
              AppUtils.createBackground(
                  Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                  25, 4, -1));
        }
      } else {
        additionalMarkerLayout.setVisibility(View.GONE);
      }
      if (activity.getManpower().getGeoData() != null) {
        // A place title takes priority over a plain address, and each gets its own icon.
        if (AppUtils.isNotEmpty(activity.getManpower().getGeoData().getPlaceTitle())) {
          addressText.setText(activity.getManpower().getGeoData().getPlaceTitle());
          tripEndIcon.setImageResource(R.drawable.places);
        } else if (AppUtils.isNotEmpty(activity.getManpower().getGeoData().getAddress())) {
          // When the isRl flag is false, the address from the data is shown directly. When it is
          // true, the address comes from reverse geocoding, and a lookup is only started while the
          // text is still empty, so an earlier result is kept.
          if (!activity.getManpower().isRl()) {
            addressText.setText(activity.getManpower().getGeoData().getAddress());
            adjustMapPadding();
          } else {
            if (addressText.getText() == null || addressText.getText().toString().equals("")) {
              onProgress(0);
            }
          }
          tripEndIcon.setImageResource(R.drawable.address_marker);
        }
      }
      if (manpower != null) {
        // The coordinates are compared with equals, so any change in latitude or longitude counts
        // as movement.
        if (manpower.getGeoData() != null && activity.getManpower().getGeoData() != null
            && (!manpower.getGeoData().getLng().equals(activity.getManpower().getGeoData().getLng())
            || !manpower.getGeoData().getLat().equals(activity.getManpower().getGeoData().getLat()))) {
          // The provider string only labels these Location objects; they are used just to carry
          // coordinates.
          Location previous = new Location("google");
          previous.setLatitude(manpower.getGeoData().getLat());
          previous.setLongitude(manpower.getGeoData().getLng());
          Location current = new Location("google");
          current.setLatitude(activity.getManpower().getGeoData().getLat());
          current.setLongitude(activity.getManpower().getGeoData().getLng());

          // The locate button now jumps to the new position even while the marker is still
          // animating towards it.
          deviceLatLng = toLatLng(current);

          boundsBuilder.include(new LatLng(manpower.getGeoData().getLat(), manpower.getGeoData().getLng()));

          // Has no effect until vehicleMarker exists.
          animateMarker(previous, current);
        }
        if (vehicleMarker != null && googleMap != null) {
          LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

          if (bounds.contains(vehicleMarker.getPosition())) {
            locationLayout.setVisibility(View.GONE);
          } else {
            locationLayout.setVisibility(View.VISIBLE);
          }
        } else if (googleMap != null && vehicleMarker == null && !thumbRequested) {
          showVehicleMarker();
        }
        // Stored after the comparison, so the next call measures movement from this update.
        manpower = activity.getManpower();
      } else {
        // First data seen: there is nothing to compare, so only the snapshot is stored.
        manpower = activity.getManpower();
      }
    }
    // By operator precedence this reads null manpower OR (no geo data AND no top bar), so the card
    // stays visible as long as either coordinates or top-bar rows exist.
    if (activity.getManpower() == null
        || activity.getManpower().getGeoData() == null
        && (activity.getManpower().getTopBar() == null
        || activity.getManpower().getTopBar().isEmpty())) {
      currentLocCard.setVisibility(View.GONE);
    } else {
      currentLocCard.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void initViews() {
    satelliteIcon = (ImageView) findView(R.id.iv_satellite);
    satelliteLayout = (RelativeLayout) findView(R.id.rl_satellite);
    satelliteLayout.setOnClickListener(host);
    additionalMarkerLayout = (RelativeLayout) findView(R.id.rl_additional_marker);
    additionalMarkerLayout.setOnClickListener(host);
    locationLayout = (RelativeLayout) findView(R.id.rl_location);
    locationLayout.setOnClickListener(host);
    locationIcon = (ImageView) findView(R.id.iv_loc);
    topBarLayout = (LinearLayout) findView(R.id.ll_top_bar);
    refreshIcon = (ImageView) findView(R.id.iv_refresh_address);
    refreshIcon.setColorFilter(getResources().getColor(R.color.black));
    currentLocCard = (CardView) findView(R.id.cv_current_loc);
    currentLocCard.setOnClickListener(host);
    addressText = (FontTextView) findView(R.id.tv_device_address);
    tripEndIcon = (ImageView) findView(R.id.iv_trip_end_marker);
    addMarkerIcon = (ImageView) findView(R.id.iv_add_marker);
    emptyLayout = (LinearLayout) findView(R.id.ll_empty_message);
    // Theme colour choice: header bg colour when isBg is set, slider colour otherwise; it applies
    // to the trip-end icon and all three map buttons.
    if (app.getConfig().getUi().isBg()) {
      tripEndIcon.setColorFilter(
          Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
      locationLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
              25, 4, -1));
      satelliteLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
              25, 4, -1));
      additionalMarkerLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
              25, 4, -1));
    } else {
      tripEndIcon.setColorFilter(
          Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
      locationLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
              25, 4, -1));
      satelliteLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
              25, 4, -1));
      additionalMarkerLayout.setBackground(
          AppUtils.createBackground(
              Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
              25, 4, -1));
    }
    initMap();
    loadData();
  }

  @Override
  protected void loadData() {
    updateContent();
  }

  @Override
  public View getInfoWindow(Marker marker) {
    return createInfoView(marker);
  }

  @Override
  public View getInfoContents(Marker marker) {
    return null;
  }

  /**
   * Jumps, without animation, to the vehicle at zoom 15; it does nothing while no position is
   * known.
   */
  public void zoomToDevice() {
    if (deviceLatLng != null) {
      CameraUpdate c = CameraUpdateFactory.newLatLngZoom(deviceLatLng, 15f);
      googleMap.moveCamera(c);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cv_current_loc:
        cameraFollow = true;
        break;

      case R.id.rl_satellite:
        if (googleMap != null) {
          // Leaving satellite restores the plain background and black icon. Any other type
          // switches to satellite, with a darker-gray fourth argument and a white icon to mark the
          // active state.
          if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            satelliteIcon.setColorFilter(Color.BLACK);
            if (app.getConfig().getUi().isBg()) {
              satelliteLayout.setBackground(
                  AppUtils.createBackground(
                      Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                      25, 4, -1));
            } else {
              satelliteLayout.setBackground(
                  AppUtils.createBackground(
                      Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                      25, 4, -1));
            }
          } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            if (app.getConfig().getUi().isBg()) {
              satelliteLayout.setBackground(
                  AppUtils.createBackground(
                      Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                      25, 4, getResources().getColor(R.color.caldroid_darker_gray)));
            } else {
              satelliteLayout.setBackground(
                  AppUtils.createBackground(
                      Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                      25, 4, getResources().getColor(R.color.caldroid_darker_gray)));
            }
            satelliteIcon.setColorFilter(Color.WHITE);
          }
        }
        break;

      case R.id.rl_additional_marker:
        zoomToAllMarkers();
        break;

      case R.id.rl_location:
        zoomToDevice();
        break;
    }
  }

  @Override
  public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_live, container, false);
    activity = (TeamDetailActivity) getActivity();
    host = this;
  }

  /**
   * Clears the bar first, so repeated calls replace the rows instead of appending to them. Each
   * inner list becomes one horizontal row.
   */
  private void renderTopBar(Manpower manpower) {
    topBarLayout.removeAllViews();
    if (manpower != null && manpower.getTopBar() != null && !manpower.getTopBar().isEmpty()) {
      topBarLayout.setVisibility(View.VISIBLE);
      findView(R.id.v_seprator).setVisibility(View.VISIBLE);
      View view = null;
      for (List<TopBarMenu> topBarMenus : manpower.getTopBar()) {
        view = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
        LinearLayout llHorizontal = view.findViewById(R.id.ll_reff_horizontal);
        View itemTopBarView = null;
        LinearLayout.LayoutParams params = null;
        for (final TopBarMenu topBarMenu : topBarMenus) {
          itemTopBarView =
              LayoutInflater.from(activity).inflate(R.layout.item_top_bar, null);
          ImageView icon = itemTopBarView.findViewById(R.id.iv_src);
          FontTextView title = itemTopBarView.findViewById(R.id.tv_title);

          Picasso.with(activity).load(topBarMenu.getThumb()).into(icon);
          if (topBarMenu.getColor() != null) {
            icon.setColorFilter(Color.parseColor(topBarMenu.getColor()));
          }
          title.setText(topBarMenu.getText());
          title.setTextSize(TypedValue.COMPLEX_UNIT_SP, topBarMenu.getSize());
          // MATCH_PARENT in both directions with weight 1, so the items of a row share its width
          // equally.
          params = new LinearLayout.LayoutParams(-1, -1, 1);
          itemTopBarView.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Tapping an item shows its help text in a popup anchored to the item's icon.
                  CommonUtils.showPopup(icon, topBarMenu.getHelp(), activity, app, 0);
                }
              });

          llHorizontal.addView(itemTopBarView, params);
        }

        topBarLayout.addView(view);
      }
    } else {
      // The separator is hidden together with the bar, so no stray divider remains.
      topBarLayout.setVisibility(View.GONE);
      findView(R.id.v_seprator).setVisibility(View.GONE);
    }
  }

  @Override
  public void onBitmapReady(Bitmap bitmap) {
    if (isReady()) {
      IconGenerator iconGenerator =
          new IconGenerator(activity);
      View view = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
      ImageView iv = (ImageView) view.findViewById(R.id.iv_marker);
      FontTextView tvVehNumber = (FontTextView) view.findViewById(R.id.tv_veh_number);
      if (manpower.getColor() != null) {
        tvVehNumber.setBackground(
            AppUtils.createBackground(Color.parseColor(manpower.getColor()), 8, 0,
                Color.parseColor(manpower.getColor())));
        if (AppUtils.isColorDark(Color.parseColor(manpower.getColor()))) {
          tvVehNumber.setTextColor(getResources().getColor(R.color.white));
        } else {
          tvVehNumber.setTextColor(getResources().getColor(R.color.black));
        }
      }
      if (manpower.getTitle() != null) {
        tvVehNumber.setText(manpower.getTitle());
      }
      if (bitmap != null) {
        bitmap =
            Bitmap.createScaledBitmap(
                bitmap,
                getResources().getDimensionPixelSize(R.dimen.emp_icon_size),
                getResources().getDimensionPixelSize(R.dimen.emp_icon_size),
                true);
        bitmap = AppUtils.prepareBitmap(bitmap);
        iv.setImageBitmap(bitmap);
        iconGenerator.setContentView(view);
        iconGenerator.setBackground(null);
        // Reuses the position, anchor and flat settings stored in markerOptions by
        // showVehicleMarker.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        locationIcon.setImageBitmap(bitmap);
        vehicleMarker = googleMap.addMarker(markerOptions);
      }
    }
  }

  @Override
  public void onResponse(GenericResponse response, RequestInfo info, int reqCode) {
    refreshIcon.clearAnimation();
    if (AppUtils.handleResponse(this, info, response, activity, reqCode)) {
      // Request code 0 is the reverse-geocode call made in onProgress. The padding is recomputed
      // because a new address can change the card's height.
      if (reqCode == 0) {
        Reverse reverse = (Reverse) response;

        if (reverse != null) {
          addressText.setText(reverse.getAddress());
          adjustMapPadding();
        }
      }
    }
  }

  @Override
  public void onProgress(int reqCode) {
    if (reqCode == 0) {
      RotateAnimation rotateAnimation =
          new RotateAnimation(
              0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      rotateAnimation.setDuration(400);
      rotateAnimation.setRepeatCount(Animation.INFINITE);
      rotateAnimation.setInterpolator(activity, android.R.anim.linear_interpolator);
      rotateAnimation.setAnimationListener(this);

      refreshIcon.startAnimation(rotateAnimation);

      ApiCaller.getInstance()
          .reverseGeocode(
              host,
              app.getEmployee(),
              activity.getManpower().getGeoData().getLat(),
              activity.getManpower().getGeoData().getLng(),
              0);
    }
  }

  /**
   * AnimationListener callbacks are required by the interface; the spinner needs no reaction to
   * them.
   */
  @Override
  public void onAnimationStart(Animation animation) {}

  @Override
  public void onAnimationEnd(Animation animation) {}

  @Override
  public void onAnimationRepeat(Animation animation) {}

  /**
   * Builds a vertical list with each key in bold black, centred, and its value in gray below it.
   * Markers without info rows, such as the vehicle marker, get null, which leaves them to the
   * default window.
   */
  private View createInfoView(Marker marker) {
    if (markerInfo != null && !markerInfo.isEmpty()) {
      List<KeyValue> keyValue = markerInfo.get(marker);
      if (keyValue != null && !keyValue.isEmpty()) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView txt = null;
        for (KeyValue keyValue2 : keyValue) {
          txt = new TextView(activity);
          txt.setTextColor(Color.BLACK);
          txt.setGravity(Gravity.CENTER);
          txt.setTypeface(null, Typeface.BOLD);
          txt.setText(keyValue2.getKey());
          TextView valueText = new TextView(activity);
          valueText.setTextColor(Color.GRAY);
          valueText.setText(keyValue2.getValue());
          layout.addView(txt);
          layout.addView(valueText);
        }
        return layout;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Estimates the heading in degrees, clockwise from north, by treating latitude and longitude as
   * flat axes and picking a quadrant. From (0,0) to (1,1) it gives atan(1) = 45; from (1,0) to
   * (0,1), 90 - 45 + 90 = 135; from (1,1) to (0,0), 45 + 180 = 225; from (0,1) to (1,0), 90 - 45 +
   * 270 = 315.
   */
  private float computeBearing(LatLng latLng, LatLng latLng1) {
    float angle = 0.0f;
    double latitudeDifference = Math.abs(latLng1.latitude - latLng.latitude);
    double longitudeDifference = Math.abs(latLng1.longitude - latLng.longitude);
    if (latLng.latitude < latLng1.latitude && latLng.longitude < latLng1.longitude) {
      angle = (float) Math.toDegrees(Math.atan((longitudeDifference / latitudeDifference)));
    } else if (latLng.latitude >= latLng1.latitude && latLng.longitude < latLng1.longitude) {

      angle = (float) ((90 - Math.toDegrees(Math.atan(longitudeDifference / latitudeDifference))) + 90);
    } else if (latLng.latitude >= latLng1.latitude && latLng.longitude >= latLng1.longitude) {
      angle = (float) (Math.toDegrees(Math.atan(longitudeDifference / latitudeDifference)) + 180);
    } else if (latLng.latitude < latLng1.latitude && latLng.longitude >= latLng1.longitude) {
      angle = (float) ((90 - Math.toDegrees(Math.atan(longitudeDifference / latitudeDifference))) + 270);
    } else {
      return -1;
    }
    return angle;
  }

  /**
   * Moves the marker smoothly towards current over the duration set by the live config value; it
   * does nothing while no vehicle marker exists.
   */
  public void animateMarker(final Location previous, final Location current) {
    if (vehicleMarker != null) {

      final LatLngInterpolator interpolator = new LatLngInterpolator.LinearLatLngInterpolator();
      if (markerAnimator != null) {
        markerAnimator.cancel();
      }
      ValueAnimator valueAnimator = new ValueAnimator();
      markerAnimator = valueAnimator;
      // The start is the marker's present position, not previous, so an update that cancels a
      // running animation continues from wherever the marker stopped, without a jump.
      final LatLng startPosition = vehicleMarker.getPosition();

      float bearing = computeBearing(toLatLng(previous), toLatLng(current));

      valueAnimator.addUpdateListener(
          new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              try {
                if (vehicleMarker == null) {
                  return;
                }
                // Goes from 0 to 1 over the animation, as set by setFloatValues below.
                float v = animation.getAnimatedFraction();
                LatLng newPosition =
                    interpolator.interpolate(v, startPosition, toLatLng(current));
                vehicleMarker.setPosition(newPosition);
                // Closes any open info window, which would otherwise stay at the old position
                // while the marker moves.
                vehicleMarker.hideInfoWindow();
              } catch (Exception e) {
              }
            }
          });

      valueAnimator.setFloatValues(0, 1);
      // ValueAnimator durations are in milliseconds.
      valueAnimator.setDuration(app.getConfig().getLive());
      valueAnimator.start();
    }
  }

  /**
   * Strategy for computing a point at a given fraction between two positions; animateMarker uses
   * the linear version.
   */
  public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng from, LatLng to);

    class LinearLatLngInterpolator implements LatLngInterpolator {
      @Override
      public LatLng interpolate(float fraction, LatLng from, LatLng to) {
        // Latitude is interpolated directly. For longitude, going from 170 to -170 gives a delta
        // of -340, which becomes +20, so at fraction 0.75 the result is 185, which LatLng
        // normalises to -175.
        double lat = (to.latitude - from.latitude) * fraction + from.latitude;
        double lngDelta = to.longitude - from.longitude;
        // Take the shorter way across the antimeridian.
        if (Math.abs(lngDelta) > 180) {
          lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + from.longitude;
        return new LatLng(lat, lng);
      }
    }
  }

  /**
   * Copies only latitude and longitude; other Location fields are dropped.
   */
  public static LatLng toLatLng(Location location) {
    return new LatLng(location.getLatitude(), location.getLongitude());
  }

  /**
   * UploadView callbacks that this screen does not react to.
   */
  @Override
  public void onStarted() {}
  @Override
  public void onFinished() {}
}
