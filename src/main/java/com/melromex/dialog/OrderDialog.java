/*
 * A full-screen dialog that creates a new order, or loads and edits an existing one. It collects a
 * title, an order type, a customer, a description, type-specific form fields and a list of
 * products with price, quantity and discount. The host activity opens the type, customer and
 * product pickers and reports each choice back through the callback methods, which rebuild the
 * products area and recompute totals. Product rows are recreated from scratch on every change, so
 * refreshTotals first copies the typed values into productData and renderProducts writes them
 * back. Saving runs validateOrder and the form renderer's validate and submit. onFollowUpLocated
 * fills the request and calls onProgress, and the server's reply arrives in onResponse with the
 * same code.
 */
package com.melromex.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.callbacks.SelectionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.helper.FormFieldRenderer;
import com.melromex.model.Customer;
import com.melromex.model.FollowUp;
import com.melromex.model.GetProductsData;
import com.melromex.model.KeyValue;
import com.melromex.model.KeyValueModel;
import com.melromex.model.OrderGetResponse;
import com.melromex.model.Place;
import com.melromex.model.Product;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.ProductListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.OrderRequest;
import com.melromex.request.Products;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.views.FontButton;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class OrderDialog extends FullScreenDialog implements SelectionCallback, UploadView, ProductListener, FollowUpLocationCallback {
    /**
     * The context from the constructor, cast to FragmentActivity. It supplies resources,
     * translation, the fragment manager for confirm dialogs and the picker dialogs.
     */
    FragmentActivity host;
    /********************************* Initialization ****************************************/
    private TrackApplication app;
    /**
     * Save icon. It is shown for new orders, and for loaded orders only when the response allows
     * editing.
     */
    private ImageView doneIcon;
    private FontEditTextView titleEdit;
    private FontTextView formTypeText;
    private FontEditTextView descriptionEdit;
    private FontTextView customerText;
    private LinearLayout typeDetailsContainer;
    private LinearLayout typeDetailsHeader;
    private FontTextView typeTitleText;
    private FontTextView subTotalText;
    private FontTextView discountText;
    private FontTextView totalText;
    private LinearLayout addProductsContainer;
    private LinearLayout productsLayout;
    private LinearLayout bottomView;
    private LinearLayout actionsContainer;
    private LinearLayout customerContainer;
    private ScrollView scrollContainer;
    private ProgressBar loader;

    private Customer customer;
    /**
     * Rebuilt by validateOrder on every save attempt; validateProducts and onFollowUpLocated then
     * fill this same instance before it is sent.
     */
    private OrderRequest orderRequest;
    /**
     * The current row view for each product id, written by renderProducts and read by
     * refreshTotals and validateProducts to find that row's edit fields.
     */
    private Map<String, View> productViews = new HashMap<>();
    /**
     * A text snapshot of price, discount and quantity per product id. refreshTotals rebuilds it
     * from the rows, and renderProducts writes it back after the rows are recreated.
     */
    private Map<String, GetProductsData> productData = new HashMap<>();
    /**
     * The chosen products in display order; this list is also handed to the product picker as the
     * current selection.
     */
    private List<Product> selectedProducts = new ArrayList<>();
    /**
     * Null means a new order: onCreate shows the form without loading, and saving creates instead
     * of updating.
     */
    private String orderId = null;
    private TypeOrder orderType;
    /**
     * Key of the confirmed action button; ActionConfirmListener writes it just before triggering
     * code 3, which sends it as the new stage.
     */
    String selectedAction = null;
    private OrderGetResponse orderResponse;
    /**
     * Holds the order type id, set whenever a type is chosen or loaded, and passed to the customer
     * selection dialogs.
     */
    private String customerId = null;
    /**
     * True when opened from a customer screen: the customer row is hidden, and validateOrder takes
     * the customer from that activity.
     */
    private boolean fromCustomer;
    /**
     * Lets anonymous listeners pass the dialog itself, where this would refer to the listener.
     */
    private OrderDialog self = this;
    private FormFieldRenderer formRenderer;

    public OrderDialog(Context context, String id, OrderGetResponse orderResponse, boolean fromCustomer) {
        // Android accepts requestFeature only before content is set, so it runs here, ahead of
        // setContentView in onCreate.
        super(context, true);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A context that is not a FragmentActivity fails here with a ClassCastException.
        host = (FragmentActivity) context;
        app = (TrackApplication) host.getApplication();
        this.orderId = id;
        this.orderResponse = orderResponse;
        this.fromCustomer = fromCustomer;
        formRenderer = new FormFieldRenderer(host);
    }

    /********************************* Method Implementation ****************************************/
    private void refreshTotals() {
        // Clearing first makes productData a fresh snapshot of what the rows show now; in the
        // empty case it stays empty.
        productData.clear();
        // With no products or no rows yet, every total reads 0.0 and the loop is skipped.
        if (selectedProducts == null || selectedProducts.isEmpty() || (productViews == null || productViews.size() <= 0)) {
            subTotalText.setText("0.0");
            discountText.setText("0.0");
            totalText.setText("0.0");
            return;
        }
        double subTotal = 0.0;
        double discountTotal = 0.0;
        double total = 0.0;
        for (Product product : selectedProducts) {
            // A product whose row is missing adds nothing and gets no snapshot entry.
            View view = productViews.get(product.getId());
            if (view != null) {
                FontEditTextView quantityEdit = view.findViewById(R.id.et_quantity);
                FontEditTextView discountEdit = view.findViewById(R.id.et_discount);
                FontEditTextView saleEdit = view.findViewById(R.id.et_sale_price);

                if (saleEdit != null && saleEdit.getText().toString().trim().length() > 0) {
                    if (quantityEdit != null && quantityEdit.getText().toString().trim().length() > 0) {
                        // Each product adds salePrice × quantity; for example 12.5 × 4 adds 50.0.
                        // Text that Double.parseDouble cannot read, such as a lone ".", adds
                        // nothing.
                        try {
                            subTotal = subTotal + (Double.parseDouble(saleEdit.getText().toString()) * Double.parseDouble(quantityEdit.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                if (quantityEdit != null && quantityEdit.getText().toString().trim().length() > 0) {
                    if (discountEdit != null && discountEdit.getText().toString().trim().length() > 0) {
                        // Discount is per unit, so it is multiplied by quantity; for example 1.5 ×
                        // 4 adds 6.0 to the discount total. Unreadable text adds nothing.
                        try {
                            discountTotal = discountTotal + (Double.parseDouble(quantityEdit.getText().toString()) * Double.parseDouble(discountEdit.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                // The running total after this product; a row with price 12.5, quantity 4 and
                // discount 1.5 ends at 50.0 - 6.0 = 44.0.
                total = subTotal - discountTotal;
                // Saves the raw trimmed texts, even unreadable ones, so renderProducts can put
                // exactly what was typed back into a rebuilt row.
                productData.put(product.getId(), new GetProductsData(saleEdit.getText().toString().trim(), discountEdit.getText().toString().trim(), quantityEdit.getText().toString().trim()));
            }
        }
        // String.valueOf prints doubles the Java way, such as 44.0, and very large sums in
        // exponent form.
        subTotalText.setText(String.valueOf(subTotal));
        discountText.setText(String.valueOf(discountTotal));
        totalText.setText(String.valueOf(total));
    }

    /**
     * Closes whatever progress indicator the host shows: the upload dialog for BaseActivity,
     * otherwise the loading view of CustomerDetailActivity. Any other host gets nothing.
     */
    private void notifyHostRefresh() {
        if (host instanceof BaseActivity) {
            ((BaseActivity) host).dismissUploadDialog();
        } else if (host instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) host).hideLoading();
        }
    }

    private void renderProducts() {
        // Each call rebuilds every row from selectedProducts, so rows are never duplicated; typed
        // values survive only through productData.
        addProductsContainer.removeAllViews();
        if (selectedProducts != null && !selectedProducts.isEmpty()) {
            addProductsContainer.setVisibility(View.VISIBLE);
            // A copy is walked, so changes to selectedProducts do not affect this loop.
            List<Product> products = new ArrayList<>();
            products.addAll(selectedProducts);
            for (Product product : products) {
                // Inflated without a parent; the row is attached to the container at the end of
                // the loop body.
                final View productView = LayoutInflater.from(host).inflate(R.layout.products_view, null);
                FontTextView productTitleText = productView.findViewById(R.id.tv_title);
                ImageView deleteIcon = productView.findViewById(R.id.iv_delete);
                FontEditTextView quantityEdit = productView.findViewById(R.id.et_quantity);
                FontEditTextView discountEdit = productView.findViewById(R.id.et_discount);
                FontEditTextView saleEdit = productView.findViewById(R.id.et_sale_price);
                LinearLayout productContainer = productView.findViewById(R.id.ll_product_container);
                View view = productView.findViewById(R.id.view_divider);
                // Replaces any older row stored for the same id, so lookups reach the row that is
                // shown now.
                productViews.put(product.getId(), productView);
                productTitleText.setText(product.getTitle());
                // Starts from the product's own price; a snapshot found below overrides price,
                // discount and quantity.
                saleEdit.setText(String.valueOf(product.getSalePrice()));
                // Price and discount get the filter built for 5 integer and 2 decimal places;
                // quantity gets no filter.
                saleEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 2)});
                discountEdit.setFilters(new InputFilter[]{new DecimalInputFilter(5, 2)});
                if (productData != null && !productData.isEmpty()) {
                    GetProductsData data = productData.get(product.getId());
                    if (data != null) {
                        saleEdit.setText(data.getSalePrice());
                        discountEdit.setText(data.getDiscount());
                        quantityEdit.setText(data.getQuantity());

                    }
                }
                // The config flag picks which header colour, bg or slider, fills the row box,
                // divider and fields, matching the choice made for the header in onCreate.
                if (app.getConfig().getUi().isBg()) {
                    productContainer.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                    view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));


                    quantityEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                    discountEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
                    saleEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));

                } else {
                    productContainer.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    view.setBackgroundColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));

                    quantityEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    discountEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                    saleEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
                }

                // Each row's delete icon asks for confirmation before it removes that product.
                deleteIcon.setOnClickListener(v -> ConfirmDialog.createConfirmWithLabel(new ResultListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onStop() {
                                // Runs before the removal so the other rows' typed values are in
                                // productData when the rows are rebuilt.
                                refreshTotals();
                                selectedProducts.remove(product);
                                // Drops the deleted product's snapshot; the second refresh then
                                // recomputes totals from the remaining rows.
                                productData.remove(product.getId());
                                renderProducts();
                                refreshTotals();
                            }
                        }, AppUtils.translate(host, host.getResources().getString(R.string.are_sure)),
                        AppUtils.translate(host, host.getResources().getString(R.string.delete_confirm)) + " " + product.getTitle(),
                        null).show(host.getSupportFragmentManager(),
                        AppUtils.translate(host, host.getResources().getString(R.string.confirm))));
                // The Done key on any of the three fields recomputes totals and hides the
                // keyboard; other editor actions are returned as unhandled.
                saleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                saleEdit.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        refreshTotals();
                        hideKeyboard(saleEdit);
                        return true;
                    }
                    return false;
                });
                quantityEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                quantityEdit.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        refreshTotals();
                        hideKeyboard(quantityEdit);
                        return true;
                    }
                    return false;
                });
                discountEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                discountEdit.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        refreshTotals();
                        hideKeyboard(discountEdit);
                        return true;
                    }
                    return false;
                });
                addProductsContainer.addView(productView);
            }
        } else {
            // An empty selection hides the rows area; the totals are set separately by
            // refreshTotals.
            addProductsContainer.setVisibility(View.GONE);
        }

    }

    private void validateOrder() {
        // A new request for each attempt, so fields from an earlier failed attempt do not carry
        // over.
        orderRequest = new OrderRequest();
        // Checks run in this order: title, then order type, then customer. The first failure shows
        // its toast and nothing is saved.
        if (titleEdit != null && titleEdit.getText().toString().trim().length() > 0) {
            if (orderType != null && orderType.getId() != null) {
                if (fromCustomer) {
                    if (host instanceof CustomerDetailActivity) {
                        CustomerDetailActivity activity = (CustomerDetailActivity) host;
                        // From a customer screen, the customer comes from the host activity
                        // instead of the picker, built from its getScreenTitle and its customer's
                        // name.
                        customer = new Customer(activity.getScreenTitle(), activity.getCustomer().getName(), false);
                    }
                }
                // A customer without an id counts as not selected.
                if (customer != null && customer.getId() != null) {
                    saveOrder();
                } else {
                    ToastHelper.getInstance(host).showWithDuration(AppUtils.translate(host, host.getResources().getString(R.string.pl_sl_customer)), Toast.LENGTH_SHORT);
                }
            } else {
                ToastHelper.getInstance(host).showWithDuration(AppUtils.translate(host, host.getResources().getString(R.string.select_Order_type)), Toast.LENGTH_SHORT);
            }
        } else {
            ToastHelper.getInstance(host).showWithDuration(AppUtils.translate(host, host.getResources().getString(R.string.title_empty)), Toast.LENGTH_SHORT);
        }
    }

    private void saveOrder() {
        // When the type-specific fields fail validation nothing happens; otherwise the host
        // progress is dismissed before submit.
        if (formRenderer != null){
            if (formRenderer.validate()){
                notifyHostRefresh();
                formRenderer.submit();
            }
        }
    }

    // Collects the entered quantities; false when a quantity is missing or nothing was selected
    private boolean validateProducts() {
        List<Products> productlist = new ArrayList<>();
        boolean valid = false;
        // Returns false with a toast when nothing is selected. Stops at the first product with a
        // blank or unreadable quantity or discount. Discount is optional per product.
        if (selectedProducts == null || selectedProducts.isEmpty() || (productViews == null || productViews.size() <= 0)) {
            ToastHelper.getInstance(host).showWithDuration(AppUtils.translate(host, host.getResources().getString(R.string.please_select_at_least_one_product)), Toast.LENGTH_SHORT);
        } else {
            productlist.clear();
            valid = true;
            for (Product product : selectedProducts) {
                View view = productViews.get(product.getId());
                // A product without a row is skipped and does not make validation fail.
                if (view != null) {
                    FontEditTextView quantityEdit = view.findViewById(R.id.et_quantity);
                    FontEditTextView discountEdit = view.findViewById(R.id.et_discount);
                    Products products = null;
                    if (quantityEdit != null && quantityEdit.getText().toString().trim().length() > 0) {
                        try {
                            products = new Products();
                            products.setProductId(product.getId());
                            if (discountEdit != null && discountEdit.getText().toString().trim().length() > 0) {
                                products.setDiscount(Double.valueOf(discountEdit.getText().toString().trim()));
                            }
                            products.setQuantity(Double.valueOf(quantityEdit.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            products = null;
                        }
                    }
                    if (products != null) {
                        productlist.add(products);
                    } else {
                        ToastHelper.getInstance(host).showWithDuration(AppUtils.translate(host, host.getResources().getString(R.string.please_enter)) + " " + product.getTitle(), Toast.LENGTH_SHORT);
                        valid = false;
                        break;
                    }
                }
            }
            // The collected list is stored even when a later product failed; onFollowUpLocated
            // sends nothing unless valid is true.
            if (!productlist.isEmpty()) {
                if (orderRequest != null) {
                    orderRequest.setProducts(productlist);
                }
            }
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_order);
        // Each showing starts with no selection; an edit loads its products afterwards in
        // fillFromResponse.
        selectedProducts.clear();
        View headerLayout = findViewById(R.id.header_layout);
        TextView tittle = (TextView) findViewById(R.id.tv_header_title);
        ImageView homeButton = findViewById(R.id.btnHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });
        doneIcon = findViewById(R.id.iv_done);
        scrollContainer = findViewById(R.id.sv_container);
        loader = findViewById(R.id.pb_loader);
        //common view
        titleEdit = findViewById(R.id.et_title);
        RelativeLayout orderLayout = findViewById(R.id.rl_form_type);
        ImageView orderImage = findViewById(R.id.iv_form_type_arrow);
        formTypeText = findViewById(R.id.tv_form_type);
        descriptionEdit = findViewById(R.id.et_description);
        RelativeLayout descriptionRelative = findViewById(R.id.rl_description_box);
        FontTextView descriptionText = findViewById(R.id.tv_description);
        //order type details
        typeDetailsHeader = findViewById(R.id.ll_type_details_header);
        typeDetailsContainer = findViewById(R.id.ll_type_details);
        typeTitleText = findViewById(R.id.tv_type_title);
        //product
        productsLayout = findViewById(R.id.ll_products);
        ImageView productAddImage = findViewById(R.id.iv_product_add);
        addProductsContainer = findViewById(R.id.ll_add_products);
        subTotalText = findViewById(R.id.tv_sub_total);
        discountText = findViewById(R.id.tv_discount);
        totalText = findViewById(R.id.tv_total);
        //bottom view
        bottomView = findViewById(R.id.rl_bottom_view);
        actionsContainer = findViewById(R.id.ll_actions);
        ImageView customerImage = findViewById(R.id.iv_customer_arrow);
        RelativeLayout customerLayout = findViewById(R.id.rl_customer);
        customerText = findViewById(R.id.tv_customer);
        customerContainer = findViewById(R.id.ll_customer);
        // With the config flag set, the header uses the bg colour behind slider-coloured icons and
        // text, and the form boxes use bg. Without the flag the two colours swap roles.
        if (app.getConfig().getUi().isBg()) {
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            doneIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            AppUtils.setBackgroundColorFromHex(app.getConfig().getUi().getColors().getHeader().getBg(), headerLayout);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getSlider(), tittle);
            titleEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            orderLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            customerLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            orderImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            customerImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            descriptionRelative.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getBg()));
            descriptionText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            productAddImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
        } else {
            homeButton.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            doneIcon.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
            AppUtils.setBackgroundColorFromHex(app.getConfig().getUi().getColors().getHeader().getSlider(), headerLayout);
            AppUtils.applyTextColor(app.getConfig().getUi().getColors().getHeader().getBg(), tittle);
            titleEdit.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            orderLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            customerLayout.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            orderImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            customerImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            descriptionRelative.setBackground(AppUtils.createBackground(app.getConfig().getUi().getColors().getHeader().getSlider()));
            descriptionText.setTextColor(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getSlider()));
            productAddImage.setColorFilter(Color.parseColor(app.getConfig().getUi().getColors().getHeader().getBg()));
        }
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type, product and customer pickers live on the host. Only a BaseActivity or
                // CustomerDetailActivity host opens one, passing this dialog to receive the
                // choice.
                if (host instanceof BaseActivity) {
                    ((BaseActivity) host).showOrderTypeDialog(self, orderType);
                } else if (host instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) host).showOrderTypeDialog(self, orderType);
                }
            }
        });
        productAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host instanceof BaseActivity) {
                    ((BaseActivity) host).showProductPickerDialog(self, orderType.getId(), selectedProducts);
                } else if (host instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) host).showProductPicker(self, orderType.getId(), selectedProducts);
                }
            }
        });
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving starts here; validateOrder decides whether anything is sent.
                validateOrder();
            }
        });
        customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host instanceof BaseActivity) {
                    ((BaseActivity) host).showSelectionDialog(self, customer, customerId, null);
                } else if (host instanceof CustomerDetailActivity) {
                    ((CustomerDetailActivity) host).showCustomerSelectDialog(self, customer, customerId);
                }
            }
        });
        // An existing order either reuses the response given to the constructor or fetches it with
        // code 1; fillFromResponse makes the form visible.
        if (orderId != null) {
            tittle.setText(AppUtils.translate(host, host.getResources().getString(R.string.order_update)));
            if (orderResponse == null) {
                onProgress(1);
            } else {
                fillFromResponse(orderResponse);
            }
        } else {
            // A new order needs no loading, so the form, save icon and bottom area are shown and
            // the loader is hidden at once.
            scrollContainer.setVisibility(View.VISIBLE);
            doneIcon.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
            tittle.setText(AppUtils.translate(host, host.getResources().getString(R.string.create_order)));
        }
    }

    /**
     * Adds one button per server action, labelled with its value. Each button's listener asks for
     * confirmation and then sends that action's key as the stage.
     */
    private void renderActions(List<KeyValueModel> actions) {
        actionsContainer.removeAllViews();
        if (actions != null && !actions.isEmpty()) {
            actionsContainer.setVisibility(View.VISIBLE);
            for (final KeyValueModel keyValueModel : actions) {
                final View actionView = LayoutInflater.from(host).inflate(R.layout.order_action_view, null);
                FontButton actionButton = actionView.findViewById(R.id.btn_action);
                actionButton.setText(keyValueModel.getValue());
                actionButton.setOnClickListener(new OrderActionClickListener(this, keyValueModel));
                actionsContainer.addView(actionView);
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTypeOrderSelected(TypeOrder typeOrder) {
        // Called by the type picker. A null type hides the details and products areas and leaves
        // the customer row as it was.
        orderType = typeOrder;
        if (orderType != null) {
            // Type-specific fields are rebuilt as editable form views from the type's data.
            typeDetailsContainer.removeAllViews();
            if (orderType.getData() != null && !orderType.getData().isEmpty()){
                typeDetailsHeader.setVisibility(View.VISIBLE);
                typeDetailsContainer.addView(formRenderer.buildViewWithoutKey(orderType.getData(), true, null,
                        "order", self));
            } else {
                typeDetailsHeader.setVisibility(View.GONE);
            }
            if (orderType.getTitle() != null){
                typeTitleText.setText(orderType.getTitle());
                formTypeText.setText(orderType.getTitle());
                formTypeText.setTextColor(Color.BLACK);
            }
            productsLayout.setVisibility(View.VISIBLE);
            // Changing type discards every chosen product, row and snapshot, and the totals return
            // to 0.0.
            selectedProducts.clear();
            productViews.clear();
            productData.clear();
            renderProducts();
            refreshTotals();
            customerId = orderType.getId();
            if (fromCustomer){
                customerContainer.setVisibility(View.GONE);
            } else {
                customerContainer.setVisibility(View.VISIBLE);
            }
        } else {
            typeDetailsHeader.setVisibility(View.GONE);
            productsLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onCustomerSelected(Customer customer, boolean firstCustomer) {
        // Stores the picked customer for validateOrder; the firstCustomer flag is not used.
        this.customer = customer;
        customerText.setText(customer.getName());
        customerText.setTextColor(Color.BLACK);
    }

    @Override
    public void onPlaceSelected(Place place) {
    }


    @Override
    public void onTaskTypeSelected(TaskType taskType) {
    }

    @Override
    public void onKeyValueChosen(KeyValue keyValue) {
    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int code) {
        boolean isHandled = false;
        // Every reply hides the loader and any host or app progress before the code is looked at.
        loader.setVisibility(View.GONE);
        notifyHostRefresh();
        AppUtils.dismissProgress(host);
        switch (code) {
            // Codes 0, 2 and 3 are the create, update and stage requests sent by onProgress. A
            // handled reply sets SharedFlags.enabled back to true and closes the dialog.
            case 0:
            case 2:
            case 3:
                isHandled = AppUtils.handleResponse(self, this, requestInfo, response, null, true, code);
                if (isHandled) {
                    SharedFlags.enabled = true;
                    dismiss();
                }
                return;
            // Code 1 is the load request. A handled reply fills the form, and a null order closes
            // the dialog.
            case 1:
                isHandled = AppUtils.handleResponse(self, this, requestInfo, response, null, false, code);
                if (isHandled) {
                    orderResponse = (OrderGetResponse) response;
                    if (orderResponse != null) {
                        fillFromResponse(orderResponse);
                    } else {
                        self.dismiss();
                    }
                }
                return;
            // Other codes are ignored.
            default:
                break;
        }
    }

    /**
     * Fills every field from a loaded order and rebuilds the type details, products and action
     * buttons. The order's edit flag controls the save icon and whether type fields are editable.
     */
    private void fillFromResponse(OrderGetResponse orderGetResponse) {
        scrollContainer.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        if (orderGetResponse != null) {
            orderId = orderGetResponse.getId();
            // The loaded customer and type replace any earlier picks, so saving reuses their ids.
            customer = new Customer(orderGetResponse.getEmpCustomerId(), orderGetResponse.getEmpCustomerTitle(), true);
            orderType = new TypeOrder();
            orderType.setId(orderGetResponse.getOrderFormId());
            orderType.setTitle(orderGetResponse.getOrderformTitle());
            customerId = orderType.getId();

            if (orderGetResponse.isEdit()) {
                doneIcon.setVisibility(View.VISIBLE);
            } else {
                doneIcon.setVisibility(View.GONE);
            }
            typeDetailsContainer.removeAllViews();
            if (orderGetResponse.getData() != null && !orderGetResponse.getData().isEmpty()){
                typeDetailsHeader.setVisibility(View.VISIBLE);
                typeDetailsContainer.addView(formRenderer.buildViewWithoutKey(orderGetResponse.getData(), orderGetResponse.isEdit(), null,
                        "order", self));
            } else {
                typeDetailsHeader.setVisibility(View.GONE);
            }
            titleEdit.setText(orderGetResponse.getTitle());
            // Puts the cursor at the end of the loaded title; the description below gets the same
            // treatment.
            titleEdit.setSelection(titleEdit.getText().length());
            customerText.setText(orderGetResponse.getEmpCustomerTitle());
            customerText.setTextColor(Color.BLACK);
            if (fromCustomer){
                customerContainer.setVisibility(View.GONE);
            } else {
                customerContainer.setVisibility(View.VISIBLE);
            }
            formTypeText.setText(orderGetResponse.getOrderformTitle());
            formTypeText.setTextColor(Color.BLACK);
            typeTitleText.setText(orderGetResponse.getOrderformTitle());
            descriptionEdit.setText(orderGetResponse.getDesc());
            descriptionEdit.setSelection(descriptionEdit.getText().length());
            if (orderGetResponse.getProducts() !=null && !orderGetResponse.getProducts().isEmpty()){
                productsLayout.setVisibility(View.VISIBLE);
                // Products are appended, and each gets a snapshot from the server values so
                // renderProducts shows those instead of the default price. refreshTotals then
                // rebuilds the snapshot from the rows.
                for (Product product : orderGetResponse.getProducts()) {
                    selectedProducts.add(product);
                    productData.put(product.getId(), new GetProductsData(String.valueOf(product.getSalePrice()),
                            String.valueOf(product.getDiscount()), String.valueOf(product.getQuantity())));
                }
                renderProducts();
                refreshTotals();
            }
            // Runs even when there are no products; a null or empty action list hides the buttons.
            renderActions(orderGetResponse.getAction());
        }
    }

    @Override
    public void onProgress(int code) {
        // Each code starts one request, and its reply comes back to onResponse with the same code.
        // Codes 0, 2 and 3 set SharedFlags.enabled to false until a handled reply resets it. Codes
        // outside 0 to 3 do nothing.
        switch (code) {
            case 0:
                SharedFlags.enabled = false;
                ApiCaller.getInstance().createOrder(self, orderRequest, app.getEmployee(), code);
                return;
            case 1:
                // Shows the loader that onResponse hides again.
                loader.setVisibility(View.VISIBLE);
                ApiCaller.getInstance().getOrder(self, orderId, app.getEmployee(), code);
                return;
            case 2:
                SharedFlags.enabled = false;
                ApiCaller.getInstance().updateOrder(self, orderRequest, app.getEmployee(), orderId, code);
                return;
            // Sends selectedAction, which ActionConfirmListener sets just before calling this
            // code.
            case 3:
                SharedFlags.enabled = false;
                AppUtils.showProgress(AppUtils.translate(host, host.getResources().getString(R.string.loading)), false,
                        host);
                ApiCaller.getInstance().updateOrderStage(self, app.getEmployee(), orderId, selectedAction, code);
                return;
        }
    }

    @Override
    public void onKeyValueEdited(KeyValue keyValue) {
    }

    @Override
    public void onKeyValueRemoved(KeyValue keyValue) {
    }

    @Override
    public void onRetry(int code) {
    }

    @Override
    public void onProductSelected(Product product) {
        // Captures the typed values of the current rows before the new product triggers a full
        // rebuild; the new row starts from its own sale price.
        refreshTotals();
        selectedProducts.add(product);
        renderProducts();
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    /**
     * Attached to the price and discount fields; it is a non-static inner class of the dialog.
     */
    public class DecimalInputFilter implements InputFilter {
        Pattern pattern;

        public DecimalInputFilter(int intLength, int decLength) {
            // For intLength 5 and decLength 2 this allows up to 4 integer digits and, after a
            // point, up to 1 decimal digit. The other alternatives accept blank text or a lone
            // point.
            pattern = Pattern.compile("[0-9]{0," + (intLength - 1) + "}+((\\.[0-9]{0," + (decLength - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // Tests dest, the field's text before this edit, not the text the edit would produce.
            // On a mismatch the inserted characters become an empty string, while null keeps the
            // edit as typed.
            if (!pattern.matcher(dest).matches()) {
                return "";
            }
            return null;
        }
    }

    /**
     * Any failure while hiding the keyboard is ignored.
     */
    private void hideKeyboard(FontEditTextView editText) {
        try {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onFollowUpLocated(FollowUp followUp, Location location) {
        // Products are checked first. On failure validateProducts has already shown its toast, and
        // the host progress is dismissed below.
        boolean valid = validateProducts();
        if (valid && orderRequest != null) {
            // for standard fields from basic order (type, products, customer, title, description)
            orderRequest.setTitle(titleEdit.getText().toString().trim());
            // validateOrder requires an order type before saving gets this far.
            orderRequest.setOrderFormId(orderType.getId());
            // A blank description is left unset. Text of only spaces passes this check and is sent
            // trimmed to an empty string.
            if (!descriptionEdit.getText().toString().isEmpty()) {
                orderRequest.setDescription(descriptionEdit.getText().toString().trim());
            }
            // for type additional details
            if (formRenderer.getSerializedValues() != null && !formRenderer.getSerializedValues().isEmpty()){
                orderRequest.setData(formRenderer.getSerializedValues());
            }
            // customer comes from validateOrder, the picker or a loaded order, and validateOrder
            // has already checked that it has an id.
            orderRequest.setEmpCustomerId(customer.getId());
            // An order id, from the constructor or a loaded response, selects update (code 2);
            // otherwise the order is created (code 0).
            if (orderId != null) {
                onProgress(2);
            } else {
                onProgress(0);
            }
        } else {
            notifyHostRefresh();
        }
    }
}
