/*
 * Builds the navigation drawer menu: a profile header, an optional module picker, a footer with
 * the app version and privacy link, and an expandable list of channels taken from the app's
 * config. ChannelAdapter reads channels and their sub-channels straight from
 * app.getAppConfig().getEmployeeResponse() on every call, so reloadMenu only needs to refresh the
 * profile and notify the adapter. Clicks on group and child rows go through selectChannel to
 * applySelection, which updates the shared selection fields, expands or collapses groups, closes
 * the drawer and opens the channel on the activity. setupDrawer must be called for selections to
 * close the drawer, because drawerLayout stays null until then.
 */
package com.melromex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.commons.AppUtils;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.response.AppChannel;
import com.melromex.response.ChannelType;
import com.melromex.trackwick.R;
import com.melromex.views.AnimatedExpandableListView;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.List;

public class MenuFragment extends BaseFragment {

    /**
     * Custom list that animates group expansion; groups are top-level channels and children are
     * their sub-channels.
     */
    private AnimatedExpandableListView channelListView;
    /**
     * Group position whose row is highlighted while subChannelSelected is false; it is also passed
     * as the surrounding group when a child is picked.
     */
    public int selectedGroupIndex;
    /**
     * Group that holds the selected sub-channel; updateGroupExpansion expands it, or collapses it
     * and resets it to 0 when a top-level channel is chosen.
     */
    public int selectedParentIndex;
    /**
     * Position of the highlighted child inside its group; -1 until a child is picked, so no child
     * row matches it at first.
     */
    public int selectedChildIndex = -1;
    private ChannelAdapter channelAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerTargetView;
    private FontBoldTextView initialsText;
    private RelativeLayout outerCircleLayout;
    private RelativeLayout employeeIconLayout;
    private ImageView employeeIconImage;
    private TextView emailText;
    private TextView usernameText;
    private ImageView menuBackgroundImage;
    private FontTextView versionText;
    private View overlayView;
    /**
     * Last group toggled by a group click on a channel that has sub-channels.
     */
    private int expandedGroupIndex;
    private ImageView punchStateImage;
    private ImageView userOuterImage;
    private ImageView userOuterCircleImage;
    private FontTextView privacyText;
    private FontTextView moduleText;
    /**
     * Chooses which row kind is highlighted: false highlights the group at selectedGroupIndex,
     * true highlights the child at selectedChildIndex.
     */
    private boolean subChannelSelected = false;

