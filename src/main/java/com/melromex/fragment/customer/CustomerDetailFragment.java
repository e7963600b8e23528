/*
 * Shows one customer or lead from the host activity as a read-only form. createView restores the
 * lead flag from saved state, inflates the layout and keeps the host activity. initViews uses
 * those references, so it must run after createView. It finds the views, tints them from the app's
 * UI config, and uses the employee settings to show or hide the picture, email and mobile
 * sections. It then calls bindCustomer, which fills the fields, loads the thumbnail, links the
 * address to map directions, disables editing and renders the tags.
 */
package com.melromex.fragment.customer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.CallBaseActivity;
import com.melromex.commons.AppUtils;
import com.melromex.dialog.ImageViewer;
import com.melromex.fragment.BaseFragment;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.MulImageData;
import com.melromex.response.CustomerGetResponse;
import com.melromex.trackwick.R;
import com.melromex.validation.EmailValidator;
import com.melromex.views.AutoValidationEditText;
import com.melromex.views.FontTextView;

public class CustomerDetailFragment extends BaseFragment {
    private AutoValidationEditText emailInput, nameInput, mobileInput;
    private ImageView profileImage;
    private MulImageData profileImageData;
    /**
     * Both allow flags start true and are turned off only by the employee image-source setting;
     * showPicture is derived from them in initViews.
     */
    private boolean allowCamera = true, allowGallery = true, showPicture = false;
    private FragmentActivity hostActivity;
    private CallBaseActivity customerHost;
    private FormFieldRenderer tagsView;
    private boolean isLeadMode;
    /**
     * Bundle key shared by onSaveInstanceState and createView, so the lead flag survives
     * recreation.
     */
    private static final String KEY_LEAD_MODE = "isLeadMode";
    private LinearLayout tagsLayout;
    private RelativeLayout cameraLayout;
    private LinearLayout addressLayout;
    private FontTextView addressHeading;
    private FontTextView addressText;
    private ImageView mapDirectionIcon;

    /**
     * The mode is passed in the constructor, not through arguments, and is kept across restore
     * through the saved instance state.
     */
    public CustomerDetailFragment(boolean isLeadMode) {
        this.isLeadMode = isLeadMode;
    }

