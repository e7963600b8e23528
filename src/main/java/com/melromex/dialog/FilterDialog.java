/*
 * Shows a filter dialog where the user builds a set of order types and customers, a search text
 * and a status choice, then passes them to an OrderDataCallback on Apply. The constructor takes
 * working copies of the incoming type and customer lists. onCreate wires the views and draws each
 * list as removable tags in a FlowLayout through renderTypes and renderCustomers. The add icons
 * open TypeFilterDialog or CustomerFilterDialog with this dialog as callback; their results come
 * back through onTypeOrdersLoaded and onCustomersLoaded, which replace the working lists in place
 * and redraw. Spinner listeners keep statusValue and priorityValue current, and ticketType decides
 * which filter blocks are shown.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melromex.adapter.GenericSpinnerAdapter;
import com.melromex.callbacks.CustomerListCallback;
import com.melromex.callbacks.OrderDataCallback;
import com.melromex.callbacks.TypeOrderListCallback;
import com.melromex.commons.TrackApplication;
import com.melromex.commons.AppUtils;
import com.melromex.model.Customer;
import com.melromex.model.TypeOrder;
import com.melromex.trackwick.R;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements both picker callbacks so it can hand itself (self) to the pickers it opens and
 * receive their results.
 */
public class FilterDialog extends Dialog implements TypeOrderListCallback, CustomerListCallback {

    private FragmentActivity activity;
    private FilterDialog self;
    /**
     * The picker currently held, if any; it is dismissed and replaced each time the matching add
     * icon is tapped.
     */
    private TypeFilterDialog typePicker;
    private CustomerFilterDialog customerPicker;
    /**
     * Tag containers assigned in onCreate and cleared on every render, so the render methods must
     * not run before onCreate.
     */
    private FlowLayout customerFlow;
    private FlowLayout typeFlow;
    private OrderDataCallback listener;
    /**
     * Working copies of the caller's lists, never null after the constructor; tag removal, the
     * pickers and Clear all edit them in place, and Apply passes snapshots of them.
     */
    private List<TypeOrder> selectedTypes;
    private List<Customer> selectedCustomers;
    private FontEditTextView searchField;
    /**
     * Initial text to prefill; overwritten with the field's contents when Apply is pressed.
     */
    private String searchText;
    /**
     * Holds a spinner label ("All", "Open" or "Close"); an incoming value is restored only when it
     * matches one of these exactly, case included.
     */
    private String statusValue;
    private String ticketType;
    private boolean showStatus = true;
    private boolean showCustomer = true;
    /**
     * Set only by the priority spinner; it starts null, so setupPrioritySpinner has nothing to
     * restore on first show.
     */
    private String priorityValue = null;
    private boolean showPriority;
    /**
     * Delegates with priority hidden and status, customer and ticket data shown.
     */
    public FilterDialog(Context context, OrderDataCallback listener, List<TypeOrder> selectedTypes, List<Customer> selectedCustomers, String searchText, String statusValue, String ticketType) {
        this(context,listener,selectedTypes,selectedCustomers,searchText,statusValue,ticketType,false,true,true,true);
    }

