/*
 * Lets the user edit a set of TypeOrder filters, shown as removable tags in a FlowLayout, and
 * hands the final set to a TypeOrderListCallback on Apply. selectedOrders is the working copy. The
 * add icon opens a TypeFilterDialog with this dialog as its callback, and that dialog returns a
 * new selection through onTypeOrdersLoaded. Every change to the selection ends with renderTags,
 * which rebuilds all tag views from the list.
 */
package com.melromex.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.TypeOrderListCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.TypeOrder;
import com.melromex.trackwick.R;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

@SuppressWarnings("ALL")
public class OrderFilterDialog extends FullScreenDialog implements TypeOrderListCallback {

    private TypeOrderListCallback listener;
    /**
     * Activity used to inflate tag views, read resources and open the picker dialog.
     */
    private FragmentActivity host;
    private List<TypeOrder> selectedOrders;
    private OrderFilterDialog self;
    /**
     * Type picker opened from the add icon. A new one replaces any earlier instance.
     */
    private TypeFilterDialog tagDialog;
    private FlowLayout flowLayout;
    private List<TypeOrder> allOrders = new ArrayList<>();

    public OrderFilterDialog(Context context, TypeOrderListCallback listener, List<TypeOrder> selectedOrders) {
        super(context);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // host is assigned only when the context is one of these two activity types. The next line
        // then reads the application from it.
        if (context instanceof BaseActivity) {
            host = (BaseActivity) context;
        } else if (context instanceof CustomerDetailActivity) {
            host = (CustomerDetailActivity) context;
        }

        TrackApplication app = (TrackApplication) host.getApplication();
        self = this;
        this.listener = listener;
        // The list is copied, so removing tags does not change the caller's list. The TypeOrder
        // objects themselves are shared.
        this.selectedOrders = new ArrayList<>();
        if(selectedOrders != null) {
            this.selectedOrders.addAll(selectedOrders);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_order_filter);
        findViewById(R.id.ll_root).setBackgroundColor(TrackApplication.secondaryColor);
        ImageView add = findViewById(R.id.iv_add_form);
        add.setColorFilter(Color.parseColor("#000000"));
        flowLayout = findViewById(R.id.flow_group);

        if(selectedOrders != null && !selectedOrders.isEmpty()) {
            // Marks every incoming order as selected. Because the objects are shared, the caller's
            // items see the flag too.
            for(TypeOrder selectedOrder: selectedOrders) {
                selectedOrder.setSelected(true);
            }
        }

        renderTags(selectedOrders);

        findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fresh copy, so later edits in this dialog cannot change the list the
                // listener received. Without a listener Apply does nothing and the dialog stays
                // open.
                List<TypeOrder> filtersItems = new ArrayList<>();
                filtersItems.addAll(selectedOrders);
                if (listener != null) {
                    listener.onTypeOrdersLoaded(filtersItems);
                    dismiss();
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderDialog("ORDER");
            }
        });


        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allOrders.isEmpty()) {
                    for (TypeOrder filterOrder : allOrders) {
                        filterOrder.setSelected(false);
                    }
                }
                // Clearing empties the selection and re-renders, which shows the blank
                // placeholder.
                selectedOrders.clear();
                renderTags(selectedOrders);
            }
        });


    }

    /**
     * Removes all views, then adds one tag per order, or a single placeholder line when the list
     * is empty.
     */
    private void renderTags(final List<TypeOrder> tags) {
        flowLayout.removeAllViews();
        if (tags.size() > 0) {
            for (final TypeOrder order : tags) {
                View itemLayout = LayoutInflater.from(host).inflate(R.layout.item_tag_listing, null);
                TextView tvGeoTitle = itemLayout.findViewById(R.id.tv_geo_title);
                tvGeoTitle.setText(order.getTitle());
                flowLayout.addView(itemLayout);
                itemLayout.findViewById(R.id.iv_remove_geo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the tapped order by object identity as List.remove resolves it,
                        // then redraws every tag.
                        selectedOrders.remove(order);
                        for (TypeOrder filterOption : allOrders) {
                            filterOption.setSelected(false);
                        }
                        if (!selectedOrders.isEmpty()) {
                            for (TypeOrder selectedOrder : selectedOrders) {
                                if (selectedOrder.isSelected() && !allOrders.isEmpty()) {
                                    for (TypeOrder filterOrder : allOrders) {
                                        if (selectedOrder.getId().equals(filterOrder.getId())) {
                                            filterOrder.setSelected(true);
                                        }
                                    }
                                }
                            }
                        }
                        renderTags(selectedOrders);
                    }
                });
            }
        } else {
            TextView view = new TextView(host);
            view.setText(AppUtils.localize(host,host.getResources().getString(R.string.blank_task_type)));
            view.setTextColor(host.getResources().getColor(R.color.caldroid_darker_gray));
            view.setGravity(Gravity.CENTER);
            // The placeholder height is 40dp converted to pixels. For example, density 2.0 gives
            // 40 × 2.0 = 80 px.
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) (40 * host.getResources().getDisplayMetrics().density));
            view.setLayoutParams(params);
            flowLayout.addView(view);
        }
    }

    /**
     * Closes any earlier picker, then opens a new one with the current selection, so the picker
     * can show what is already chosen.
     */
    public void showOrderDialog(String tag) {
        if (tagDialog != null) {
            tagDialog.dismiss();
            tagDialog = null;
        }
        tagDialog = new TypeFilterDialog(host, self, selectedOrders, tag);
        tagDialog.show();
    }

    @Override
    public void onTypeOrdersLoaded(List<TypeOrder> list) {
        // Takes a new copy of the picker's result, so the picker's list and this dialog's list
        // stay separate.
        this.selectedOrders = new ArrayList<>();
        this.selectedOrders.addAll(list);
        renderTags(selectedOrders);
    }
}
