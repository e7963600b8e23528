/*
 * Plays back an employee's recorded positions for a chosen date range on a Google map, with a seek
 * bar and play/pause buttons. loadData asks ApiCaller for the track through onProgress(0), and
 * onResponse turns the returned points into start and end markers, icon markers, coloured
 * polylines, camera bounds and the seek bar range. Each seek bar change reaches onProgressChanged,
 * which either places the moving marker directly for a jump or calls startPlayback to animate one
 * step; while playing, the end of each step raises the progress again, so the steps chain through
 * the track. The date filter dialog calls back into applyFullFilter or applyKeyword, which store
 * the new range and reload. The fields currentIndex, playing, positions, locations, employeeMarker
 * and lastLocation are shared by all of these paths.
 */
package com.melromex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.melromex.callbacks.BitmapCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.fragment.feed.LiveMapFragment.LatLngInterpolator;
import com.melromex.helper.BitmapDownloadTask;
import com.melromex.helper.DateFilterDialog;
import com.melromex.model.DrawPlayBack;
import com.melromex.model.HistoryBottomBar;
import com.melromex.model.KeyValue;
import com.melromex.model.Loc;
import com.melromex.model.User;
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

/**
 * Acts as the map's info window adapter, the seek bar listener, the callback for the date filter
 * dialog and the API result listener, and the receiver of the downloaded employee thumbnail.
 */