    /**
     * The priority, status and customer show flags are stored; showTicketData is not stored.
     */
    public FilterDialog(Context context, OrderDataCallback listener, List<TypeOrder> selectedTypes, List<Customer> selectedCustomers, String searchText, String statusValue, String ticketType, boolean showPriority, boolean showStatus, boolean showCustomer, boolean showTicketData) {
        super(context);
        // The context must be a FragmentActivity; any other Context makes this cast throw
        // ClassCastException.
        activity = (FragmentActivity)context;
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // Window features must be requested before content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TrackApplication app = (TrackApplication)activity.getApplication();
        self = this;
        this.listener = listener;
        // A null list becomes an empty working list; the copy holds the same TypeOrder objects, so
        // flag changes made on them are seen by the caller too.
        this.selectedTypes = new ArrayList<>();
        if(selectedTypes!=null){
            this.selectedTypes.addAll(selectedTypes);
        }
        this.selectedCustomers = new ArrayList<>();
        if(selectedCustomers!=null){
            this.selectedCustomers.addAll(selectedCustomers);
        }
        this.searchText = searchText;
        this.statusValue = statusValue;
        this.ticketType = ticketType;
        this.showPriority = showPriority;
        this.showStatus = showStatus;
        this.showCustomer = showCustomer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_common_filter);
        View mainLayout = findViewById(R.id.ll_root);
        mainLayout.setBackground(AppUtils.createBorderDrawable(TrackApplication.themeColor,15,2,TrackApplication.themeColor));
        TextView typeLbl = findViewById(R.id.tv_type_heading);
        TextView cstmrLbl = findViewById(R.id.tv_customer_heading);
        customerFlow = findViewById(R.id.flow_group_customer);
        typeFlow = findViewById(R.id.flow_group_type);
        ImageView addTypetn = findViewById(R.id.iv_add_type);
        ImageView addCstmrBtn = findViewById(R.id.iv_add_customer);
        Spinner statusSpn = findViewById(R.id.spn_status);
        Spinner prioritySpinner = findViewById(R.id.spn_priority);
        // Hidden sections are collapsed with GONE so they take no space; their spinners are still
        // looked up and still reset by Clear.
        if(showStatus) {
            setupStatusSpinner(statusSpn);
        } else {
            findViewById(R.id.ll_status).setVisibility(View.GONE);
        }

        if(showPriority) {
            setupPrioritySpinner(prioritySpinner);
        } else {
            findViewById(R.id.ll_priority).setVisibility(View.GONE);
        }

