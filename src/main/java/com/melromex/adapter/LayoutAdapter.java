/*
 * Binds a list of Layout records into list rows, drawing each row in one of seven visual styles
 * chosen by the adapter-wide layoutStyle. getView inflates or reuses a row view and fills its
 * optional header and footer strips. It then picks two theme colors from the application config
 * and calls a per-style bind method that combines shared helpers for thumbnail, title, status,
 * action buttons and key/value details. Taps on a row or its edit control go through handleAction,
 * which uses listType, the editable flag and the hosting Context's class to either start a detail
 * activity or call back into the current one. updateData swaps the list, style, list type and
 * editable flag in place, and each ViewHolder remembers the style it was built for so that rows
 * from an older style are inflated again.
 */
package com.melromex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.FlagCallback;
import com.melromex.callbacks.RefreshCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.RoundedBitmapTransformation;
import com.melromex.model.HeaderFooter;
import com.melromex.model.Layout;
import com.melromex.model.LayoutDetails;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import java.util.List;

/**
 * Implements FlagCallback so that the LayoutDetailsAdapter built in bindDetailsGrid can be handed
 * this adapter as an argument.
 */
public class LayoutAdapter extends BaseAdapter implements FlagCallback {
    private List<Layout> layouts;
    private Context context;
    /**
     * Style number that selects both the row XML and the bind method; any value outside 1 to 7
     * falls back to style one in getView and to the default branch in ViewHolder.
     */
    private int layoutStyle;
    /**
     * Matched as an exact string in the tap paths, for example LEADS, LAYOUT_CUSTOMER,
     * WORKFLOWENTITY and the *_CONTACT values; a plain row tap with any other value starts
     * nothing.
     */
    private String listType;
    /**
     * Read only when an edit is tapped on a WORKFLOWENTITY list, where it goes to the follow-up
     * dialog; it stays null unless setEntityKey is called.
     */
    private String entityKey;
    private RefreshCallback actionHandler;
    private TrackApplication app;
    /**
     * Null until updateData sets it; handleAction treats null the same as true, so rows respond to
     * taps before the first updateData call.
     */
    private Boolean editable;

    public LayoutAdapter(Context context, List<Layout> layouts, int layoutStyle, String listType,RefreshCallback actionHandler) {
        // The cast requires the application object to be a TrackApplication; getView reads the
        // theme colors from its config on every bind.
        this.app = (TrackApplication) context.getApplicationContext();
        this.context = context;
        this.layouts = layouts;
        this.layoutStyle = layoutStyle;
        this.listType = listType;
        this.actionHandler = actionHandler;
    }

    /**
     * Reached only through onFlagChanged. Both id and callEdit must be non-null, though callEdit's
     * value is not otherwise read. listType picks the activity, which receives id under the "data"
     * extra, and any other list type starts nothing.
     */
    private void openDetailActivity(String id,Boolean callEdit){
        if (id != null && callEdit != null) {
            if (listType != null) {
                switch (listType) {
                    case "LEADS":
                        Intent intent = new Intent(context, LeadDetailActivity.class);
                        intent.putExtra("data", id);
                        context.startActivity(intent);
                        break;
                    case "LAYOUT_CUSTOMER":
                        Intent intent2 = new Intent(context, CustomerDetailActivity.class);
                        intent2.putExtra("data", id);
                        context.startActivity(intent2);
                        break;
                    case "WORKFLOWENTITY":
                        Intent intent3 = new Intent(context, WorkflowEntityDetailActivity.class);
                        intent3.putExtra("data", id);
                        context.startActivity(intent3);
                        break;
                }
            }
        }
    }


