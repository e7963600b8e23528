package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.request.OrderRequest;
import com.melromex.request.Products;
import com.melromex.request.TicketRequest;
import com.melromex.response.AppChannel;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of orders, service requests and places, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersTicketsPlacesJobsTest {

    private AppHost host;
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        main = host.signIn();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void orderIsPlacedOnItsFormListedMovedOnAStageAndNoted() throws Exception {
        open("employee_orders");
        main.findViewById(R.id.fab_add).performClick();
        settle();
        Dialog order = ShadowDialog.getLatestDialog();
        ((TextView) order.findViewById(R.id.et_title)).setText("Monthly stock");
        order.findViewById(R.id.rl_form_type).performClick();
        settle();
        pick(ShadowDialog.getLatestDialog(), R.id.lv_task_type, "Sales order");
        order.findViewById(R.id.ll_type_details).findViewById(R.id.tv_right_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        order.findViewById(R.id.iv_product_add).performClick();
        settle();
        pick(ShadowDialog.getLatestDialog(), R.id.lv_task_type, "Cough syrup 100 ml");
        TextView quantity = order.findViewById(R.id.ll_add_products).findViewById(R.id.et_quantity);
        // An unreadable quantity adds nothing to the totals.
        quantity.setText(".");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        quantity.setText("4");
        // The discount is per unit: 4 x 5 off.
        ((TextView) order.findViewById(R.id.ll_add_products).findViewById(R.id.et_discount)).setText("5");
        order.findViewById(R.id.rl_customer).performClick();
        settle();
        pick(ShadowDialog.getLatestDialog(), R.id.lv_task_type, "Blue Lake Pharmacy");
        order.findViewById(R.id.iv_done).performClick();
        settle();
        ListView list = main.findViewById(R.id.lv_orders);
        assertEquals("Monthly stock", text(row(list, 0), R.id.tv_title));
        assertEquals("320.0", text(row(list, 0), R.id.tv_total));

        row(list, 0).findViewById(R.id.ll_top_container).performClick();
        settle();
        press(ShadowDialog.getLatestDialog(), "Confirmed");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        settle();
        assertEquals("Confirmed", text(row(list, 0), R.id.tv_stage));
        row(list, 0).findViewById(R.id.ll_top_container).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fab_notes).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((TextView) notes.findViewById(R.id.et_comment)).setText("Deliver before noon");
        notes.findViewById(R.id.ll_submit).performClick();
        settle();
        row(list, 0).findViewById(R.id.ll_top_container).performClick();
        settle();
        assertEquals("Deliver before noon", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_comment_desc));
    }

    @Test
    public void orderNotificationOpensTheOrder() throws Exception {
        Products line = new Products();
        line.setProductId("PRD1");
        line.setQuantity(2.0);
        OrderRequest request = new OrderRequest();
        request.setTitle("Strips for the clinic");
        request.setOrderFormId("FRM-ORDER");
        request.setProducts(List.of(line));
        GenericResponse created = host.call(api -> api.createOrder(host.listener(), request, host.app.getEmployee(), 0));
        Intent tap = new Intent(host.app, BaseActivity.class).putExtra(BaseActivity.EXTRA_NOTIFICATION_ACTION, "order:CH-ORD:" + created.getD());
        host.open(BaseActivity.class, tap);
        settle();
        assertEquals("Strips for the clinic", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
    }

    @Test
    public void seededServiceRequestsOfTheEmployeesCustomersAreListed() throws Exception {
        open("employee_service_request");
        ListView list = main.findViewById(R.id.lv_serReq);
        assertEquals(2, list.getCount());
        assertEquals("Fridge thermostat faulty", text(row(list, 0), R.id.tv_summary));
    }

    @Test
    public void serviceRequestMovesToAStageTakesANoteAndIsSaved() throws Exception {
        TicketRequest request = new TicketRequest();
        request.setServiceTypeId("FRM-REPAIR");
        request.setData(Map.of("customer", "CUS2", "title", "Fridge not cooling", "priority", "High"));
        host.call(api -> api.updateTicket(host.listener(), request, host.app.getEmployee(), null, 0));
        open("employee_service_request");
        ListView list = main.findViewById(R.id.lv_serReq);
        assertEquals("Fridge not cooling", text(row(list, 0), R.id.tv_summary));
        row(list, 0).findViewById(R.id.ll_top_container).performClick();
        settle();
        Dialog ticket = ShadowDialog.getLatestDialog();
        ticket.findViewById(R.id.btn_action).performClick();
        settle();
        Dialog stage = ShadowDialog.getLatestDialog();
        ((Spinner) stage.findViewById(R.id.spn_status)).setSelection(1);
        ((TextView) stage.findViewById(R.id.et_comment)).setText("Checked the compressor");
        stage.findViewById(R.id.btn_yes).performClick();
        settle();
        ticket.findViewById(R.id.iv_notes).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.et_comment)).setText("Part ordered");
        note.findViewById(R.id.ll_submit).performClick();
        settle();
        assertEquals("Part ordered", text(ticket.findViewById(R.id.ll_comments), R.id.tv_comment_desc));
        ticket.findViewById(R.id.btn_create).performClick();
        settle();
        assertFalse(ticket.isShowing());
        assertEquals("Visited", text(row(list, 0), R.id.tv_stage));
    }

    @Test
    public void placeIsSearchedAndPickedForADeliveryTask() throws Exception {
        open("employee_task");
        main.showTaskDetailDialog(null, true);
        settle();
        Dialog task = ShadowDialog.getLatestDialog();
        task.findViewById(R.id.rl_task_type).performClick();
        settle();
        pick(ShadowDialog.getLatestDialog(), R.id.lv_task_type, "Delivery");
        task.findViewById(R.id.rl_place_name).performClick();
        settle();
        Dialog places = ShadowDialog.getLatestDialog();
        TextView search = places.findViewById(R.id.et_search);
        search.setText("ware");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(1, ((ListView) places.findViewById(R.id.lv_customer_name)).getCount());
        pick(places, R.id.lv_customer_name, "Warehouse");
        assertEquals("Warehouse", text(task.getWindow().getDecorView(), R.id.tv_place_name));
        assertEquals("9 Hosur Road, Bengaluru", text(task.getWindow().getDecorView(), R.id.et_address));
    }

    // The user's ways through the screens

    /** Opens the channel of type as a tap on its menu row does, and lets its list load. */
    private void open(String type) throws Exception {
        main.selectChannel(channel(type));
        settle();
    }

    private AppChannel channel(String type) {
        for (AppChannel c : main.trackApp.getEmployee().getChannels()) {
            if (c.getChannelType() != null && c.getChannelType().name().equals(type)) {
                return c;
            }
            for (AppChannel s : c.getSubChannel() == null ? java.util.List.<AppChannel>of() : c.getSubChannel()) {
                if (s.getChannelType() != null && s.getChannelType().name().equals(type)) {
                    return s;
                }
            }
        }
        throw new AssertionError("no channel " + type);
    }

    /** Runs the main thread's delayed work (the menu's 250 ms) and lets answers arrive. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < 5; i++) {
            AppHost.idle(100);
        }
    }

    /** Taps the row of the picker's list that shows text, then the picker's done mark. */
    private static void pick(Dialog picker, int list, String text) throws Exception {
        ListView rows = picker.findViewById(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (shows(row, text)) {
                row.performClick();
                picker.findViewById(R.id.iv_done).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " among " + rows.getAdapter().getCount());
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** Taps the button of the dialog that shows text. */
    private static void press(Dialog dialog, String text) throws Exception {
        View button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