        // This visibility can be overridden below by the ticketType branch, which runs later in
        // onCreate.
        if(showCustomer) {
            findViewById(R.id.ll_customer).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.ll_customer).setVisibility(View.GONE);
        }
         searchField = findViewById(R.id.et_search);
        typeLbl.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.type)));
        cstmrLbl.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.customer)));
        addTypetn.setColorFilter(Color.BLACK);
        addCstmrBtn.setColorFilter(Color.BLACK);
        final LinearLayout cstmrLay=findViewById(R.id.ll_customer);
        // Moves the cursor to the end of the prefilled text, e.g. for "abc" the selection index is
        // 3.
        if (this.searchText != null && searchText.length() > 0) {
            searchField.setText(searchText);
            searchField.setSelection(searchField.getText().toString().length());
        }
        // Marks every already chosen type as selected on the shared TypeOrder objects before the
        // type picker can be opened with this list.
        if(selectedTypes != null && !selectedTypes.isEmpty()){
            for(TypeOrder type : selectedTypes) {
                type.setSelected(true);
            }
        }

        ImageView dismiss = findViewById(R.id.iv_dismiss);
        dismiss.setColorFilter(Color.parseColor("#080808"));
        findViewById(R.id.iv_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Draws the initial tags, or the placeholder text when a list is empty.
        renderTypes(selectedTypes);
        renderCustomers(selectedCustomers);
        findViewById(R.id.tv_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies are passed so that later edits in this dialog or its pickers do not
                // change the lists the receiver got.
                List<TypeOrder> typeList = new ArrayList<>();
                typeList.addAll(selectedTypes);
                List<Customer> customerList = new ArrayList<>();
                customerList.addAll(selectedCustomers);
                // Without a listener the search text is not read and the dialog stays open.
                if(listener != null) {
                    searchText = searchField.getText().toString();
                    listener.onOrderDataLoaded(typeList,customerList,searchText,statusValue);
                    dismiss();
                }
            }
        });

        addTypetn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTypePicker();
            }
        });

        addCstmrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCustomerPicker();
            }
        });

        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the lists in place, blanks the search field and moves both spinners to
                // position 0; when that changes the position, the spinner listeners report "All"
                // and "Low". The dialog stays open.
                selectedTypes.clear();
                selectedCustomers.clear();
                searchField.setText("");
                renderTypes(selectedTypes);
                renderCustomers(selectedCustomers);
                statusSpn.setSelection(0);
                prioritySpinner.setSelection(0);
            }
        });

         // "TEAM" hides the ticket filter block and leaves the customer row as showCustomer set
         // it; "CUST_TICKET" shows the block but hides the customer row; any other value, or null,
         // shows both, which overrides showCustomer=false. Matching is case-sensitive.
         if (ticketType != null) {
            if (ticketType.equals("TEAM")) {
                findViewById(R.id.ll_ticket_filter).setVisibility(View.GONE);
            } else if (ticketType.equals("CUST_TICKET")) {
                findViewById(R.id.ll_ticket_filter).setVisibility(View.VISIBLE);
                cstmrLay.setVisibility(View.GONE);
            } else {
                findViewById(R.id.ll_ticket_filter).setVisibility(View.VISIBLE);
                cstmrLay.setVisibility(View.VISIBLE);
            }

        } else {
             findViewById(R.id.ll_ticket_filter).setVisibility(View.VISIBLE);
             cstmrLay.setVisibility(View.VISIBLE);

         }


        typeFlow.setBackground(AppUtils.createBorderDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray),10,3,Color.WHITE));
        customerFlow.setBackground(AppUtils.createBorderDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray),10,3,Color.WHITE));
        searchField.setBackground(AppUtils.createBorderDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray),10,3,Color.WHITE));

    }

    /**
     * Rebuilds the type tags from typeList. Each tag's remove icon deletes its TypeOrder from
     * selectedTypes with List.remove, which drops the first element equal to it, then redraws the
     * whole list. An empty list shows a centered placeholder instead.
     */
    private void renderTypes(final List<TypeOrder> typeList){
        typeFlow.removeAllViews();
        if(typeList.size() > 0) {
            for (final TypeOrder type : typeList) {
                // Inflated without a parent, so layout_ attributes on the item's root are not
                // applied; addView gives the tag the FlowLayout's default params.
                View tagView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView label = tagView.findViewById(R.id.tv_geo_title);
                label.setText(type.getTitle());
                typeFlow.addView(tagView);
                View delete = tagView.findViewById(R.id.iv_remove_geo);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedTypes.remove(type);
                        renderTypes(selectedTypes);
                    }
                });
            }

        } else {
            FontTextView noItems = new FontTextView(activity);
            noItems.setText(AppUtils.getLabel(activity,activity.getResources().getString(R.string.blank_type)));
            noItems.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            noItems.setGravity(Gravity.CENTER);
            noItems.setPadding(15, 0, 15, 0);
            // Placeholder height is 40dp converted to pixels and truncated, e.g. density 1.5 gives
            // 60 px and 2.625 gives 105 px.
            FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,(int)(activity.getResources().getDisplayMetrics().density * 40));
            noItems.setLayoutParams(flp);
            typeFlow.addView(noItems);
        }
    }

    /**
     * Same scheme as renderTypes for customers: names are the labels and removal edits
     * selectedCustomers.
     */
    private void renderCustomers(final List<Customer> customerList){
        customerFlow.removeAllViews();
        if(customerList.size() > 0) {
            for (final Customer customer : customerList) {
                View tagView = LayoutInflater.from(activity).inflate(R.layout.item_tag_listing, null);
                TextView label = tagView.findViewById(R.id.tv_geo_title);
                label.setText(customer.getName());
                customerFlow.addView(tagView);
                View delete = tagView.findViewById(R.id.iv_remove_geo);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedCustomers.remove(customer);
                        renderCustomers(selectedCustomers);
                    }
                });
            }

        } else {
            FontTextView noItems = new FontTextView(activity);
            noItems.setText(AppUtils.getLabel(activity, activity.getResources().getString(R.string.blank_customer)));
            noItems.setTextColor(activity.getResources().getColor(R.color.caldroid_darker_gray));
            noItems.setGravity(Gravity.CENTER);
            noItems.setPadding(15, 0, 15, 0);
            FlowLayout.LayoutParams flp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,(int)(activity.getResources().getDisplayMetrics().density * 40));
            noItems.setLayoutParams(flp);
            customerFlow.addView(noItems);
        }
    }

    /**
     * Fills the spinner with Low, Medium and High, records the chosen label in priorityValue, then
     * reselects priorityValue by exact string match; e.g. "Medium" selects index 1, while "medium"
     * or null leaves position 0.
     */
    private void setupPrioritySpinner(Spinner spinner) {
        View container = findViewById(R.id.ll_priority);
        container.setVisibility(View.VISIBLE);
        spinner.setBackground(AppUtils.createBorderDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray),10,3,Color.WHITE));
        List<String> items = new ArrayList<>();
        items.add("Low");
        items.add("Medium");
        items.add("High");
        // The adapter gets its own copy of items, so items remains available for the index lookup
        // below.
        GenericSpinnerAdapter hubSpinnerAdapter = new GenericSpinnerAdapter(new ArrayList<>(items), activity, true, 1);
        spinner.setAdapter(hubSpinnerAdapter);
        hubSpinnerAdapter.notifyDataSetChanged();
        // The listener is attached before the restore below, so a restored position is also
        // reported back into priorityValue.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                priorityValue = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if(priorityValue != null && items.size() > 0) {
            int selectedIdx = 0;
            for(String item : items) {
                if(priorityValue.equals(item)) {
                    spinner.setSelection(selectedIdx);
                    break;
                }
                selectedIdx++;
            }
        }
    }

    /**
     * Same pattern as setupPrioritySpinner with All, Open and Close, writing to statusValue; e.g.
     * an incoming "Close" selects index 2.
     */
    private void setupStatusSpinner(Spinner spinner) {
        View container = findViewById(R.id.ll_status);
        container.setVisibility(View.VISIBLE);
        spinner.setBackground(AppUtils.createBorderDrawable(activity.getResources().getColor(R.color.caldroid_darker_gray),10,3,Color.WHITE));
        List<String> items = new ArrayList<>();
        items.add("All");
        items.add("Open");
        items.add("Close");
        GenericSpinnerAdapter hubSpinnerAdapter = new GenericSpinnerAdapter(new ArrayList<>(items), activity, true, 1);
        spinner.setAdapter(hubSpinnerAdapter);
        hubSpinnerAdapter.notifyDataSetChanged();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                statusValue = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The index counts up until a match; no match leaves the spinner at position 0 ("All").
        if(statusValue != null && items.size() > 0) {
            int selectedIdx = 0;
            for(String item : items) {
                if(statusValue.equals(item)) {
                    spinner.setSelection(selectedIdx);
                    break;
                }
                selectedIdx++;
            }
        }
    }

    /**
     * Dismisses and drops any earlier customer picker first, so only one is held at a time, then
     * opens a new one on the live selectedCustomers list with this dialog as callback.
     */
    private void openCustomerPicker() {
        if(customerPicker != null){
            customerPicker.dismiss();
            customerPicker = null;
        }
        customerPicker = new CustomerFilterDialog(activity,self,selectedCustomers);
        customerPicker.show();
    }

    private void openTypePicker() {
        if(typePicker != null){
            typePicker.dismiss();
            typePicker = null;
        }
        // Passes the live selectedTypes list and a fixed "SERVICE" argument, with this dialog as
        // callback.
        typePicker = new TypeFilterDialog(activity,self,selectedTypes,"SERVICE");
        typePicker.show();
    }

    /**
     * Replaces the contents of selectedCustomers while keeping the same list object that was
     * handed to the picker, then redraws the tags.
     */
    @Override
    public void onCustomersLoaded(List<Customer> customerList) {
        selectedCustomers.clear();
        selectedCustomers.addAll(customerList);
        renderCustomers(selectedCustomers);
    }

    @Override
    public void onTypeOrdersLoaded(List<TypeOrder> typeOrderList) {
        selectedTypes.clear();
        selectedTypes.addAll(typeOrderList);
        renderTypes(selectedTypes);
    }
}