    /**
     * Style three shows the title, the icon buttons and inline key/value rows in detailsLayout,
     * with no thumbnail or status. Like every style binder it skips the whole body when details is
     * null.
     */
    private void bindStyleThree(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindTitle(layout, holder);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, false, false);
        }
    }

    /**
     * Style four is the only style that passes false for icon, so bindButtons fills the bordered
     * edit and delete blocks that only the style-four ViewHolder looks up; details go into the
     * recycler grid.
     */
    private void bindStyleFour(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindTitle(layout, holder);
            bindButtons(layout, holder, primaryColor, secondaryColor, false);
            bindDetailsGrid(layout, holder, true, false);
        }
    }

    /**
     * Style five is the only style that calls bindStatus with a background, and that path also
     * tints cardView; cardView is looked up only for style five, so this flag must stay with this
     * layout.
     */
    private void bindStyleFive(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindThumb(layout, holder);
            bindTitle(layout, holder);
            bindStatus(layout, holder, true, primaryColor, secondaryColor);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, true, false);
        }
    }

    /**
     * Makes the same helper calls as bindStyleOne; the two styles differ only in the inflated XML
     * and in getView attaching the tap listener to containerRelative instead of containerLayout.
     */
    private void bindStyleSix(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindThumb(layout, holder);
            bindTitle(layout, holder);
            bindStatus(layout, holder, false, primaryColor, secondaryColor);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, true, false);
        }
    }



    /**
     * Style seven uses inline rows with horizontal set to true, which changes which item XML
     * bindDetailsGrid inflates for each key/value pair.
     */
    private void bindStyleSeven(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindThumb(layout, holder);
            bindTitle(layout, holder);
            bindStatus(layout, holder, false, primaryColor, secondaryColor);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, false, true);
        }
    }




    @Override
    public int getCount() {
        // Counts whichever list was last given to the constructor or updateData.
        return layouts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutAdapter.ViewHolder holder = null;
        final Layout layout = getItem(position);
        // A recycled row is reused only if its holder was built for the current style. After
        // updateData changes layoutStyle, old rows hold the lookups of the old XML and lack the
        // views the new binder uses, so they are inflated afresh. The tag is read as a ViewHolder,
        // which every row returned here carries.
        if (convertView == null || ((LayoutAdapter.ViewHolder) convertView.getTag()).style != layoutStyle) {
            // Inflate the layout according to the view type
            int layoutResId;
            // Maps the style number to its row XML; 0, 8 or a negative value lands on layout_1, in
            // line with the default branches in ViewHolder and in the bind switch below.
            switch (layoutStyle) {
                case 2:
                    layoutResId = R.layout.layout_2;
                    break;
                case 3:
                    layoutResId = R.layout.layout_3;
                    break;
                case 4:
                    layoutResId = R.layout.layout_4;
                    break;
                case 5:
                    layoutResId = R.layout.layout_5;
                    break;
                case 6:
                    layoutResId = R.layout.layout_6;
                    break;
                case 7:
                    layoutResId = R.layout.layout_7;
                    break;
                case 1:
                default:
                    layoutResId = R.layout.layout_1;
                    break;
            }

            // Inflated with the parent so its layout params resolve, but not attached, because the
            // list adds row views itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            holder = new LayoutAdapter.ViewHolder(convertView);
            // The holder is kept in the tag so a later reuse can compare its style and skip the
            // findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (LayoutAdapter.ViewHolder) convertView.getTag();
        }
        if(holder != null) {
            // Header values are held to one line and footer values to two through the singleLine
            // flag; a null or empty list hides the strip so a reused row does not keep the
            // previous item's header or footer.
            if (layout.getHeader() != null && !layout.getHeader().isEmpty())
                bindHeaderFooter(holder.headerContainer, layout.getHeader(), true);
            else
                holder.headerContainer.setVisibility(View.GONE);

            if (layout.getFooter() != null && !layout.getFooter().isEmpty())
                bindHeaderFooter(holder.footerContainer, layout.getFooter(), false);
            else
                holder.footerContainer.setVisibility(View.GONE);

            String primaryColor;
            String secondaryColor;
            // When the UI config's bg flag is set, primary is the header background color and
            // secondary the slider color; otherwise the two swap. Both strings later go to
            // Color.parseColor, so they must be color strings it accepts, such as #RRGGBB.
            if (app.getConfig().getUi().isBg()) {
                primaryColor = app.getConfig().getUi().getColors().getHeader().getBg();
                secondaryColor = app.getConfig().getUi().getColors().getHeader().getSlider();
            } else {
                primaryColor = app.getConfig().getUi().getColors().getHeader().getSlider();
                secondaryColor = app.getConfig().getUi().getColors().getHeader().getBg();
            }

            // Each case binds the body, then sets a click listener on that style's root container.
            // The listener captures the final layout for this position and replaces the one from
            // any earlier bind, so a reused view opens the item it now shows. The root is
            // containerLayout for styles 1, 3 and 4, containerRelative for 2, 6 and 7, and
            // cardView for 5.
            switch (layoutStyle) {
                case 1:
                    bindStyleOne(primaryColor, secondaryColor, layout, holder);
                    holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 2:
                    bindStyleTwo(primaryColor, secondaryColor, layout, holder);
                    holder.containerRelative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 3:
                    bindStyleThree(primaryColor, secondaryColor, layout, holder);
                    holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 4:
                    bindStyleFour(primaryColor, secondaryColor, layout, holder);
                    holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 5:
                    bindStyleFive(primaryColor, secondaryColor, layout, holder);
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 6:
                    bindStyleSix(primaryColor, secondaryColor, layout, holder);
                    holder.containerRelative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                case 7:
                    bindStyleSeven(primaryColor, secondaryColor, layout, holder);
                    holder.containerRelative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;
                // Unknown styles bind as style one, to match the layout_1 inflation above.
                default:
                    bindStyleOne(primaryColor, secondaryColor, layout, holder);
                    holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performEdit(layout);
                        }
                    });
                    break;

            }
        }
        return convertView;
    }

    @Override
    public Layout getItem(int position) {
        return layouts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same item can get a different id after updateData.
        return position;
    }
    /**
     * Caches the child views of one inflated row. Only the fields that the style's XML provides
     * are looked up and the rest stay null, so each binder touches only fields its style has:
     * statusView and thumbIcon, for example, are absent for styles three and four, and those
     * binders skip bindStatus and bindThumb.
     */
    private class ViewHolder {
        LinearLayout headerContainer;
        LinearLayout footerContainer;
        LinearLayout detailsLayout;
        RelativeLayout containerRelative;
        LinearLayout containerLayout;
        RecyclerView recyclerView;
        FontTextView statusView;
        ImageView thumbIcon;
        FontBoldTextView titleView;
        ImageView editIcon;
        ImageView deleteIcon;
        LinearLayout iconsLayout;
        CardView cardView;

        FontTextView deleteText;
        FontTextView editText;

        LinearLayout editLayout;
        LinearLayout deleteLayout;
        /**
         * Captured from the adapter when the holder is built; getView compares it with the current
         * layoutStyle to decide whether the row can be reused.
         */
        int style = layoutStyle;

        ViewHolder(View view) {
            // These six views are looked up for every style; findViewById returns null for any id
            // the inflated XML lacks.
            headerContainer = view.findViewById(R.id.ll_header);
            footerContainer = view.findViewById(R.id.rl_footer);
            titleView = view.findViewById(R.id.tv_title);
            editIcon = view.findViewById(R.id.iv_edit);
            deleteIcon = view.findViewById(R.id.iv_delete);
            iconsLayout = view.findViewById(R.id.ll_icons);

            // Reads the adapter's layoutStyle, which equals style here because both are read while
            // the same getView call builds the holder.
            switch (layoutStyle){
                case 1:
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    statusView = view.findViewById(R.id.tv_status);
                    recyclerView = view.findViewById(R.id.recycler_view);
                    containerLayout = view.findViewById(R.id.ll_container);
                    break;
                case 2:
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    statusView = view.findViewById(R.id.tv_status);
                    detailsLayout = view.findViewById(R.id.ll_details);
                    containerRelative = view.findViewById(R.id.rl_container);
                    break;
                case 3:
                    detailsLayout = view.findViewById(R.id.ll_details);
                    containerLayout = view.findViewById(R.id.ll_container);
                    break;
                case 4:
                    recyclerView = view.findViewById(R.id.recycler_view);
                    editLayout = view.findViewById(R.id.ll_edit);
                    deleteLayout = view.findViewById(R.id.ll_delete);
                    deleteText = view.findViewById(R.id.tv_delete);
                    editText = view.findViewById(R.id.tv_edit);
                    containerLayout = view.findViewById(R.id.ll_container);
                    break;
                case 5:
                    cardView = view.findViewById(R.id.card_view);
                    statusView = view.findViewById(R.id.tv_status);
                    recyclerView = view.findViewById(R.id.recycler_view);
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    break;
                case 6:
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    statusView = view.findViewById(R.id.tv_status);
                    recyclerView = view.findViewById(R.id.recycler_view);
                    containerRelative = view.findViewById(R.id.rl_container);
                    break;
                case 7:
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    statusView = view.findViewById(R.id.tv_status);
                    detailsLayout = view.findViewById(R.id.ll_details);
                    containerRelative = view.findViewById(R.id.rl_container);
                    break;
                default:
                    thumbIcon = view.findViewById(com.facebook.stetho.R.id.icon);
                    statusView = view.findViewById(R.id.tv_status);
                    recyclerView = view.findViewById(R.id.recycler_view);
                    containerLayout = view.findViewById(R.id.ll_container);
                    break;
            }
        }
    }

    /**
     * Should be set before edits are tapped on a WORKFLOWENTITY list, because the follow-up dialog
     * gets whatever value is held at tap time.
     */
    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * Replaces the list and settings in place without redrawing, so rows change the next time
     * getView runs; a changed layoutStyle then makes getView inflate new rows, because each old
     * holder's style no longer matches.
     */
    public void updateData(List<Layout> layouts, int layoutStyle,String listType, Boolean editable) {
        this.layouts = layouts;
        this.layoutStyle = layoutStyle;
        this.editable = editable;
        this.listType = listType;
    }
    /**
     * A row tap passes no action type, which handleAction reads as navigation rather than the edit
     * dialog.
     */
    private void performEdit(Layout layout) {
        handleAction(layout, null);
    }

    /**
     * Nothing happens unless details, its edit value and listType are all non-null, so a row whose
     * edit is null ignores both row taps and edit buttons.
     */
    private void handleAction(Layout layout,String type) {
        if (layout.getDetails() != null && layout.getDetails().getEdit() != null && listType != null) {
            // A null type is a plain row tap. editable set to false blocks row taps, while null
            // counts as true.
            if(type == null){
                if(editable == null || editable) {
                    // The first three types open a new detail screen with the id as the "data"
                    // extra. The *_CONTACT types reload the current screen instead, only when the
                    // host Context is the matching activity, and pass the id, API url, params and
                    // edit value.
                    switch (listType) {
                        case "WORKFLOWENTITY":
                            Intent intent3 = new Intent(context, WorkflowEntityDetailActivity.class);
                            intent3.putExtra("data", layout.getDetails().getId());
                            context.startActivity(intent3);
                            break;

                        case "LEADS":
                            Intent intent = new Intent(context, LeadDetailActivity.class);
                            intent.putExtra("data", layout.getDetails().getId());
                            context.startActivity(intent);
                            break;
                        case "LAYOUT_CUSTOMER":
                            Intent intent2 = new Intent(context, CustomerDetailActivity.class);
                            intent2.putExtra("data", layout.getDetails().getId());
                            context.startActivity(intent2);
                            break;
                        case "CUSTOMER_CONTACT":
                            if (context instanceof CustomerDetailActivity) {
                                ((CustomerDetailActivity) context).requestFormData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit());
                            }
                            break;
                        case "LEADS_CONTACT":
                            if (context instanceof LeadDetailActivity) {
                                ((LeadDetailActivity) context).loadApiData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit());
                            }
                            break;
                        case "WORKFLOW_CONTACT":
                            if (context instanceof WorkflowEntityDetailActivity) {
                                ((WorkflowEntityDetailActivity) context).setApiData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit());
                            }
                            break;
                    }
                }
            }
            else{
                // ACTION_EDIT comes from the controls wired in bindButtons. The Context checks run
                // in order and the first match wins. A BaseActivity host shows a dialog chosen by
                // listType: WORKFLOWENTITY gets the follow-up dialog with the entity id and
                // entityKey, LEADS the check-in dialog with the list type, and any other type the
                // check-in dialog with null. Only a host that is not a BaseActivity reaches the
                // later branches, and any other type string does nothing.
                switch (type) {
                    case "ACTION_EDIT":
                        if (context instanceof BaseActivity) {
                            if (listType.equals("WORKFLOWENTITY")) {
                                ((BaseActivity) context).showFollowUpDialog(actionHandler,layout.getDetails().getId(),layout.getDetails().getEntityId(),entityKey);
                            }
                            else if (listType.equals("LEADS")) {
                                ((BaseActivity) context).showCheckInDialog(actionHandler,layout.getDetails().getId(),listType);
                            }
                            else {
                                ((BaseActivity) context).showCheckInDialog(actionHandler,layout.getDetails().getId(),null);
                            }

                        }
                        else if (context instanceof CustomerDetailActivity) {
                            ((CustomerDetailActivity) context).requestFormData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit());
                        }
                        else if (context instanceof LeadDetailActivity) {
                            ((LeadDetailActivity) context).loadApiData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit());
                        }
                        else if (context instanceof WorkflowEntityDetailActivity) {
                            ((WorkflowEntityDetailActivity) context).setApiData(layout.getDetails().getId(), layout.getApiUrl(), layout.getParam(), layout.getDetails().getEdit() );
                        }
                }
            }
        }
    }

    /**
     * The title color is always black, whatever the theme colors are.
     */
    private void bindTitle(Layout layout , LayoutAdapter.ViewHolder holder) {
        holder.titleView.setText(layout.getDetails().getTitle());
        holder.titleView.setTextColor(Color.BLACK);
    }
    /**
     * Style one, also used for unknown style numbers, shows the thumbnail, title, plain-text
     * status, icon buttons and the recycler detail grid.
     */
    private void bindStyleOne(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindThumb(layout, holder);
            bindTitle(layout, holder);
            bindStatus(layout, holder, false, primaryColor, secondaryColor);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, true, false);

        }
    }


    /**
     * Style two matches style one except that details go into inline rows in detailsLayout instead
     * of a recycler grid.
     */
    private void bindStyleTwo(String primaryColor, String secondaryColor, Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails() != null) {
            bindThumb(layout, holder);
            bindTitle(layout, holder);
            bindStatus(layout, holder, false, primaryColor, secondaryColor);
            bindButtons(layout, holder, primaryColor, secondaryColor, true);
            bindDetailsGrid(layout, holder, false, false);
        }
    }


    @Override
    public void onFlagChanged(String id, Boolean callEdit) {
        openDetailActivity(id,callEdit);
    }

    /**
     * Rebuilds a header or footer strip, one inflated item row per HeaderFooter, each with an
     * optional left and right cell. singleLine limits values to one line and otherwise to two, cut
     * with an ellipsis at the end in both cases.
     */
    private void bindHeaderFooter(LinearLayout hf, List<HeaderFooter> headerList, boolean singleLine) {
        // Clearing first keeps a reused row from piling up entries from earlier binds.
        hf.removeAllViews();
        if (headerList != null && !headerList.isEmpty()) {
            hf.setVisibility(View.VISIBLE);
            for (HeaderFooter item : headerList) {
                View dynamicView = LayoutInflater.from(context).inflate(R.layout.layout_footer_item, null);

                RelativeLayout leftSide = dynamicView.findViewById(R.id.rl_left);
                ImageView leftIcon = dynamicView.findViewById(R.id.iv_left_icon);
                LinearLayout leftTV = dynamicView.findViewById(R.id.ll_left_text);
                FontTextView leftKey = dynamicView.findViewById(R.id.tv_left_key);
                FontTextView leftValue = dynamicView.findViewById(R.id.tv_left_value);
                FontTextView leftColor = dynamicView.findViewById(R.id.tv_left_dot);

                RelativeLayout rightSide = dynamicView.findViewById(R.id.rl_right);
                ImageView rightIcon = dynamicView.findViewById(R.id.iv_right_icon);
                LinearLayout rightTV = dynamicView.findViewById(R.id.ll_right_text);
                FontTextView rightKey = dynamicView.findViewById(R.id.tv_right_key);
                FontTextView rightValue = dynamicView.findViewById(R.id.tv_right_value);
                FontTextView rightColor = dynamicView.findViewById(R.id.tv_right_dot);

                // Icons start with a neutral tint; a non-empty item color replaces that tint
                // further down.
                leftIcon.setColorFilter(context.getResources().getColor(R.color.black_light));
                rightIcon.setColorFilter(context.getResources().getColor(R.color.black_light));

                if (singleLine) {
                    leftValue.setSingleLine(true);  // Makes the TextView display text in a single line
                    leftValue.setEllipsize(TextUtils.TruncateAt.END);
                    leftValue.setMaxLines(1);

                    rightValue.setSingleLine(true);  // Makes the TextView display text in a single line
                    rightValue.setEllipsize(TextUtils.TruncateAt.END);
                    rightValue.setMaxLines(1);
                } else {
                    leftValue.setSingleLine(false);
                    leftValue.setEllipsize(TextUtils.TruncateAt.END);
                    leftValue.setMaxLines(2);

                    rightValue.setSingleLine(false);
                    rightValue.setEllipsize(TextUtils.TruncateAt.END);
                    rightValue.setMaxLines(2);
                }

                // Set left data
                if (item.getLeft() != null) {
                    // The key block and icon start hidden and appear only for non-empty values, so
                    // a cell can show just its value. For example, a left cell with key Status,
                    // value Open and no icon shows the key and value with the icon gone.
                    leftSide.setVisibility(View.VISIBLE);
                    leftTV.setVisibility(View.GONE);
                    leftIcon.setVisibility(View.GONE);
                    if (AppUtils.isNotEmpty(item.getLeft().getIcon())) {
                        leftIcon.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(item.getLeft().getIcon()).into(leftIcon);
                    }
                    if (AppUtils.isNotEmpty(item.getLeft().getKey())) {
                        leftTV.setVisibility(View.VISIBLE);
                        leftKey.setText(item.getLeft().getKey());
                    }
                    leftValue.setText(item.getLeft().getValue());
                    // One color string tints the dot, value, key and icon. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot read, which ends the bind of
                    // this row.
                    if(AppUtils.isNotEmpty(item.getLeft().getColor())){
                        leftColor.setTextColor(Color.parseColor(item.getLeft().getColor()));
                        leftValue.setTextColor(Color.parseColor(item.getLeft().getColor()));
                        leftKey.setTextColor(Color.parseColor(item.getLeft().getColor()));
                        leftIcon.setColorFilter(Color.parseColor(item.getLeft().getColor()));
                    }

                } else {
                    // Without a left cell only the right one shows, and the reverse; an item with
                    // neither cell still adds an empty row.
                    leftSide.setVisibility(View.GONE);
                }

                // Set right data
                if (item.getRight() != null) {
                    // Same steps as the left cell, applied to the right-side views.
                    rightSide.setVisibility(View.VISIBLE);
                    rightTV.setVisibility(View.GONE);
                    rightIcon.setVisibility(View.GONE);
                    if (AppUtils.isNotEmpty(item.getRight().getIcon())) {
                        rightIcon.setVisibility(View.VISIBLE);
                        Picasso.with(context).load(item.getRight().getIcon()).into(rightIcon);
                    }
                    if (AppUtils.isNotEmpty(item.getRight().getKey())) {
                        rightTV.setVisibility(View.VISIBLE);
                        rightKey.setText(item.getRight().getKey());
                    }
                    rightValue.setText(item.getRight().getValue());
                    if(AppUtils.isNotEmpty(item.getRight().getColor())){
                        rightColor.setTextColor(Color.parseColor(item.getRight().getColor()));
                        rightValue.setTextColor(Color.parseColor(item.getRight().getColor()));
                        rightKey.setTextColor(Color.parseColor(item.getRight().getColor()));
                        rightIcon.setColorFilter(Color.parseColor(item.getRight().getColor()));
                    }
                } else {
                    rightSide.setVisibility(View.GONE);
                }

                // Added without layout params: because the item was inflated with a null parent,
                // the layout_ attributes on its root are dropped, and the LinearLayout applies its
                // defaults.
                hf.addView(dynamicView);
            }
        } else {
            hf.setVisibility(View.GONE);
        }
    }


    /**
     * A null or empty data list hides the details view, so a recycled row does not show the
     * previous item's details.
     */
    private void bindDetailsGrid(Layout layout, LayoutAdapter.ViewHolder holder, boolean recycler, boolean horizontal) {
        if (recycler && (layout.getDetails().getData() == null || layout.getDetails().getData().isEmpty())) {
            holder.recyclerView.setVisibility(View.GONE);
        } else {
            if (recycler) {
                holder.recyclerView.setVisibility(View.VISIBLE);
                // Each bind installs a new two-column vertical staggered layout manager and a new
                // LayoutDetailsAdapter, so nothing from the previous item's grid carries over.
                holder.recyclerView.setHasFixedSize(true);
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                holder.recyclerView.setLayoutManager(staggeredGridLayoutManager);
                // Passes this adapter as the FlagCallback, together with the details id and edit
                // value.
                LayoutDetailsAdapter layoutDetailsAdapter = new LayoutDetailsAdapter(context, layout.getDetails().getData(), this, layout.getDetails().getId(),layout.getDetails().getEdit());
                holder.recyclerView.setAdapter(layoutDetailsAdapter);
            }
            else {
                // Without the clear, a reused row would list the previous item's rows ahead of the
                // new ones.
                holder.detailsLayout.removeAllViews();  // Clear any existing views before adding new ones
                if (layout.getDetails().getData() != null && !layout.getDetails().getData().isEmpty()) {
                    holder.detailsLayout.setVisibility(View.VISIBLE);

                    // One inflated key/value view per entry in list order; horizontal chooses
                    // between layout_vertical_item and layout_horizontal_item.
                    for (LayoutDetails item : layout.getDetails().getData()) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View dynamicView;

                        // Check if the style is "horizontal"
                        if (horizontal) {
                            dynamicView = inflater.inflate(R.layout.layout_vertical_item, null);
                        } else {
                            dynamicView = inflater.inflate(R.layout.layout_horizontal_item, null);
                        }

                        FontTextView tvKey = dynamicView.findViewById(R.id.tv_key);
                        FontTextView tvValue = dynamicView.findViewById(R.id.tv_value);
                        tvKey.setText(item.getKey());
                        tvValue.setText(item.getValue());

                        holder.detailsLayout.addView(dynamicView);
                    }
                } else {
                    holder.detailsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * icon true drives the compact icon pair inside iconsLayout. icon false, used only by style
     * four, drives the bordered edit and delete blocks. In both modes the edit control calls
     * handleAction with ACTION_EDIT.
     */
    private void bindButtons(Layout layout, LayoutAdapter.ViewHolder holder, String primaryColor, String secondaryColor, boolean icon) {
        if (icon) {
            // Worked cases for the icon group. Edit null and delete null hides it, and edit set
            // with delete false hides it too. Edit set with delete null shows it with only the
            // edit icon, and edit null with delete true shows only the delete icon. Edit null with
            // delete false shows the group with both icons hidden.
            if (layout.getDetails().getEdit() == null &&
                    layout.getDetails().getDelete() == null) {
                holder.iconsLayout.setVisibility(View.GONE);
            }
            else if (layout.getDetails().getEdit() != null &&
                    layout.getDetails().getDelete() != null &&
                    !layout.getDetails().getDelete()
                    ){
                holder.iconsLayout.setVisibility(View.GONE);
            }else {

                holder.iconsLayout.setVisibility(View.VISIBLE);
                if (layout.getDetails().getEdit() != null) {
                    holder.editIcon.setVisibility(View.VISIBLE);
                    // Both icons take the primary color, so primaryColor must be a color string
                    // that Color.parseColor accepts.
                    holder.editIcon.setColorFilter(Color.parseColor(primaryColor));
                    holder.editIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleAction(layout, "ACTION_EDIT");
                        }
                    });
                } else {
                    holder.editIcon.setVisibility(View.GONE);
                }
                if (layout.getDetails().getDelete() != null &&
                        layout.getDetails().getDelete()
                ) {
                    holder.deleteIcon.setColorFilter(Color.parseColor(primaryColor));
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Handle edit button visibility and actions
            if (layout.getDetails().getEdit() != null) {
                holder.editLayout.setVisibility(View.VISIBLE);
                // The border block is built by AppUtils.createRoundedDrawable from the primary and
                // secondary colors, and the block's icon and label use the primary color.
                holder.editLayout.setBackground(AppUtils.createRoundedDrawable(Color.parseColor(primaryColor), 8, 2, Color.parseColor(secondaryColor)));
                holder.editIcon.setColorFilter(Color.parseColor(primaryColor));
                holder.editText.setTextColor(Color.parseColor(primaryColor));
                holder.editLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleAction(layout, "ACTION_EDIT");
                    }
                });
            } else {
                holder.editLayout.setVisibility(View.GONE);
            }

            // Handle delete button visibility and actions
            if (layout.getDetails().getDelete() != null && layout.getDetails().getDelete()) {
                // Delete shows only when the flag is exactly true; null and false both hide the
                // block.
                holder.deleteLayout.setBackground(AppUtils.createRoundedDrawable(Color.parseColor(primaryColor), 8, 2, Color.parseColor(secondaryColor)));
                holder.deleteIcon.setColorFilter(Color.parseColor(primaryColor));
                holder.deleteText.setTextColor(Color.parseColor(primaryColor));
                holder.deleteLayout.setVisibility(View.VISIBLE);
            } else {
                holder.deleteLayout.setVisibility(View.GONE);
            }
        }

    }


    /**
     * A null thumb hides the image. Otherwise Picasso loads it scaled to fit and center-cropped,
     * shows default_user until it arrives and applies RoundedBitmapTransformation.
     */
    private void bindThumb(Layout layout, LayoutAdapter.ViewHolder holder) {
        if (layout.getDetails().getThumb() != null) {
            Picasso.with(context).load(layout.getDetails().getThumb())
                    .fit()
                    .centerCrop()
                    .placeholder(context.getResources().getDrawable(R.drawable.default_user))
                    .transform(new RoundedBitmapTransformation(300, 1))
                    .into(holder.thumbIcon);
            holder.thumbIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.thumbIcon.setVisibility(View.GONE);
        }
    }
    private void bindStatus(Layout layout, LayoutAdapter.ViewHolder holder, boolean withBg, String primaryColor, String secondaryColor) {
        // Status text shows only when it is non-null; the color handling below runs either way.
        if (layout.getDetails().getStatus() != null) {
            holder.statusView.setText(layout.getDetails().getStatus());
            holder.statusView.setVisibility(View.VISIBLE);
        }
        else{
            holder.statusView.setVisibility(View.GONE);
        }

        if (withBg) {
            // The background is cast to GradientDrawable, so rounded_corner_tciket must resolve to
            // a shape drawable for the fill color to be set.
            holder.statusView.setBackgroundResource(R.drawable.rounded_corner_tciket);
            GradientDrawable bgShape = (GradientDrawable) holder.statusView.getBackground();
            // A status color fills both the badge and cardView, and AppUtils.isDarkColor turns the
            // text white on dark colors and black on light ones. With no status color, the badge
            // and card take primaryColor and the text takes secondaryColor.
            if (AppUtils.isNotEmpty(layout.getDetails().getStatusColor())) {
                bgShape.setColor(Color.parseColor(layout.getDetails().getStatusColor()));
                holder.cardView.setBackgroundColor(Color.parseColor(layout.getDetails().getStatusColor()));
                if(AppUtils.isDarkColor(Color.parseColor(layout.getDetails().getStatusColor()))){
                    holder.statusView.setTextColor(Color.WHITE);
                }
                else{
                    holder.statusView.setTextColor(Color.BLACK);
                }
            } else {
                bgShape.setColor(Color.parseColor(primaryColor));
                holder.cardView.setBackgroundColor(Color.parseColor(primaryColor));
                holder.statusView.setTextColor(Color.parseColor(secondaryColor));
            }
        } else {
            // Without a background only the text is recolored, and only when a status color is
            // given; otherwise the text keeps its current color.
            if (AppUtils.isNotEmpty(layout.getDetails().getStatusColor())) {
                holder.statusView.setTextColor(Color.parseColor(layout.getDetails().getStatusColor()));
            }
        }
    }


}
