/*
 * Builds the read-only table cell for one form field and the tappable delete cell for a row, both
 * appended to a caller-supplied LinearLayout. renderDetailCell dispatches on the field's type
 * string and adds exactly one child per call: a text cell, a single image cell, or a horizontal
 * strip of thumbnails, falling back to the field title when there is nothing to show. While
 * rendering it writes back onto the FormDetails it was given, resolving local file paths into Uris
 * and wrapping raw values into MulImageData objects, so a later render reuses that result.
 * createRowTextView builds a link-styled cell whose tap opens a confirmation dialog wired to an
 * ImageDetachCallback. Both methods depend on the shared activity field for inflation, resources
 * and FileProvider Uris.
 */
package com.melromex.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.callbacks.FormDetailsCallback;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.KeyValuesCallback;
import com.melromex.callbacks.StringListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmCommentDialog;
import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;
import com.melromex.model.MulImageData;
import com.melromex.model.PictureData;
import com.melromex.trackwick.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements five callback interfaces so one instance can be passed wherever any of them is
 * expected; the delete-row listener below hands this instance to ImageDetachCallback.
 */
public class FormFieldRenderer implements StringListCallback, ImagePickCallback,
	ImageListCallback, KeyValuesCallback, FormDetailsCallback {

	private boolean editable;
	private HashMap<String, String> validationErrors = new HashMap<String, String>();
	/**
	 * Shared parser used to read entity values as a KeyValue and list-type values as JSON arrays
	 * of strings.
	 */
	private Gson gson = new Gson();

	/**
	 * Must be set before any render call, because every branch inflates views, reads drawables or
	 * builds FileProvider Uris through it.
	 */
	FragmentActivity activity;


	// Renders the read-only table cell of one form field.
	private void renderDetailCell(FormDetails formDetails, LinearLayout subLayout,
			GradientDrawable border) {
		// Type matching is exact and case-sensitive here, while the DOC branch ignores case. A
		// type that matches no branch adds nothing to subLayout, and a null type throws a
		// NullPointerException at this first comparison.
		if (formDetails.getType().equals("text") ||
				formDetails.getType().equals("bar_code") ||
				formDetails.getType().equals("mobile") ||
				formDetails.getType().equals("number") ||
				formDetails.getType().equals("email") ||
				formDetails.getType().equals("list") ||
				formDetails.getType().equals("rating") ||
				formDetails.getType().equals("textarea") ||
				formDetails.getType().equals("boolean_type") ||
				formDetails.getType().equals("day")) {
			// Plain-value types show the stored string as is. A null value shows the field title
			// instead, so the row still gets a cell.
			if (formDetails.getValue() != null) {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getValue());
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("date_time") || formDetails.getType().equals("date") || formDetails.getType().equals("time")) {
			if (formDetails.getValue() != null) {
				TextView tv = createCell(subLayout, border);
				// The value must be epoch milliseconds written as a decimal string. For example,
				// "0" becomes new Date(0) and is formatted with the pattern getDateFormat picks
				// for date_time, date or time. A non-numeric value throws NumberFormatException
				// out of this method.
				tv.setText(getDateFormat(formDetails.getType()).format(new Date(Long.parseLong(formDetails.getValue()))));
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("date_range")) {
			if (formDetails.getRange() != null) {
				TextView tv = createCell(subLayout, border);
				// Start and end are joined with a spaced dash, so a range from 5 to 9 displays as
				// "5 - 9".
				tv.setText(formDetails.getRange().getStart() + " - " + formDetails.getRange().getEnd());
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("multiple_selection")) {
			// An empty selection list is treated the same as a null one and shows the title.
			if (formDetails.getValues() != null && !formDetails.getValues().isEmpty()) {
				TextView tv = createCell(subLayout, border);
				// Selected values are comma-joined, so ["A", "B"] displays as "A, B".
				tv.setText(TextUtils.join(", ", formDetails.getValues()));
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("entity")) {
			if (formDetails.getValue() != null) {
				// The value holds a KeyValue serialized as JSON, and only its value part is shown.
				// Malformed JSON makes Gson throw out of this method, while a null parse result
				// falls back to the title.
				KeyValue keyValue = gson.fromJson(formDetails.getValue(), KeyValue.class);
				if (keyValue != null) {
					TextView tv = createCell(subLayout, border);
					tv.setText(keyValue.getValue());
				} else {
					TextView tv = createCell(subLayout, border);
					tv.setText(formDetails.getTitle());
				}
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("picture") ||
				formDetails.getType().equals("signature") ||
				formDetails.getType().equals("sound") ||
				formDetails.getType().equals("geo")) {
			// A stored local path is turned into a content Uri only when no Uri is cached yet, so
			// repeated renders reuse the first result. If the file does not exist, the Uri stays
			// null and the cell depends on the value alone.
			if (formDetails.getType().equals("picture") || formDetails.getType().equals("signature")) {
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getUri() == null && formDetails.getMulImageData().getPath() != null) {
						File file = new File(formDetails.getMulImageData().getPath());
						if (file.exists()) {
							Uri newUri = FileProvider.getUriForFile(activity,
									"com.melromex.trackwick.provider",
									file);
							formDetails.getMulImageData().setUri(newUri);
						}
					}
				}
			} else if (formDetails.getType().equals("sound")) {
				// Sound uses a plain file Uri from Uri.fromFile instead of the FileProvider Uri
				// used for pictures.
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getPath() != null && formDetails.getMulImageData().getUri() == null) {
						File file = new File(formDetails.getMulImageData().getPath());
						if (file.exists()) {
							Uri newUri = Uri.fromFile(file);
							formDetails.getMulImageData().setUri(newUri);
						}
					}
				}
			}
			// An image-style cell is drawn when there is a stored value or a resolved Uri.
			// Otherwise the title is shown. Geo fields have no path resolution above, so they
			// depend on the value or an Uri already set.
			if (formDetails.getValue() != null || (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() != null)) {
				View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
				LinearLayout llContainer = view.findViewById(R.id.ll_container);
				RelativeLayout rlImage = view.findViewById(R.id.rl_image);
				llContainer.setGravity(Gravity.CENTER);
				// The cell is fixed at 300 pixels wide and fills the parent's height. The same
				// params are passed to addView at the end of the branch.
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setBackground(border);

				ImageView imgView = view.findViewById(R.id.image_view);

				if (formDetails.getType().equals("sound")) {
					// Sound cells always show a fixed soundtrack icon; the audio itself is never
					// loaded here.
					imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_soundtrack));
					// When only a value exists, it is wrapped once in a MulImageData tagged
					// "AUDIO" and stored on the field. Later renders then skip this step because
					// getMulImageData is no longer null.
					if (formDetails.getValue() != null && formDetails.getMulImageData() == null) {
						formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getValue(), true, "AUDIO", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					}
				} else if (formDetails.getType().equals("geo")) {

					// The geo value is handed to Picasso as the image location, and the location
					// marker drawable is passed to the request. The color filter then depends only
					// on whether getdUri is set: black when it is, light gray when it is not.
					RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getValue());
					requestCreator.b();
					requestCreator.a();
					requestCreator.a(activity.getResources().getDrawable(R.drawable.location_marker));
					requestCreator.into(imgView);
					if (formDetails.getdUri() != null) {
						imgView.setColorFilter(Color.BLACK);
					} else {
						imgView.setColorFilter(Color.LTGRAY);
					}
				} else {
					// For picture and signature, an existing MulImageData is preferred, with its
					// local Uri taking priority over its remote url. If neither is set, the image
					// view is left empty.
					rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
					if (formDetails.getMulImageData() != null) {
						if (formDetails.getMulImageData().getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUri());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (formDetails.getMulImageData().getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUrl());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						}
					} else {
						// With no MulImageData but a value, the value is wrapped in a new "IMAGE"
						// entry and cached on the field before being loaded. The next render
						// therefore takes the branch above.
						if (formDetails.getValue() != null) {
							formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getValue(),
									false, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getValue());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						}
					}
				}
				subLayout.addView(view, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("picture_with_geo")) {
			// Uses the same lazy path-to-content-Uri resolution as the picture branch, and it runs
			// only when no Uri is cached yet.
			if (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() == null && formDetails.getMulImageData().getPath() != null) {
				File file = new File(formDetails.getMulImageData().getPath());
				if (file.exists()) {
					Uri newUri = FileProvider.getUriForFile(activity,
							"com.melromex.trackwick.provider",
							file);
					formDetails.getMulImageData().setUri(newUri);
				}
			}
			// Shown when either geo pictures exist or a local Uri was resolved. Otherwise the
			// title is shown.
			if ((formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) || (formDetails.getMulImageData() != null && formDetails.getMulImageData().getUri() != null)) {
				View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
				LinearLayout llContainer = view.findViewById(R.id.ll_container);
				RelativeLayout rlImage = view.findViewById(R.id.rl_image);
				llContainer.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setBackground(border);

				ImageView imgView = view.findViewById(R.id.image_view);
				rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));

				// An existing MulImageData wins over picturesGeo, and again a Uri wins over a url.
				if (formDetails.getMulImageData() != null) {
					if (formDetails.getMulImageData().getUri() != null) {
						RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUri());
						requestCreator.b();
						requestCreator.a();
						requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
						requestCreator.into(imgView);
					} else if (formDetails.getMulImageData().getUrl() != null) {
						RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getMulImageData().getUrl());
						requestCreator.b();
						requestCreator.a();
						requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
						requestCreator.into(imgView);
					}
				} else if (formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) {
					// Only the first geo picture is shown and cached. For example, three
					// PictureData entries still produce one thumbnail from entry 0.
					formDetails.setMulImageData(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, formDetails.getPicturesGeo().get(0).getUrl(),
							false, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					RequestCreator requestCreator = Picasso.with(activity).load(formDetails.getPicturesGeo().get(0).getUrl());
					requestCreator.b();
					requestCreator.a();
					requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
					requestCreator.into(imgView);
				}
				subLayout.addView(view, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("pictures")) {
			// A non-empty mulImageDataList is preferred. Otherwise the value is read as a JSON
			// array of URL strings, so ["u1","u2"] yields two MulImageData entries.
			if (formDetails.getValue() != null || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					// Copies references, not objects, so setUri on an item below also updates the
					// field's original list entries.
					images.addAll(formDetails.getMulImageDataList());
				} else {
					if (formDetails.getValue() != null) {
						List<String> items = gson.fromJson(formDetails.getValue(), new TypeToken<List<String>>() {
						}.getType());
						if (items != null) {
							for (String url : items) {
								images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, url, true, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							}
						}
					}
				}
				// The rebuilt list is written back, so a value-only field gets its parsed list
				// cached for the next render.
				formDetails.setMulImageDataList(images);

				// The whole strip is one 300-pixel-wide cell no matter how many thumbnails it
				// holds.
				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);
				// A value of "[]" gives an empty list, so an empty bordered strip is added rather
				// than the title.
				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						// Each thumbnail prefers a cached Uri, then a url, then a local path. The
						// path is resolved to a content Uri once and cached on the item. A missing
						// file leaves the thumbnail blank, but its view is still added.
						if (images.get(i).getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUrl());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getPath() != null) {
							File file = new File(images.get(i).getPath());
							if (file.exists()) {
								Uri newUri = FileProvider.getUriForFile(activity,
										"com.melromex.trackwick.provider",
										file);
								images.get(i).setUri(newUri);

								RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
								requestCreator.b();
								requestCreator.a();
								requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
								requestCreator.into(imgView);
							}

						}
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equalsIgnoreCase("DOC")) {
			if (formDetails.getValue() != null || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					// Existing entries are kept only if they have a path to a file that exists.
					// Entries with only a url are dropped, and because the filtered list replaces
					// the field's list below, the drop persists.
					for (MulImageData image : formDetails.getMulImageDataList()) {
						if (image.getPath() != null) {
							File file = new File(image.getPath());
							if (file.exists()) {
								Uri newUri = FileProvider.getUriForFile(activity,
										"com.melromex.trackwick.provider",
										file);
								image.setUri(newUri);
								images.add(image);
							}
						}
					}
				} else {
					if (formDetails.getValue() != null) {
						List<String> items = gson.fromJson(formDetails.getValue(), new TypeToken<List<String>>() {
						}.getType());
						if (items != null) {
							for (String url : items) {
								// Each URL from the value becomes an entry tagged "PDF".
								images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, url, true, "PDF", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
							}
						}
					}
				}

				formDetails.setMulImageDataList(images);

				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);

				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						// Documents are never loaded. Every entry shows the same fixed document
						// icon, one per entry.
						imgView.setImageResource(R.drawable.icon_doc_add);
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		} else if (formDetails.getType().equals("pictures_with_geo")) {
			// Works like the pictures branch, except the fallback source is picturesGeo instead of
			// a JSON value.
			if ((formDetails.getPicturesGeo() != null && !formDetails.getPicturesGeo().isEmpty()) || (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty())) {
				List<MulImageData> images = new ArrayList<>();
				if (formDetails.getMulImageDataList() != null && !formDetails.getMulImageDataList().isEmpty()) {
					images.addAll(formDetails.getMulImageDataList());
				} else {
					// Builds one "IMAGE" entry per PictureData, using its url.
					for (PictureData pictureData : formDetails.getPicturesGeo()) {
						images.add(new MulImageData(formDetails.getId(), formDetails.getType(), null, null, pictureData.getUrl(), true, "IMAGE", 1, formDetails.getImgWidth(), formDetails.getImgHeight()));
					}
				}
				formDetails.setMulImageDataList(images);

				LinearLayout llContainer = new LinearLayout(activity);
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
				llContainer.setLayoutParams(layoutParamsLL);
				llContainer.setGravity(Gravity.CENTER);
				llContainer.setBackground(border);
				if (!images.isEmpty()) {
					for (int i = 0; i < images.size(); i++) {
						View view = LayoutInflater.from(activity).inflate(R.layout.form_table_image_item, null);
						ImageView imgView = view.findViewById(R.id.image_view);

						LinearLayout llContainerImg = view.findViewById(R.id.ll_container);
						RelativeLayout rlImage = view.findViewById(R.id.rl_image);
						rlImage.setBackground(activity.getResources().getDrawable(R.drawable.create_task_outer_box));
						llContainerImg.setOrientation(LinearLayout.HORIZONTAL);
						llContainerImg.setGravity(Gravity.CENTER);
						if (images.get(i).getUri() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getUrl() != null) {
							RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUrl());
							requestCreator.b();
							requestCreator.a();
							requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
							requestCreator.into(imgView);
						} else if (images.get(i).getPath() != null) {
							File file = new File(images.get(i).getPath());
							if (file.exists()) {
								Uri newUri = FileProvider.getUriForFile(activity,
										"com.melromex.trackwick.provider",
										file);
								images.get(i).setUri(newUri);

								RequestCreator requestCreator = Picasso.with(activity).load(images.get(i).getUri());
								requestCreator.b();
								requestCreator.a();
								requestCreator.a(activity.getResources().getDrawable(R.drawable.ic_image_file));
								requestCreator.into(imgView);
							}

						}
						llContainer.addView(view);
					}
				}
				subLayout.addView(llContainer, layoutParamsLL);
			} else {
				TextView tv = createCell(subLayout, border);
				tv.setText(formDetails.getTitle());
			}
		}
	}

	/**
	 * Builds a link-styled, fixed-width cell, appends it to subLayout and returns it. formType,
	 * finalSubLayout, map, formDetails and imgView are not used for drawing; they are only
	 * captured for the delete confirmation.
	 */
	private TextView createRowTextView(LinearLayout subLayout, GradientDrawable border, String formType,
			LinearLayout finalSubLayout, LinkedHashMap<String, List<FormDetails>> map, final FormDetails formDetails, ImageView imgView) {
		// The view is inflated without a parent, so the LayoutParams built below are the ones that
		// apply when it is added.
		TextView actv = (TextView) ((LayoutInflater) activity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.report_item, null);
		// Blue text with an underline flag added to the existing paint flags, which makes the cell
		// read as a link.
		actv.setTextColor(Color.parseColor("#0645ad"));
		actv.setBackgroundDrawable(border);
		actv.setPadding(12, 20, 12, 20);
		actv.setGravity(Gravity.CENTER);
		// Equal minimum and maximum widths pin the cell at 300 pixels, matching the image cells.
		// Longer text wraps to two lines and is then ellipsized at the end.
		actv.setMinWidth(300);
		actv.setMaxWidth(300);
		actv.setMaxLines(2);
		actv.setPaintFlags(actv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		actv.setEllipsize(TextUtils.TruncateAt.END);
		// setElegantTextHeight only exists from Lollipop on, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actv.setElegantTextHeight(true);
		}

		// Width is wrap-content, but the fixed text width keeps it at 300 pixels. The height
		// matches the parent row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);


		// Tapping the cell asks for confirmation before the row is deleted.
		actv.setOnClickListener(v -> {
			// A new callback is made on every tap. It captures this renderer, the row map, form
			// type, field, layout and image view, so the dialog's result can act on exactly this
			// row.
			ImageDetachCallback dc = new ImageDetachCallback(FormFieldRenderer.this, map, formType, formDetails, finalSubLayout, imgView);
			DialogFragment confirmDialog = ConfirmCommentDialog.newInstance(dc,
					AppUtils.translate(activity, activity.getResources().getString(R.string.delete_this_row)),
					AppUtils.translate(activity, activity.getResources().getString(R.string.confirm_delete_row)), null);
			// The dialog's fragment tag is the translated delete string, so the tag differs by
			// language.
			confirmDialog.show(activity.getSupportFragmentManager(), AppUtils.translate(activity, activity.getResources().getString(R.string.delete)));
		});
		// The cell is attached before being returned, so the caller receives a view that is
		// already in the layout.
		subLayout.addView(actv, layoutParams);
		return actv;
	}
}