    /**
     * Shows the installed version name and code in the footer; any failure, such as a missing
     * package info, is swallowed and leaves the text as the layout set it.
     */
    private void showAppVersion() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText("Powered by Sampleco V-" + pInfo.versionName + " (" + pInfo.versionCode + ") ");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.melromex.trackwick.R.layout.fragment_menu, container, false);
    }

    /**
     * The menu image URL doubles as the local cache key: a stored bitmap is shown at once,
     * otherwise the overlay gets the menu background colour and Picasso loads the URL, skipped
     * when it is null.
     */
    private void loadMenuBackground() {
        if (app.localStore.hasStoredValue(app.getAppConfig().getUi().getImages().getMenu())) {
            menuBackgroundImage.setImageBitmap(app.localStore.getBitmap(app.getAppConfig().getUi().getImages().getMenu()));
            Log.e("loading from cache", "cache");
        } else {
            AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors().getMenu().getBg(), overlayView);
            if (app.getAppConfig().getUi().getImages().getMenu() != null) {
                Picasso.with(getActivity()).load(app.getAppConfig().getUi().getImages().getMenu()).into(menuBackgroundImage);
            }
        }
    }

    /**
     * Binds every view, wires the list's click handling and adapter, then fills the profile; it
     * reads rootView, so createView must already have run.
     */
    @Override
    public void initViews() {
        /***
         * profile section
         **/
        initialsText = (FontBoldTextView) findView(com.melromex.trackwick.R.id.tv_user_first_ch);
        outerCircleLayout = (RelativeLayout) findView(com.melromex.trackwick.R.id.rl_emp_outer_circle);
        userOuterImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_user_outer);
        employeeIconImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_emp_icon);
        employeeIconLayout = (RelativeLayout) findView(com.melromex.trackwick.R.id.rl_emp_cir_icon);
        emailText = (TextView) findView(com.melromex.trackwick.R.id.tv_account_title_selected);

        /*** layout ***/
        overlayView = rootView.findViewById(com.melromex.trackwick.R.id.view_overlay_menu_bg);
        menuBackgroundImage = (ImageView) rootView.findViewById(com.melromex.trackwick.R.id.menu_background);
        usernameText = (TextView) findView(com.melromex.trackwick.R.id.username);
        versionText = (FontTextView) findView(com.melromex.trackwick.R.id.tv_app_version);
        channelListView = (AnimatedExpandableListView) findView(com.melromex.trackwick.R.id.listView);
        // Clearing both indicators and the dividers leaves row visuals entirely to the adapter's
        // item layouts.
        channelListView.setGroupIndicator(null);
        RelativeLayout layoutReferralModule = (RelativeLayout) findView(com.melromex.trackwick.R.id.ll_reff_module);
        channelListView.setChildIndicator(null);
        moduleText = (FontTextView) findView(com.melromex.trackwick.R.id.tv_module);
        channelListView.setChildDivider(this.getResources().getDrawable(com.melromex.trackwick.R.color.transparent));
        channelListView.setDivider(this.getResources().getDrawable(com.melromex.trackwick.R.color.transparent));
        channelListView.setDividerHeight(0);
        privacyText = (FontTextView) findView(com.melromex.trackwick.R.id.tv_privacy);
        ImageView oneImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_one);
        ImageView twoImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_2);
        // The module picker only shows when the employee has at least one module; otherwise its
        // whole layout is removed with GONE.
        if (app.getEmployee() != null && app.getEmployee().getEmpModules() != null && !app.getEmployee().getEmpModules().isEmpty()) {
            layoutReferralModule.setVisibility(View.VISIBLE);
            moduleText.setOnClickListener(v -> {
                activity.showModuleSelectDialog();
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerTargetView);
                }
            });
            // The UI flag picks the header background colour or the slider colour, and the same
            // colour tints the frame, both icons and the label; Color.parseColor throws
            // IllegalArgumentException on a malformed string.
            if (app.getAppConfig().getUi().isBg()) {
                layoutReferralModule.setBackground(AppUtils.createRoundedBackground(app.getAppConfig().getUi().getColors().getHeader().getBg(), null, 4));
                oneImage.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                twoImage.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                moduleText.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
            } else {
                layoutReferralModule.setBackground(AppUtils.createRoundedBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider(), null, 4));
                oneImage.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                twoImage.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                moduleText.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
            }
        } else {
            layoutReferralModule.setVisibility(View.GONE);
        }
        /*** profile ****/
        punchStateImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_punch_state);
        RelativeLayout profileLayout = (RelativeLayout) findView(com.melromex.trackwick.R.id.rl_profile);
        userOuterCircleImage = (ImageView) findView(com.melromex.trackwick.R.id.iv_user_outer_circle);

        /**** adapter ****/
        channelAdapter = new ChannelAdapter();
        // Loaded here because it needs menuBackgroundImage and overlayView bound just above.
        loadMenuBackground();
        // Returning true consumes the click, so the list's default expand never runs; groups with
        // sub-channels toggle through the animated calls, and leaf groups are selected as a
        // top-level channel.
        channelListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            final AppChannel selChannel = app.getAppConfig().getEmployeeResponse().getChannels().get(groupPosition);
            if (selChannel.getSubChannel() != null && selChannel.getSubChannel().size() != 0) {
                expandedGroupIndex = groupPosition;
                if (channelListView.isGroupExpanded(groupPosition)) {
                    channelListView.collapseGroupAnimated(groupPosition);
                } else {
                    channelListView.expandGroupAnimated(groupPosition);
                }
            } else {
                subChannelSelected = false;
                selectedGroupIndex = groupPosition;
                MenuFragment.this.selectChannel(selChannel, selectedGroupIndex, subChannelSelected);
            }
            return true;
        });

        // Only leaf sub-channels (no sub-channels of their own) are selectable; a child that has
        // its own sub-channels does nothing.
        channelListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                final AppChannel appChannel = app.getAppConfig().getEmployeeResponse()
                        .getChannels().get(groupPosition);
                final List<AppChannel> subChannels = appChannel.getSubChannel();
                final AppChannel appSubChannel = subChannels.get(childPosition);
                if (appSubChannel.getSubChannel() == null || appSubChannel.getSubChannel().size() == 0) {
                    // Set before selectChannel because that overload forwards the current
                    // selectedChildIndex as the child position.
                    selectedChildIndex = childPosition;

                    subChannelSelected = true;
                    selectedParentIndex = groupPosition;

                    // Collapses every group that has sub-channels, counting positions by hand so
                    // pos matches the group index in the channel list.
                    int pos = 0;
                    for (AppChannel selappChannel : app.getAppConfig().getEmployeeResponse().getChannels()) {
                        if (selappChannel.getSubChannel() != null && selappChannel.getSubChannel().size() > 0) {
                            channelListView.collapseGroupAnimated(pos);
                        }
                        pos++;
                    }
                    MenuFragment.this.selectChannel(appSubChannel, selectedGroupIndex, subChannelSelected);
                }
                return false;
            }
        });

        // The adapter is set before setItemChecked so the checked position refers to rows that
        // exist.
        channelListView.setAdapter(channelAdapter);
        channelListView.setItemChecked(selectedGroupIndex, true);
        channelAdapter.notifyDataSetChanged();
        refreshProfile();

        profileLayout.setOnClickListener(v -> {
            activity.showProfileDialog();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshProfile();
    }

    /**
     * Fills the header from the current employee and then recolours text and icons from the menu
     * title colour; with no employee only the recolouring, module label and version run.
     */
    public void refreshProfile() {
        if (null != app.getEmployee()) {
            if (null != app.getEmployee().getEmail())
                emailText.setText(app.getEmployee().getEmail());
            final String imageURL = app.getEmployee().getThumb();
            // A thumb URL shows the round photo in the outer circle and hides the initials badge;
            // without one the badge with initials is shown instead.
            if (null != imageURL) {
                RequestCreator creator = Picasso.with(activity).load(imageURL);
                creator.fit();
                creator.centerCrop();
                creator.transform(new RoundedBitmapTransformation(300, 1));
                creator.placeholder(getResources().getDrawable(R.drawable.default_user));
                creator.into(employeeIconImage);
                outerCircleLayout.setVisibility(View.VISIBLE);
                employeeIconLayout.setVisibility(View.GONE);
            } else {
                outerCircleLayout.setVisibility(View.GONE);
                employeeIconLayout.setVisibility(View.VISIBLE);
            }
            if (null != app.getEmployee().getName()) {
                usernameText.setText(app.getEmployee().getName());
                initialsText.setText(AppUtils.getInitials(app.getEmployee().getName()));
            }
            if (null != app.getEmployee().getPunchInOutResponse()) {
                // Only the exact string "IN" selects the in icon; any other state shows the out
                // icon.
                if (app.getEmployee().getPunchInOutResponse().getPunchState().equals("IN")) {
                    punchStateImage.setImageDrawable(getResources().getDrawable(R.drawable.in));
                } else {
                    punchStateImage.setImageDrawable(getResources().getDrawable(R.drawable.out));
                }
            }
            // The label colour tints the outer ring, and its darkness picks white or black
            // initials so they stay readable on it.
            if (null != app.getEmployee().getLabel()) {
                userOuterImage.setColorFilter(Color.parseColor(app.getEmployee().getLabel()));
                if (AppUtils.isDarkColor(Color.parseColor(app.getEmployee().getLabel()))) {
                    initialsText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    initialsText.setTextColor(getResources().getColor(R.color.black));
                }
            }

            // The privacy entry's value is the link opened in a VIEW intent and its key is the
            // visible text; without an entry the footer click is cleared and the text hidden.
            if (null != app.getEmployee().getPrivacyUrl()) {
                findView(R.id.ll_reff_bottom).setOnClickListener(v -> {
                    Intent browserIntent = new Intent("android.intent.action.VIEW");
                    browserIntent.setData(Uri.parse(app.getEmployee().getPrivacyUrl().getValue()));
                    MenuFragment.this.startActivity(browserIntent);
                });
                privacyText.setVisibility(View.VISIBLE);
                privacyText.setText(app.getEmployee().getPrivacyUrl().getKey());
            } else {
                findView(R.id.ll_reff_bottom).setOnClickListener(null);
                privacyText.setVisibility(View.GONE);
            }
        }
        usernameText.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors()
                .getMenu().getTitle_text()));
        emailText.setTextColor(Color.parseColor(app.getAppConfig().getUi().getColors()
                .getMenu().getTitle_text()));
        userOuterCircleImage.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors()
                .getMenu().getTitle_text()));
        versionText.setTextColor(Color.parseColor(this.app.getAppConfig().getUi()
                .getColors().getMenu().getTitle_text()));
        privacyText.setTextColor(Color.parseColor(this.app.getAppConfig().getUi()
                .getColors().getMenu().getTitle_text()));
        // Runs on every refresh so the module label follows whatever module the local store holds.
        moduleText.setText(app.localStore.getModuleSelected());
        showAppVersion();
    }


    /**
     * Re-reads the profile and makes the list redraw all rows from the config it already holds.
     */
    public void reloadMenu() {
        refreshProfile();
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        // The menu is built from the config the app already holds, so loading only redraws it.
        reloadMenu();
    }

    /**
     * Exposes config channels as groups and each channel's sub-channel list as children, reading
     * the config on every call instead of keeping a copy.
     */
    public class ChannelAdapter extends AnimatedExpandableListView.AnimatedAdapter {

        /**
         * Returns the whole sub-channel list of the group, not one child; callers index it with
         * childPosition themselves.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            final List<AppChannel> strings = null;
            if (app.getAppConfig() != null) {
                return app.getAppConfig().getEmployeeResponse().getChannels().get(groupPosition).getSubChannel();
            }
            return strings;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids, which is why hasStableIds reports false.
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Highlights the row only when a child is selected, its position matches
         * selectedChildIndex and the activity's current channel has the same id; other rows get
         * the normal colour and a selector that shows the selected colour while pressed or
         * selected.
         */
        @Override
        public View getAnimatedChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final List<AppChannel> children = (List<AppChannel>) getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sub_menu_item, null);
            }
            final TextView titleTextView = (TextView) convertView.findViewById(R.id.name);
            final ImageView iconView = (ImageView) convertView
                    .findViewById(R.id.related_image);
            final AppChannel channelChild = children.get(childPosition);
            titleTextView.setText(channelChild.getName());

            if (children.get(childPosition).getThumb() != null) {
                RequestCreator creator = Picasso.with(activity).load(children.get(childPosition).getThumb());
                creator.placeholder(R.drawable.menu_arrow);
                creator.into(iconView);
            } else {
                iconView.setImageResource(R.drawable.menu_arrow);
            }

            // Matching the position alone would also light the same position in every other
            // expanded group; the id check narrows it to the channel the activity shows.
            if (subChannelSelected && childPosition == selectedChildIndex
                    && isChannelSelected(channelChild)) {
                AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors()
                        .getMenu().getBg_sel(), convertView);
                titleTextView.setTextColor(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_sel()));
                iconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_sel()));
            } else {
                titleTextView.setTextColor(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_text()));
                iconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_text()));
                convertView.setBackgroundDrawable(createSelectorDrawable(app.getAppConfig()
                        .getUi().getColors().getMenu().getBg_sel()));
            }
            return convertView;
        }

        @Override
        public int getAnimatedChildrenCount(int groupPosition) {
            // Reads the sub-channel list size directly, so it assumes the group has a non-null
            // list.
            return app.getAppConfig().getEmployeeResponse().getChannels()
                    .get(groupPosition).getSubChannel().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (app.getAppConfig() != null) {
                return app.getAppConfig().getEmployeeResponse()
                        .getChannels().get(groupPosition);
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            // Reports zero groups while config or employee response is missing, keeping the list
            // empty instead of reading null data.
            if (app.getAppConfig() != null && app.getAppConfig().getEmployeeResponse() != null) {
                return app.getAppConfig().getEmployeeResponse().getChannels().size();
            }
            return 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Draws a channel row: name, icon from its thumb or a default arrow, a drop icon only for
         * channels with sub-channels, and the selected colours when it is the selected group and
         * no child is selected.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final AppChannel parentChannel = (AppChannel) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_menu, null);
            }
            final TextView titleTextView = (TextView) convertView.findViewById(R.id.name);
            final ImageView iconView = (ImageView) convertView
                    .findViewById(R.id.related_image);
            final ImageView dropiconView = (ImageView) convertView.findViewById(R.id.iv_sub_menu);
            titleTextView.setText(parentChannel.getName());

            if (parentChannel.getThumb() != null) {
                RequestCreator creator = Picasso.with(activity).load(parentChannel.getThumb());
                creator.placeholder(R.drawable.menu_arrow);
                creator.into(iconView);
            } else {
                iconView.setImageResource(R.drawable.menu_arrow);
            }
            if (parentChannel.getSubChannel() != null
                    && parentChannel.getSubChannel().size() > 0) {
                dropiconView.setVisibility(View.VISIBLE);
            } else {
                dropiconView.setVisibility(View.GONE);
            }
            // markChannelSelected may switch the selection to this group's first child, so the
            // highlight painted here lasts only until the redraw it triggers.
            if (!subChannelSelected && groupPosition == selectedGroupIndex) {
                markChannelSelected(parentChannel);
                AppUtils.applyBackgroundColor(app.getAppConfig().getUi().getColors()
                        .getMenu().getBg_sel(), convertView);
                titleTextView.setTextColor(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_sel()));
                iconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_sel()));
                dropiconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_sel()));
            } else {
                titleTextView.setTextColor(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_text()));
                iconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi()
                        .getColors().getMenu().getTitle_text()));
                convertView.setBackgroundDrawable(createSelectorDrawable(app.getAppConfig()
                        .getUi().getColors().getMenu().getBg_sel()));
                dropiconView.setColorFilter(Color.parseColor(app.getAppConfig()
                        .getUi().getColors().getMenu().getBg_sel()));
            }

            // The arrow shape follows the expanded state, and the last setColorFilter replaces any
            // tint chosen above with the title colour.
            if (isExpanded) {
                dropiconView.setImageResource(R.drawable.down_arow);
            } else {
                dropiconView.setImageResource(R.drawable.right_arrow);
            }
            dropiconView.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getMenu().getTitle_text()));

            return convertView;
        }

        /**
         * When the selected group is drawn and has sub-channels, selection moves to its first
         * child. Example: selectedGroupIndex 2 with three sub-channels gives subChannelSelected
         * true, selectedChildIndex 0, selectedParentIndex 2, and a redraw.
         */
        private void markChannelSelected(AppChannel parentChannel) {
            if (app.getAppConfig().getEmployeeResponse().getChannels()
                    .get(selectedGroupIndex).getId().equals(parentChannel.getId())
                    && parentChannel.getSubChannel() != null
                    && parentChannel.getSubChannel().size() > 0) {
                // Selection moves to child 0, and the parent index follows the matched group.
                subChannelSelected = true;
                selectedChildIndex = 0;
                selectedParentIndex = selectedGroupIndex;
                // The redraw now takes the child branch, since subChannelSelected is true, so this
                // block does not run again for the same state.
                channelAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Colours only the pressed and selected states; with no default state added, the row shows no
     * fill otherwise. Throws IllegalArgumentException if the string is not a colour
     * Color.parseColor accepts.
     */
    private StateListDrawable createSelectorDrawable(String value) {
        int intColor = Color.parseColor(value);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(intColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(intColor));
        return drawable;
    }

    /**
     * Whether the given channel is the one the activity currently shows.
     */
    private boolean isChannelSelected(AppChannel channelChild) {
        // Compares by id, so a channel with a null id from the activity would throw here.
        final AppChannel channel = activity.getCurrentChannel();
        if (channel != null) {
            return channel.getId().equals(channelChild.getId());
        }
        return false;
    }

    /**
     * Selects without forcing the surrounding group to become the expanded parent, and reuses the
     * current selectedChildIndex.
     */
    public void selectChannel(AppChannel appChannel, int newGroupPosition, boolean isSubChannel) {
        selectChannel(appChannel, newGroupPosition, isSubChannel, false);
    }

    public void selectChannel(AppChannel appChannel, int newGroupPosition, boolean isSubChannel, boolean markExpanded) {
        applySelection(appChannel, newGroupPosition, selectedChildIndex, isSubChannel, markExpanded);
    }

    /**
     * Order matters: the flag is stored first so updateGroupExpansion sees the new kind of
     * selection, and expansion is updated even when the channel turns out to be logout.
     */
    public void applySelection(AppChannel appChannel, int surroundingPosition, int childPosition, boolean isSubChannel, boolean markExpanded) {
        subChannelSelected = isSubChannel;
        moduleText.setText(app.localStore.getModuleSelected());
        updateGroupExpansion(markExpanded, surroundingPosition);

        // Logout asks for confirmation and returns before the selection fields change, so the
        // previous row stays highlighted.
        if (appChannel.getChannelType() == ChannelType.logout) {
            activity.confirmLogout();
            return;
        }

        selectedGroupIndex = surroundingPosition;
        selectedChildIndex = childPosition;
        if (channelListView != null) {
            this.channelListView.setItemChecked(surroundingPosition, true);
        }
        // Closing needs setupDrawer to have run; before that drawerLayout is null and the drawer
        // is left as is.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerTargetView);
        }
        // The channel opens 250 ms later on a Handler for the calling thread's looper, after the
        // close request has been made; the redraw below runs immediately.
        new Handler().postDelayed(() -> activity.openChannel(appChannel), 250L);
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * For a child selection the parent group is expanded; markExpanded true first moves the parent
     * to surroundingPosition. For a group selection the old parent group is collapsed and the
     * index reset to 0.
     */
    private void updateGroupExpansion(boolean markExpanded, int surroundingPosition) {
        if (subChannelSelected) {
            if (!markExpanded) {
                channelListView.expandGroupAnimated(selectedParentIndex);
            } else {
                selectedParentIndex = surroundingPosition;
                channelListView.expandGroupAnimated(selectedParentIndex);
            }
        } else {
            channelListView.collapseGroupAnimated(selectedParentIndex);
            selectedParentIndex = 0;
        }
    }

    /**
     * Binds the menu to the activity's drawer: mainLayoutId names the view passed to closeDrawer,
     * and syncView becomes a button that opens or closes the start drawer.
     */
    public void setupDrawer(int mainLayoutId, DrawerLayout drawerLayout, View syncView) {
        drawerTargetView = getActivity().findViewById(mainLayoutId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.yes, R.string.yes) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The toggle can fire after the fragment is detached, when getActivity would be
                // null, so it returns early.
                if (!MenuFragment.this.isAdded()) {
                    return;
                }
                MenuFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!MenuFragment.this.isAdded()) {
                    return;
                }
                MenuFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        // syncState is posted so it runs after the drawer layout has been laid out and its open
        // state is known.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);

        // This listener is added next to the toggle, so both receive drawer events; closing hides
        // the soft keyboard.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                hideKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                int expandedGroup = expandedGroupIndex;
                int parentGroup = selectedParentIndex;
            }
        });

        syncView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before opening so it does not cover the menu.
                if (MenuFragment.this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    MenuFragment.this.drawerLayout.closeDrawer(Gravity.START);
                } else {
                    hideKeyboard();
                    MenuFragment.this.drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }
}