    /**
     * Defaults to customer mode. A fragment rebuilt through this constructor gets its real mode
     * back from the saved bundle in createView.
     */
    public CustomerDetailFragment() {
        this(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in createView before the layout is inflated, so initViews picks the right
        // title.
        outState.putBoolean(KEY_LEAD_MODE, isLeadMode);
    }

    /**
     * A null URL does nothing; otherwise the image viewer gets the URL under the "data" extra.
     */
    private void openImage(String url) {
        if (url != null) {
            Intent intent = new Intent(hostActivity, ImageViewer.class);
            intent.putExtra("data", url);
            hostActivity.startActivity(intent);
        }
    }

    @Override
    public void initViews() {
        tagsLayout = (LinearLayout) findView(R.id.ll_tags);
        ImageView ivCameraBg = (ImageView) findView(R.id.iv_camera_bg);
        ImageView border = (ImageView) findView(R.id.iv_boarder);
        ImageView camera = (ImageView) findView(R.id.iv_camera);
        profileImage = (ImageView) findView(R.id.iv_profile_pic);
        cameraLayout = (RelativeLayout) findView(R.id.rl_camera);
        // This listener lasts only until bindCustomer, which runs at the end of initViews, hides
        // this layout and clears the listener.
        cameraLayout.setOnClickListener(this);

        nameInput = (AutoValidationEditText) findView(R.id.et_emp_cust_name);

        emailInput = (AutoValidationEditText) findView(R.id.et_email);
        emailInput.setCustomValidator(new EmailValidator());

        mobileInput = (AutoValidationEditText) findView(R.id.et_mobile);
        LinearLayout mobileLayout = (LinearLayout) findView(R.id.ll_mobile);
        LinearLayout emailLayout = (LinearLayout) findView(R.id.ll_email);
        RelativeLayout rlProfileImage = (RelativeLayout) findView(R.id.rl_profile_image);
        FontTextView title = (FontTextView) findView(R.id.tv_title_heading);
        // The title is the localized lead-name or company-name label with "*" appended.
        if (isLeadMode) {
            title.setText(AppUtils.getLocalizedString(hostActivity, hostActivity.getResources().getString(R.string.lead_name)) + "*");
        } else {
            title.setText(AppUtils.getLocalizedString(hostActivity, hostActivity.getResources().getString(R.string.company_name)) + "*");
        }
        mapDirectionIcon = (ImageView) findView(R.id.iv_map_dir);

        addressLayout = (LinearLayout) findView(R.id.ll_address);
        addressHeading = (FontTextView) findView(R.id.tv_address_heading);
        addressText = (FontTextView) findView(R.id.tv_address);


        // With the background flag on, the inputs, address box, border and map icon use the header
        // background color and the camera glyph uses the slider color; otherwise the two colors
        // swap roles. Color.parseColor throws IllegalArgumentException for a string it cannot
        // parse.
        if (app.getConfig().getUi().isBg()) {
            nameInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            mobileInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            border.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            ivCameraBg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            findView(R.id.rl_address).setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            mapDirectionIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        } else {
            nameInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            mobileInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            border.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            ivCameraBg.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            camera.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            emailInput.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            findView(R.id.rl_address).setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            mapDirectionIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        }
        // A non-empty image-source setting turns off each source it names, and a source it does
        // not name stays allowed.
        if (app.getConfig().getEmployeeResponse() != null && app.getConfig().getEmployeeResponse().getEmpCustImgSrc() != null && !app.getConfig().getEmployeeResponse().getEmpCustImgSrc().isEmpty()) {
            if (app.getConfig().getEmployeeResponse().getEmpCustImgSrc().contains("CAMERA")) {
                allowCamera = false;
            }
            if (app.getConfig().getEmployeeResponse().getEmpCustImgSrc().contains("GALLERY")) {
                allowGallery = false;
            }
        } else {
            allowCamera = true;
            allowGallery = true;
        }
        // Both branches set the same flag, so the picture shows when at least one source is off.
        // For example, "CAMERA" alone gives allowCamera false and allowGallery true, so the
        // picture is shown. An empty or missing setting keeps both flags true, so the picture is
        // hidden.
        if (!allowCamera && !allowGallery) {
            showPicture = true;
        } else if (!allowCamera || !allowGallery) {
            showPicture = true;
        }
        if (showPicture) {
            rlProfileImage.setVisibility(View.VISIBLE);
        } else {
            rlProfileImage.setVisibility(View.GONE);
        }
        // Only named fields are made visible. A non-empty setting that lacks "EMAIL" leaves that
        // row with the layout's own visibility, and only an empty or missing setting forces both
        // rows GONE.
        if (app.getConfig().getEmployeeResponse() != null && app.getConfig().getEmployeeResponse().getAddEmpCustField() != null && !app.getConfig().getEmployeeResponse().getAddEmpCustField().isEmpty()) {
            if (app.getConfig().getEmployeeResponse().getAddEmpCustField().contains("EMAIL")) {
                emailLayout.setVisibility(View.VISIBLE);
            }
            if (app.getConfig().getEmployeeResponse().getAddEmpCustField().contains("MOBILE")) {
                mobileLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mobileLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }

        // bindCustomer reads the customer without a null check, so the host must return a non-null
        // customer here.
        bindCustomer(customerHost.getCustomer());
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the constructor value when the bundle lacks the key.
        if (savedInstanceState != null) {
            isLeadMode = savedInstanceState.getBoolean(KEY_LEAD_MODE, isLeadMode);
        }
        rootView = inflater.inflate(R.layout.emp_customer_detail, container, false);
        // The host must be a CallBaseActivity, or this cast throws ClassCastException.
        customerHost = (CallBaseActivity) getActivity();
        hostActivity = getActivity();
    }

    /**
     * Binds in a fixed order: text fields, thumbnail, address, read-only state, then tags. Empty
     * values leave the matching field unchanged.
     */
    private void bindCustomer(CustomerGetResponse customer) {
        if (AppUtils.isNotEmpty(customer.getEmail()))
            emailInput.setText(customer.getEmail());
        if (AppUtils.isNotEmpty(customer.getName()))
            nameInput.setText(customer.getName());
        if (AppUtils.isNotEmpty(customer.getMobile()))
            mobileInput.setText(customer.getMobile());
        if (AppUtils.isNotEmpty(customer.getThumb())) {
            // Picasso scales and center-crops the thumbnail into the view, then applies the
            // rounding transform.
            RequestCreator request = Picasso.with(hostActivity).load(customer.getThumb());
            request.fit();
            request.centerCrop();
            request.transform(new RoundedBitmapTransformation(300, 1));
            request.into(profileImage);
            // The image data is created once and reused. It is marked as a successful remote URL
            // with no local URI or path.
            if (profileImageData == null) {
                profileImageData = new MulImageData();
            }
            profileImageData.setUrl(customer.getThumb());
            profileImageData.setUri(null);
            profileImageData.setPath(null);
            profileImageData.setSuccess(true);
            // Tapping the picture opens the same thumbnail URL in the full-screen viewer.
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImage(customer.getThumb());
                }
            });
        }
        // The address row appears only when both coordinates are non-null; the address text itself
        // may still be null.
        if (customer.getLat() != null && customer.getLng() != null) {
            addressLayout.setVisibility(View.VISIBLE);
            addressHeading.setText(addressHeading.getText());
            addressText.setText(customer.getAddress());
            addressText.setTextColor(hostActivity.getResources().getColor(R.color.black));
            addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri.Builder builder = new Uri.Builder();
                    // The destination query is "lat,lng". For example, lat 12.5 and lng 77.1 give
                    // "12.5,77.1", and appendQueryParameter percent-encodes the comma.
                    builder.scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", customer.getLat() + "," + customer.getLng());
                    String url = builder.build().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
        }
        // These steps run on every bind, whatever the config above allowed, so the screen is
        // always view-only and the camera entry stays hidden.
        emailInput.setEnabled(false);
        nameInput.setEnabled(false);
        mobileInput.setEnabled(false);
        cameraLayout.setVisibility(View.GONE);
        cameraLayout.setOnClickListener(null);
        // The renderer is rebuilt on each bind, and the container is emptied first so repeated
        // binds do not stack tag views.
        tagsView = new FormFieldRenderer(hostActivity);
        tagsLayout.removeAllViews();
        tagsLayout.addView(tagsView.buildViewWithoutKey(customer.getTagData(), false, null, null, null));
    }

    /**
     * Does nothing, because the data comes from the host activity's customer during initViews.
     */
    @Override
    protected void loadData() {
    }
}