public class PlaybackFragment extends BaseFragment implements UploadView,
		SeekBar.OnSeekBarChangeListener, GoogleMap.InfoWindowAdapter, DateRangeFilterView, BitmapCallback {
	
	/**
	 * Reference to this instance, set in createView and passed to the date dialog, the thumbnail
	 * download task and response validation.
	 */
	private PlaybackFragment fragment;
	
	private GoogleMap googleMap;
	private View mapView;
	private SeekBar seekBar;
	private ImageView playButton;
	private ImageView pauseButton;
	private ProgressBar progressBar;
	private View currentLocContainer;
	private ImageView currentLocImage;
	private ImageView satelliteImage;
	private View satelliteLocContainer;
	private ValueAnimator animator = null;

	/**
	 * Options for the moving employee marker. It is null until the first progress change after a
	 * response builds it, and resetPlayback sets it back to null so that a late thumbnail in
	 * onBitmapReady adds no marker.
	 */
	private MarkerOptions markerOptions = null;
	/**
	 * Maps each icon marker of the current route to its point so getMarkerInfoView can find its
	 * details. It is cleared with the map on each new response.
	 */
	private Map<Marker, Loc> markerLocations = new HashMap<>();
	/**
	 * Downloaded icon bitmaps keyed by marker type, so later points of the same type reuse a
	 * loaded icon instead of loading it again.
	 */
	private Map<Integer, Bitmap> markerIcons = new HashMap<>();
	/**
	 * True only after a response with at least two points. The play button and resumeIfPlaying
	 * check it before touching positions.
	 */
	private boolean hasRoute;

	private LinearLayout bottomBar;

	private RelativeLayout dateFilterLayout;

	private LocationResponse locationResponse;

	private TextView speedText;

	private FontTextView noDataText;

	private LinearLayout emptyMessageLayout;

	/**
	 * Filter key such as TODAY, CUSTOM or ALL, or the key chosen in the dialog. It is passed back
	 * to the dialog and to the label suffix.
	 */
	private String dateFilter;

	/**
	 * Range sent with the position request. Null values are sent when the ALL filter is chosen.
	 */
	private Long startTimeMillis, endTimeMillis;

	private Calendar startDate, endDate;
	
	/**
	 * Only formats the default range label built in initDateFilter. The dialog supplies its own
	 * label strings in applyFullFilter.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm" , Locale.US);

	private FontTextView dateFilterText;

	private boolean stoppageEnabled;

	private String stoppageLimit;
	
	public static Fragment newInstance() {
		return new PlaybackFragment();
	}
	
	private Polyline routePolyline;
	/**
	 * Holds the built bounds of the current route, despite its name. It is only set once a route
	 * has loaded, and both camera fits use it.
	 */
	private LatLngBounds boundsBuilder;
	/**
	 * The point the marker last reached. It is reset to the first point when a route loads or when
	 * playback reaches the end.
	 */
	private Location lastLocation;
	private Marker employeeMarker = null;
	/**
	 * Built from the same response list as locations, in the same order, so an index into one
	 * matches the same point in the other.
	 */
	private List<LatLng> positions = null;
	private List<Loc> locations = null;
	/**
	 * Length of each animated step in milliseconds. Every step takes one second, however far apart
	 * the two points are.
	 */
	private static int animationDuration = 1000;
	
	/**
	 * Index of the point the marker is moving to or has reached. Seek bar progress and this index
	 * are kept in step.
	 */
	private int currentIndex;
	private boolean playing = false;
	private View divider;

	/**
	 * The default range is the day picked in the tracks header, from its midnight to its end, or
	 * to now when it is today. Milliseconds are not cleared by clearTime.
	 */
	void initDateFilter() {
		dateFilter = "TODAY";
		startDate = Calendar.getInstance();
		// The day picked in the activity's calendar, if any, replaces now as the base of the
		// range.
		if (activity.calendar != null) {
			startDate.setTimeInMillis(activity.calendar.getTimeInMillis());
		}
		clearTime(startDate);
		endDate = Calendar.getInstance();
		// For a past day the end becomes the start plus one day minus one second, which is
		// 23:59:59 of the same day. For today the end stays at the current time and the filter
		// stays TODAY.
		if (!DateUtils.isToday(startDate.getTimeInMillis())) {
			dateFilter = "CUSTOM";
			endDate = (Calendar) startDate.clone();
			endDate.add(Calendar.DAY_OF_MONTH, 1);
			endDate.add(Calendar.SECOND, -1);
		}
		startTimeMillis = startDate.getTimeInMillis();
		endTimeMillis = endDate.getTimeInMillis();
		dateFilterText.setText(dateFormat.format(startDate.getTime()) + " - " + dateFormat.format(endDate.getTime()) +
                AppUtils.getDateFilterSuffix(activity, dateFilter));
	}

	private void resetPlayback() {
		emptyMessageLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		if (routePolyline != null) {
			routePolyline.remove();
		}
		playing = false;
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		seekBar.setProgress(0);
		seekBar.setVisibility(View.INVISIBLE);
		speedText.setVisibility(View.GONE);
		mapView.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		markerOptions = null;
		if (employeeMarker != null) {
			employeeMarker.remove();
		}
	}

	@Override
	public void initViews() {
		startTimeMillis = null;
		endTimeMillis = null;
		dateFilter = "TODAY";
		// Both stoppage settings start from the configured limit. applyFullFilter later replaces
		// them with the dialog's choice, and each request sends them.
		stoppageEnabled = Integer.toString(app.getConfig().getEmployeeResponse().getStoppageLimit()) != null;
		stoppageLimit = Integer.toString(app.getConfig().getEmployeeResponse().getStoppageLimit());
		dateFilterText = rootView.findViewById(R.id.tv_date_filter);
		currentLocContainer = findView(R.id.iv_current_loc_container);
		currentLocImage = findView(R.id.iv_current_loc);
		bottomBar = rootView.findViewById(R.id.ll_bottom_bar);
		satelliteImage = findView(R.id.iv_satellite);

		// Runs after dateFilterText is found, because initDateFilter writes the range label into
		// it.
		initDateFilter();

		dateFilterLayout = rootView.findViewById(R.id.rl_date_filter);
		emptyMessageLayout = rootView.findViewById(R.id.ll_empty_message);
		satelliteLocContainer = findClickableView(R.id.iv_satelite_loc_container);
		RelativeLayout battery_graph = findView(R.id.rl_battery_graph);
		noDataText = rootView.findViewById(R.id.tv_no_data_found);
		progressBar = rootView.findViewById(R.id.devices_progressbar);
		playButton = rootView.findViewById(R.id.play);
		pauseButton = rootView.findViewById(R.id.pause);
		seekBar = rootView.findViewById(R.id.seek_bar);

		speedText = rootView.findViewById(R.id.tv_speed);
		divider = findView(R.id.view_divider);
		seekBar.setVisibility(View.INVISIBLE);

		// Controls are tinted with the header background colour when the header uses a background,
		// and with the slider colour otherwise. Each configured string must be one
		// Color.parseColor can read.
		if (app != null && app.getConfig() != null) {
			if (app.getConfig().getUi().isBg()) {
				playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                        PorterDuff.Mode.SRC_IN);
                speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
                divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
			} else {
				playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                        PorterDuff.Mode.SRC_IN);
                speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
                divider.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
			}
		}

		pauseButton.setVisibility(View.GONE);
		mapView = rootView.findViewById(R.id.map);
		mapView.setVisibility(View.INVISIBLE);
		if (!playing) {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignored until a route has loaded, so positions is never read while it is still
				// null.
				if (hasRoute) {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
					if (employeeMarker != null) {
						employeeMarker.setVisible(true);
					}
					playing = true;
                    // At the last point the track restarts from index 0. Otherwise the index is
                    // raised before setProgress, so onProgressChanged sees a step of zero and
                    // animates straight to that point. For example, paused at 4, the index becomes
                    // 5 and the marker animates to point 5.
                    if (currentIndex == positions.size() -1) {
                        currentIndex = 0;
                        seekBar.setProgress(currentIndex);
                    } else {
                        seekBar.setProgress(++currentIndex);
                    }
				}
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only clears the flag. A step already running still finishes, but its end
				// listener no longer advances the index.
				playing = false;
				pauseButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
			}
		});

		dateFilterText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateFilterDialog();
			}
		});

		View resetFilterButton = findView(R.id.iv_reset_filter);
		resetFilterButton.setVisibility(View.GONE);

		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {				
				PlaybackFragment.this.googleMap = googleMap;
				PlaybackFragment.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					
					@Override
					public void onInfoWindowClick(Marker marker) {
						if (marker.getTitle() != null && !marker.getTitle().equals("Trip Started")) {
							if (marker.getTitle().equals("Trip Finished")) {

							}
						}
					}
				});
				
				// The 110 px top padding moves the map controls down and also shifts the area that
				// camera moves fit into.
				googleMap.setPadding(0, 110, 0, 0);
				googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition position) {
						// Shows the locator button only while the moving marker is outside the
						// visible map area. The button's click fits the camera back to the route.
						if (employeeMarker != null && PlaybackFragment.this.googleMap != null) {
							if (PlaybackFragment.this.googleMap.getProjection().getVisibleRegion().latLngBounds.contains(employeeMarker.getPosition())) {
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
			public void onClick(View v) {				
				// Switches between the satellite and normal map types, and marks the button as
				// selected in satellite mode. This needs the map to be ready, since googleMap is
				// null until onMapReady runs.
				if (googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					satelliteImage.setColorFilter(Color.WHITE);
					satelliteLocContainer.setBackgroundResource(R.drawable.bg_locator_selected);
				} else {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					satelliteImage.setColorFilter(Color.BLACK);
					satelliteLocContainer.setBackgroundResource(R.drawable.bg_locator);
				}
			}
		});
		
		battery_graph.setVisibility(View.GONE);
	}

	@Override
	protected void loadData() {

		currentLocContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomToRoute();
			}
		});

		// Starts the position request for the current range, whose result arrives in onResponse
		// with id 0.
		onProgress(0);

		if (app.getConfig().getUi().isBg()) {
			playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()),
                    PorterDuff.Mode.SRC_IN);
            speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
		} else {
			playButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            pauseButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()),
                    PorterDuff.Mode.SRC_IN);
            speedText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
		}
	}

	/**
	 * Animates the marker from its current position to positions[currentIndex] over
	 * animationDuration. Nothing happens while employeeMarker is null, and that includes the time
	 * before the thumbnail icon arrives.
	 */
	public synchronized void startPlayback() {
        try {
            if (employeeMarker != null) {
                final LatLng start = employeeMarker.getPosition();
                final LatLngInterpolator interpolator = new LatLngInterpolator.LinearLatLngInterpolator();

                final Location target = new Location("google");
                target.setLatitude(positions.get(currentIndex).latitude);
                target.setLongitude(positions.get(currentIndex).longitude);

                // The label joins whichever of speed, date and extra text are non-empty, each
                // followed by a space except the last. For example, speed "40" and date "08:30"
                // give "40 08:30 ".
                String title = "";

                if (AppUtils.isNotEmpty(locations.get(currentIndex).getSpeed())) {
                    title = locations.get(currentIndex).getSpeed() + " ";
                }

                if (AppUtils.isNotEmpty(locations.get(currentIndex).getDate())) {
                    title = title + locations.get(currentIndex).getDate() + " ";
                }

                if (AppUtils.isNotEmpty(locations.get(currentIndex).getAppend())) {
                    title = title + locations.get(currentIndex).getAppend();
                }

                speedText.setText(title);

                // A new animator is built for each step. onProgressChanged drops the listeners of
                // the previous one before this runs.
                animator = new ValueAnimator();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            // Frames after the fragment is detached are skipped, and an exception
                            // in a frame is caught so the frame is simply skipped.
                            if (isReady()) {
                                if (employeeMarker == null) {
                                    return;
                                }
                                float v = animation.getAnimatedFraction();
                                bearing(toLatLng(lastLocation), toLatLng(target));

                                // start is captured when the step begins, so each frame blends
                                // from that fixed point toward the target by the animated fraction
                                // from 0 to 1.
                                LatLng newPosition = interpolator.interpolate(v, start, toLatLng(target));
                                employeeMarker.setPosition(newPosition);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isReady()) {
                            // Before the last point, the step end raises the progress while
                            // playing, and that starts the next step through onProgressChanged. At
                            // the last point playback stops and progress is set to
                            // positions.size(), the seek bar maximum, which onProgressChanged
                            // ignores.
                            if (currentIndex < positions.size() - 1) {
                                lastLocation = target;
                                if (playing) {
                                    currentIndex ++;
                                    seekBar.setProgress(currentIndex);
                                }
                            } else {
                                playing = false;
                                playButton.setVisibility(View.VISIBLE);
                                pauseButton.setVisibility(View.GONE);
                                employeeMarker.hideInfoWindow();
                                lastLocation = new Location("google");
                                lastLocation.setLatitude(positions.get(0).latitude);
                                lastLocation.setLongitude(positions.get(0).longitude);
                                seekBar.setProgress(currentIndex + 1);
                            }
                        }
                    }

                });
                animator.setFloatValues(0, 1);
                animator.setDuration(animationDuration);
                animator.start();
            }
        } catch (Exception ignored) {

        }
	}

	public void resumeIfPlaying() {
		// Reloads only while a route is playing. The new response sets playing back to false and
		// rebuilds the route.
		if (hasRoute && playing) {
			loadData();
		}
	}

	public void zoomToRoute() {
		// Padding is ten percent of the screen width, so a 1080 px wide screen gives 108 px.
		// boundsBuilder and googleMap must both be set, which happens only after a route has
		// loaded.
		int p = (getResources().getDisplayMetrics().widthPixels * 10) / 100;
		CameraUpdate cu =
				CameraUpdateFactory.newLatLngBounds(boundsBuilder, p);
		googleMap.moveCamera(cu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRetry(int id) {
		activity.retry();
	}

	@Override
	public void createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		fragment = this;
		rootView = inflater.inflate(R.layout.fragment_history, container, false);
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return getMarkerInfoView(marker);
	}

	@Override
	public Calendar getStartDate() {
		// Null after the ALL filter or a keyword has been applied.
		return startDate;
	}

	@Override
	public Calendar getEndDate() {
		return endDate;
	}

	@Override
	public boolean isReady() {
		// Used by the animation callbacks to stop updating views once the fragment is no longer
		// attached.
		return isAdded();
	}

	public static LatLng toLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Each inner list becomes one horizontal row, and each item in a row gets equal weight and so
	 * an equal share of the width. With no rows the bar and its divider are hidden.
	 */
	private void showBottomBar(List<List<HistoryBottomBar>> items) {
		bottomBar.removeAllViews();
        if (items != null && !items.isEmpty()) {
            bottomBar.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
            for (List<HistoryBottomBar> historyBottomBars : items) {
                View ll_reff_horizontal = LayoutInflater.from(activity).inflate(R.layout.ll_reff_horizontal, null);
                LinearLayout reff_horizontal_ll = ll_reff_horizontal.findViewById(R.id.ll_reff_horizontal);
                for (final HistoryBottomBar item : historyBottomBars) {
                    View ll_item_text_summary = LayoutInflater.from(activity).inflate(R.layout.item_text_summary, null);
                    TextView tv_value = ll_item_text_summary.findViewById(R.id.tv_value);
                    TextView tv_key = ll_item_text_summary.findViewById(R.id.tv_key);
                    final ImageView iv_type = ll_item_text_summary.findViewById(R.id.iv_type);

					RequestCreator requestCreator = Picasso.with(activity)
							.load(item.getIcon());
					requestCreator.placeholder(getResources().getDrawable(R.drawable.image_place_holder));
					requestCreator.into(iv_type);
					
                    tv_key.setText(item.getTitle());
                    tv_value.setText(item.getValue());

                    ll_item_text_summary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping an item shows its hint in a popup anchored to the item's
                            // icon.
                            CommonUtils.showPopup(iv_type, item.getHint(), activity, app, 1);
                        }
                    });

                    reff_horizontal_ll.addView(ll_item_text_summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                }
                bottomBar.addView(ll_reff_horizontal);
            }
        } else {
			bottomBar.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
        }
	}

	@Override
	public void onResponse(GenericResponse response,
                           RequestInfo requestInfo, int id) {
		// The spinner is hidden even when the response is ignored by the check below.
		this.progressBar.setVisibility(View.GONE);

		// Only responses to request id 0, the one sent by onProgress, are handled, and only while
		// the fragment is attached.
		if (id != 0 || !isAdded() || getActivity() == null) {
			return;
		}

		if (AppUtils.isValidResponse(fragment, this, requestInfo, response, activity, 0)) {
            // Without a ready map the route cannot be drawn, so the filter dialog is opened again
            // instead.
            if (this.googleMap == null) {
                showDateFilterDialog();
                return;
            }
            // Clearing the map removes every marker and polyline, so the old marker-to-point
            // entries are dropped right after.
            this.googleMap.clear();

            resetPlayback();

            markerLocations.clear();
			progressBar.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			locationResponse = (LocationResponse) response;

            bottomBar.removeAllViews();
            markerIcons.clear();
            if (locationResponse != null) {
                showBottomBar(locationResponse.getBottomBar());

				emptyMessageLayout.setVisibility(View.GONE);

				// One point or none is treated as no route. The seek bar listener is removed so
				// that progress changes cannot index the lists.
				if (locationResponse.getData() == null || locationResponse.getData().size() <= 1) {
					divider.setVisibility(View.GONE);
					emptyMessageLayout.setVisibility(View.VISIBLE);
					noDataText.setText(AppUtils.formatText(activity, getResources().getString(R.string.no_data_found_date_range)));
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.GONE);
					hasRoute = false;
					// Only the reference is dropped, since resetPlayback and the map clear have
					// already removed the marker itself.
					if (employeeMarker != null) {
						employeeMarker = null;
					}
                    seekBar.setOnSeekBarChangeListener(null);
					seekBar.setVisibility(View.GONE);
					speedText.setVisibility(View.GONE);
                    return;
                }

                divider.setVisibility(View.VISIBLE);

                playing = false;

                hasRoute = true;
                locations = locationResponse.getData();
                positions = new ArrayList<>();

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                LatLng startPosition = null;
                LatLng lastPosition = null;

                this.googleMap.clear();

				List<DrawPlayBack> drawPlayBacks = new ArrayList<>();
                
                // For each point this records its position, colour and segment id for the
                // polylines, extends the bounds, and adds its icon marker when it has one. The
                // first point also gets the start marker.
                for (final Loc loc : locationResponse.getData()) {
                    final LatLng position = new LatLng(loc.getLat(), loc.getLng());
                    lastPosition = position;

                    // Each point's colour must be a string Color.parseColor accepts.
                    drawPlayBacks.add(new DrawPlayBack(position, Color.parseColor(loc.getColor()), loc.getSid()));
               
                    if (startPosition == null) {
                        startPosition = position;
						GoogleMap map = this.googleMap;
						MarkerOptions options = new MarkerOptions();
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
						options.position(position);
						options.title("Trip Started");
						map.addMarker(options);
                    }

                    positions.add(position);
                    boundsBuilder.include(position);

                    if (loc.getMarker() != null && loc.getMarker().getIcon() != null) {

                        // A cached bitmap for the marker type is used right away. Otherwise the
                        // icon is loaded asynchronously, and the marker is added and the bitmap
                        // cached only when the load finishes.
                        if (markerIcons != null && markerIcons.size() > 0 && markerIcons.get(loc.getMarker().getType()) != null) {                        	
                            
                        	GoogleMap map = this.googleMap;
							MarkerOptions options = new MarkerOptions();
							options.icon(BitmapDescriptorFactory.fromBitmap(markerIcons.get(loc.getMarker().getType())));
							options.position(position);
                            Marker marker = map.addMarker(options);
                            markerLocations.put(marker, loc);
                        } else {
                        	                        	 
                        	Picasso.with(activity)
                	        .load(loc.getMarker().getIcon())
                	        .into(new Target() {
                	            @Override
                	            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {               
                	            	
                	            	GoogleMap map = PlaybackFragment.this.googleMap;
        							MarkerOptions options = new MarkerOptions();
        							options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        							options.position(position);
                                    Marker marker = map.addMarker(options);
                                    markerLocations.put(marker, loc);
                                    markerIcons.put(loc.getMarker().getType(), bitmap);
                	            }

            					@Override
            					public void onPrepareLoad(Drawable arg0) {
            						
            					}

            					@Override
            					public void onBitmapFailed(Drawable arg0) {
            						
            					}
                	        });
                        }
                    }
                }

                // lastPosition is the final point of the list. It is never null here because the
                // list has at least two points.
                GoogleMap map = this.googleMap;
				MarkerOptions options = new MarkerOptions();
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_marker));
				options.position(lastPosition);
				options.title("Trip Finished");
				map.addMarker(options);
                
                // Icon markers get the custom view from getMarkerInfoView, and the start and end
                // markers get the default window.
                this.googleMap.setInfoWindowAdapter(this);

				drawPolylines(drawPlayBacks, this.googleMap);

                this.boundsBuilder = boundsBuilder.build();

                int p = (getResources().getDisplayMetrics().widthPixels * 10) / 100;
                CameraUpdate cu =
                        CameraUpdateFactory.newLatLngBounds(this.boundsBuilder, p);
                this.googleMap.moveCamera(cu);

                // The first point becomes the marker's previous location before any step runs.
                lastLocation = new Location("google");
                lastLocation.setLatitude(positions.get(0).latitude);
                lastLocation.setLongitude(positions.get(0).longitude);

                // The maximum is the point count, not count minus one. Progress values 0 to count
                // minus one select points, and the value count marks the end of the track.
                seekBar.setMax(locationResponse.getData().size());
                seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(this);
                seekBar.setVisibility(View.VISIBLE);
                speedText.setVisibility(View.VISIBLE);
                // Each new route starts at index 0, whatever index an earlier response left. The
                // progress is already 0, so the listener is called directly to build the marker.
                currentIndex = 0;
                onProgressChanged(seekBar, currentIndex, false);
            }
		} else {
			showDateFilterDialog();
		}

	}
		
	/**
	 * Splits the points into runs of equal segment id and draws each run in the colour of its
	 * first point, 10 px wide. For example, ids A, A, B, B give one line through points 0 and 1
	 * and another through points 2 and 3. No line joins the last point of one run to the first
	 * point of the next, and fewer than two points draw nothing. routePolyline keeps only the last
	 * line drawn.
	 */
	private void drawPolylines(List<DrawPlayBack> points, GoogleMap googleMap) {
        if (points != null && points.size() > 0 && googleMap != null) {
            if (points.size() < 2) {
                return;
            }

            DrawPlayBack startPoint = points.get(0);
            int startColor = startPoint.color;
            String startSid = startPoint.sid;

            List<LatLng> tempPoints = new ArrayList<>();
            tempPoints.add(startPoint.position);
            for (int i = 1; i < points.size(); i++) {
                DrawPlayBack currentPoint = points.get(i);
                if (sidsDiffer(currentPoint.sid, startSid)) {
                    PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.addAll(tempPoints);
                    lineOptions.color(startColor);
                    lineOptions.width(10.0f);
                    routePolyline = googleMap.addPolyline(lineOptions);
                    startColor = currentPoint.color;
                    startSid = currentPoint.sid;
                    tempPoints.clear();
                    tempPoints.add(currentPoint.position);
                } else {
                    tempPoints.add(currentPoint.position);
                }

            }
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(tempPoints);
            lineOptions.color(startColor);
            lineOptions.width(10.0f);
            routePolyline = googleMap.addPolyline(lineOptions);
        }
    }

	/**
	 * Null-tolerant inequality: two nulls count as equal, and one null against a non-null counts
	 * as different.
	 */
	private boolean sidsDiffer(String sid1, String sid2) {
		if (sid1 == null && sid2 == null) {
			return false;
		}
		if ((sid1 != null && sid2 == null)
				|| (sid1 == null && sid2 != null)
				|| !sid1.equals(sid2)) {
			return true;
		}
		return false;
	}

    @Override
    public void onProgress(int progress) {
        // Only progress 0 sends a request, and the same value is used as the request id that
        // onResponse checks for.
        if (progress == 0) {
            progressBar.setVisibility(View.VISIBLE);
            ApiCaller.getInstance().getAssetPositions(this, app.getEmployee(), startTimeMillis, endTimeMillis, stoppageEnabled, stoppageLimit, progress);
        }
    }
	
	// Heading in degrees from startPoint to endPoint, or -1 if it cannot be determined.
	private float bearing(LatLng startPoint, LatLng endPoint) {
		double dx;
		double dy;
		float angle = -1;
		dx = Math.abs(startPoint.latitude - endPoint.latitude);

		dy = Math.abs(startPoint.longitude - endPoint.longitude);

		// Each branch picks a quadrant from the signs of the latitude and longitude changes. For
		// example, from (0,0) to (1,1) gives atan(1) = 45, and from (1,0) to (0,1) gives 90 - 45 +
		// 90 = 135. Equal points fall into the third branch with 0/0, so the result is NaN.
		if (startPoint.latitude < endPoint.latitude && startPoint.longitude < endPoint.longitude) {
			angle = (float) Math.toDegrees(Math.atan(dy / dx));
		} else if (startPoint.latitude >= endPoint.latitude && startPoint.longitude < endPoint.longitude) {
			angle = (float) ((90 - Math.toDegrees(Math.atan(dy / dx))) + 90);
		} else if (startPoint.latitude >= endPoint.latitude && startPoint.longitude >= endPoint.longitude) {
			angle = (float) (Math.toDegrees(Math.atan(dy / dx)) + 180);
		} else if (startPoint.latitude < endPoint.latitude && startPoint.longitude >= endPoint.longitude) {
			angle = (float) ((90 - Math.toDegrees(Math.atan(dy / dx))) + 270);
		}
		return angle;
	}
	
	/**
	 * Builds the custom info window for an icon marker of the current route. For any other marker
	 * it returns null.
	 */
	private View getMarkerInfoView(Marker marker) {
		View v = null;
		Loc loc = markerLocations.get(marker);
		
		if (loc != null && loc.getMarker() != null) {
			v = LayoutInflater.from(getActivity()).inflate(R.layout.playback_marker_details, null);
			
			FontTextView title = v.findViewById(com.facebook.stetho.R.id.title);	
			LinearLayout detailsLayout = v.findViewById(R.id.ll_details);

			if (AppUtils.isNotEmpty(loc.getMarker().getTitle())) {
				title.setText(loc.getMarker().getTitle());
			}
			title.setTypeface(null, Typeface.BOLD);

			// Type 2 markers list each of their labels as a line under the title. Other types hide
			// the details area.
			if (loc.getMarker().getType() == 2) {
				detailsLayout.setVisibility(View.VISIBLE);
				detailsLayout.removeAllViews();
				
				for (String labelText : loc.getMarker().getLabels()) {
					View markerTextView = LayoutInflater.from(getActivity()).inflate(R.layout.text_view, null);
					FontTextView labels = markerTextView.findViewById(R.id.tv_title);
					if (AppUtils.isNotEmpty(labelText)) {
						labels.setText(labelText);
					}
					detailsLayout.addView(markerTextView);
				}

			} else {
				detailsLayout.setVisibility(View.GONE);
			}
			
		}
		return v;
	}

	public void showDateFilterDialog() {
		// Opens the date filter with the current stoppage settings and filter key, and passes this
		// fragment as the receiver of the chosen filter.
		new DateFilterDialog(activity, fragment, stoppageEnabled, stoppageLimit, dateFilter, true);
	}


	@Override
	public void applyRange(Calendar startDate, Calendar endDate,
                           String startDateStr, String endDateStr, String startEndDate) {

	}

    @Override
    public void applyFullFilter(Calendar startDate, Calendar endDate,
								String startDateStr, String endDateStr, String startEndDate,
								String stoppage, boolean customFilter,
								boolean stoppageEnabled, String dateFilter, KeyValue keyValue) {
        this.stoppageEnabled = stoppageEnabled;
		this.dateFilter = dateFilter;
		this.stoppageLimit = stoppage;

		// ALL removes the range: the label is hidden and null times are sent with the next
		// request.
		if (dateFilter.equalsIgnoreCase("ALL")) {
			dateFilterLayout.setVisibility(View.GONE);
			this.startDate = null;
			this.endDate = null;
			startTimeMillis = null;
			endTimeMillis = null;
		} else {
			dateFilterLayout.setVisibility(View.VISIBLE);
			this.startDate = startDate;
			this.endDate = endDate;
			startTimeMillis = startDate.getTimeInMillis();
			endTimeMillis = endDate.getTimeInMillis();
			dateFilterText.setText(startDateStr + " - " + endDateStr + AppUtils.getDateFilterSuffix(activity, dateFilter));
		}
		// Sends a new request with the updated range through onProgress(0).
		loadData();
	}

	@Override
	public void applyKeyword(String selectedKey) {
		dateFilter = selectedKey;
		startDate = null;
		endDate = null;
		// The calendars are cleared and the range label is hidden before the reload.
		dateFilterLayout.setVisibility(View.GONE);
		loadData();
	}

	@Override
	public void applyRangeWithParams(Calendar startDate, Calendar endDate, String startEndDate,
                                     LinkedHashMap<String, Object> filters) {

	}

	@Override
	public void applyRangeWithKey(Calendar startDate, Calendar endDate, String startDateStr,
                                  String endDateStr, String startEndDate, KeyValue keyValue) {

	}

	@Override
	public void onStart2() {

	}

	@Override
	public void onStop2() {

	}

	private void clearTime(Calendar currentDate) {
		// Sets the time to the start of the day, so 15:42:10 becomes 00:00:00. The date is
		// unchanged.
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		// Receives the downloaded thumbnail and builds the marker icon from it: the image is
		// scaled to the icon size, cropped to a circle, and drawn with the employee's name.
		IconGenerator iconFactory = new IconGenerator(activity);
		View markerView = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
        final ImageView markerImage = markerView.findViewById(R.id.iv_marker);
        FontTextView vehicleNumberTextView = markerView.findViewById(R.id.tv_veh_number);
		User employee = app.getConfig().getEmployeeResponse();

		if (employee.getName() != null) {
			vehicleNumberTextView.setText(employee.getName());
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.emp_icon_size),
				getResources().getDimensionPixelSize(R.dimen.emp_icon_size), true);

		Bitmap circleResizedBitmap = AppUtils.getCircularBitmap(resizedBitmap);

		markerImage.setImageBitmap(circleResizedBitmap);

		iconFactory.setContentView(markerView);
		iconFactory.setBackground(null);
		// A new response may have reset the options while the download ran. In that case no marker
		// is added.
		if (markerOptions == null) {
			return;
		}
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));
		currentLocImage.setImageBitmap(circleResizedBitmap);
		// The marker starts hidden and becomes visible when the play button is pressed.
		employeeMarker = googleMap.addMarker(markerOptions);
		employeeMarker.setVisible(false);
	}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        LatLng latLng;

        // Progress equal to positions.size(), the value set when playback ends, is ignored.
        if (progress < positions.size()) {
            // The moving marker is created lazily on the first progress change. With a thumbnail,
            // the marker appears only when onBitmapReady runs, so employeeMarker stays null until
            // then and the jump branches below skip moving it.
            if (markerOptions == null) {
                markerOptions = new MarkerOptions();
                latLng = positions.get(0);
                markerOptions.position(latLng);
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.flat(true);
                User employee = app.getConfig().getEmployeeResponse();
                if (employee.getThumb() != null) {
                    // With a thumbnail, the icon and marker are built later in onBitmapReady.
                    // Without one, a default icon is built right here.
                    new BitmapDownloadTask(fragment).execute(app.getConfig().getEmployeeResponse().getThumb());
                } else {
                    IconGenerator iconFactory = new IconGenerator(activity);
                    View markerView = LayoutInflater.from(activity).inflate(R.layout.custom_marker, null);
                    ImageView markerImage = markerView.findViewById(R.id.iv_marker);
                    FontTextView vehicleNumberTextView = markerView.findViewById(R.id.tv_veh_number);
                    if (employee.getName() != null) {
                        vehicleNumberTextView.setText(employee.getName());
                    }
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_manager);
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.emp_icon_size);
                    Bitmap icon_200 = Bitmap.createScaledBitmap(bm, iconSize, iconSize, true);
                    markerImage.setImageBitmap(icon_200);
                    iconFactory.setContentView(markerView);
                    iconFactory.setBackground(null);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));
                    currentLocImage.setImageBitmap(icon_200);
                    employeeMarker = googleMap.addMarker(markerOptions);
                    employeeMarker.setVisible(false);
                }
            }

            // The label shows the point being moved to.
            if (progress >= 0) {
                String title = "";
                // startPlayback then replaces this text with a label that leaves out empty values
                // and adds the extra text.
                title = locations.get(progress).getSpeed() + " " + locations.get(progress).getDate();
                speedText.setText(title);
            }

            // The previous index decides whether this change is a single step or a jump.
            int lastProgress = currentIndex;
            currentIndex = progress;
            Location target;

            // Dropping the old animator's listeners stops it moving the marker and keeps its end
            // listener from advancing the index a second time, which would start a parallel chain
            // of steps.
            if (animator != null) {
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator = null;
            }

            // A forward jump of more than one point places the marker directly on the new point.
            // While playing, the index is then raised once more, and that re-enters here with no
            // gap and animates the next step. For example, going from 3 to 10 places the marker at
            // 10, then animates to 11.
            if (currentIndex > lastProgress && (currentIndex - lastProgress > 1)) {
                while (lastProgress < currentIndex) {
                    target = new Location("google");
                    target.setLatitude(positions.get(currentIndex).latitude);
                    target.setLongitude(positions.get(currentIndex).longitude);
                    if (employeeMarker != null) {
                        employeeMarker.setPosition(toLatLng(target));
                    }
                    lastLocation = target;
                    lastProgress++;
                }
                if (playing) {
                    currentIndex++;
                    seekBar.setProgress(currentIndex);
                }
            } else if (lastProgress > currentIndex && (lastProgress - currentIndex > 1)) {
                int index = currentIndex;
                while (index < lastProgress) {
                    target = new Location("google");
                    target.setLatitude(positions.get(currentIndex).latitude);
                    target.setLongitude(positions.get(currentIndex).longitude);
                    if (employeeMarker != null) {
                        employeeMarker.setPosition(toLatLng(target));
                    }
                    lastLocation = target;
                    index++;
                }
                if (playing) {
                    currentIndex--;
                    seekBar.setProgress(currentIndex);
                }
            } else {
                // A change of zero or one point is animated as a single step.
                startPlayback();
            }
        }
    }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
