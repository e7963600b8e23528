package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.commons.CommonUtils;
import com.melromex.dialog.FormDialog;
import com.melromex.dialog.WorkflowEntityDialog;
import com.melromex.fragment.workflow.WorkflowPagerAdapter;
import com.melromex.model.CustomerNotes;
import com.melromex.model.Layout;
import com.melromex.model.LayoutDetails;
import com.melromex.model.StageData;
import com.melromex.request.EmpCustomerRequest;
import com.melromex.request.WorkFlowEntityDataRequest;
import com.melromex.response.GenericResponse;
import com.melromex.response.AppChannel;
import com.melromex.response.CustomerGetResponse;
import com.melromex.trackwick.R;
import com.yalantis.ucrop.UCropActivity;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The jobs of customers, leads and workflow entities, their details, notes, calls and forms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrmJobsTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void customerListShowsCustomersAndAddCreatesOne() throws Exception {
        BaseActivity main = host.signIn();
        main.openChannel(channel(main, "CH-CUST"));
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ListView list = page.findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 3);
        assertEquals(3, list.getCount());

        page.findViewById(R.id.fab_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> fields.getChildCount() > 0);
        ((TextView) add.findViewById(R.id.et_emp_cust_name)).setText("Lakeview Stores");
        choose(fields.findViewById(R.id.spinner_view), 1);
        ((TextView) fields.findViewById(R.id.et_right_text)).setText("29ABCDE1234F1Z5");
        add.findViewById(R.id.iv_done).performClick();
        locate(main);
        AppHost.await(() -> !add.isShowing());

        main.openChannel(channel(main, "CH-CUST"));
        AppHost.await(() -> list.getCount() == 4);
        assertEquals(4, list.getCount());

        main.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((TextView) filter.findViewById(R.id.et_search)).setText("view");
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 1);
        assertEquals(List.of("Lakeview Stores"), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)));
        // Clear, then a new text: the new text applies.
        filter = filter(main);
        filter.findViewById(R.id.tv_clear).performClick();
        ((TextView) filter.findViewById(R.id.et_search)).setText("Sunrise");
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 1 && texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).contains("Sunrise Traders"));
        assertEquals(1, list.getCount());
        assertEquals(List.of("Sunrise Traders"), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)));
    }

    @Test
    public void customerFiltersPickTheMakerFromTheServerAndAChoiceOfTheForm() throws Exception {
        BaseActivity main = host.signIn();
        main.openChannel(channel(main, "CH-CUST"));
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 3);
        // Created by: a pick from the employees the server lists.
        Dialog filter = filter(main);
        column(filter, 4).findViewById(R.id.iv_add).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView names = pick.findViewById(R.id.lv_session);
        AppHost.await(() -> names.getCount() > 0);
        assertEquals("Asha Rao", texts(names.getAdapter().getView(0, null, names)).get(0));
        names.getAdapter().getView(0, null, names).findViewById(R.id.rl_container).performClick();
        pick.findViewById(R.id.iv_done).performClick();
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        // Category: a choice of the customer form.
        filter = filter(main);
        choose(column(filter, 5).findViewById(R.id.spinner), 1);
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 1);
        assertEquals(List.of("Sunrise Traders"), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)));
        // Another maker picked, the pick opens again on that one.
        filter = filter(main);
        pickAgain(column(filter, 4), 1);
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.lv_session);
        AppHost.await(() -> again.getCount() > 1);
        assertEquals(View.INVISIBLE, again.getAdapter().getView(0, null, again).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.VISIBLE, again.getAdapter().getView(1, null, again).findViewById(R.id.iv_selected).getVisibility());
    }

    @Test
    public void customerCreatedFilterTakesAQuickRangeOrAWholeDay() throws Exception {
        BaseActivity main = host.signIn();
        main.openChannel(channel(main, "CH-CUST"));
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 3);
        Dialog filter = filter(main);
        choose(column(filter, 3).findViewById(R.id.spn_operation), 1);
        column(filter, 3).findViewById(R.id.rl_date).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        choose(range.findViewById(R.id.spn_quick_filter), 0);
        range.findViewById(R.id.btn_apply).performClick();
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        // On a day: Greenfield Hardware, made at noon on 3 November 2025.
        filter = filter(main);
        choose(column(filter, 3).findViewById(R.id.spn_operation), 0);
        column(filter, 3).findViewById(R.id.rl_date).performClick();
        pickDate(2025, 10, 3);
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 1);
        assertEquals(List.of("Greenfield Hardware"), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)));
    }

    @Test
    public void leadFiltersTakeStagesFromAListAndANumberOfTheForm() throws Exception {
        BaseActivity main = host.signIn();
        List<String> ids = new ArrayList<>();
        for (String[] lead : new String[][]{{"Green Valley School", "250000"}, {"Hill Top Clinic", "40000"}, {"Lake Side Cafe", "300000"}}) {
            EmpCustomerRequest request = new EmpCustomerRequest();
            request.setName(lead[0]);
            request.setTags(new HashMap<>(Map.of("value", lead[1])));
            ids.add(host.call(api -> api.createLead(host.listener(), request, host.app.getEmployee(), 0)).getD());
        }
        StageData contacted = new StageData();
        contacted.setTaskId(ids.get(2));
        contacted.setStageId("CONTACTED");
        host.call(api -> api.updateStage(host.listener(), host.app.getEmployee(), contacted, 0));
        main.openChannel(channel(main, "CH-LEAD"));
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 3);
        // Stage: several picked from the form's stages.
        Dialog filter = filter(main);
        column(filter, 5).findViewById(R.id.iv_add).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView stages = pick.findViewById(R.id.lv_session);
        stages.getAdapter().getView(0, null, stages).findViewById(R.id.rl_container).performClick();
        pick.findViewById(R.id.iv_done).performClick();
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
        // Expected value: more than a number.
        filter = filter(main);
        choose(column(filter, 7).findViewById(R.id.spn_operation), 1);
        ((TextView) column(filter, 7).findViewById(R.id.et_search)).setText("100000");
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.await(() -> list.getCount() == 1);
        assertEquals(List.of("Green Valley School"), texts(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)));
        // A second stage added, the pick opens again on both.
        filter = filter(main);
        pickAgain(column(filter, 5), 1);
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.lv_session);
        AppHost.await(() -> again.getCount() > 1);
        for (int i = 0; i < 2; i++) {
            assertEquals(R.drawable.selected, shadowOf(((ImageView) again.getAdapter().getView(i, null, again)
                    .findViewById(R.id.iv_selected)).getDrawable()).getCreatedFromResId());
        }
    }

    /** The list's filter dialog, opened from the header. */
    private static Dialog filter(BaseActivity main) {
        main.findViewById(R.id.iv_filter).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row at position in the column's pick, keeps the pick and opens the pick again. */
    private static void pickAgain(View column, int position) throws InterruptedException {
        column.findViewById(R.id.iv_add).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView rows = pick.findViewById(R.id.lv_session);
        AppHost.await(() -> rows.getCount() > position);
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.rl_container).performClick();
        pick.findViewById(R.id.iv_done).performClick();
        column.findViewById(R.id.iv_add).performClick();
    }

    /** The filter dialog's box for its column at index. */
    private static View column(Dialog filter, int index) {
        return ((ViewGroup) filter.findViewById(R.id.ll_filter_view)).getChildAt(index);
    }

    @Test
    public void customerDetailShowsItsTabsAndEditSavesTheCustomer() throws Exception {
        BaseActivity main = host.signIn();
        main.openChannel(channel(main, "CH-CUST"));
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 3);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_container).performClick();
        Intent open = AppHost.waitForNext(main);
        assertEquals("CUS1", open.getStringExtra("data"));
        CustomerDetailActivity detail = host.open(CustomerDetailActivity.class, open).get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await(() -> pager.getAdapter() != null);
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        AppHost.await(() -> texts(pager).contains("Ravi Kumar"));
        assertTrue(texts(pager).contains("Ravi Kumar"));

        detail.findViewById(R.id.iv_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        TextView name = edit.findViewById(R.id.et_emp_cust_name);
        AppHost.await(() -> name.getText().length() > 0);
        assertEquals("Sunrise Traders", name.getText().toString());
        name.setText("Sunrise Traders Ltd");
        choose(edit.findViewById(R.id.spinner_view), 2);
        ((TextView) edit.findViewById(R.id.ll_tags).findViewById(R.id.et_right_text)).setText("29AAACS1234A1Z1");
        edit.findViewById(R.id.iv_done).performClick();
        AppHost.await(() -> !edit.isShowing());
        CustomerGetResponse saved = host.call(api -> api.getCustomer(host.listener(), host.app.getEmployee(), "CUS1", 0));
        assertEquals("Sunrise Traders Ltd", saved.getName());
        assertEquals("29AAACS1234A1Z1", saved.getTagData().get(1).getValue());
    }

    @Test
    public void leadListAddsALeadAndItsEditFormMovesItsStage() throws Exception {
        BaseActivity main = host.signIn();
        main.openChannel(channel(main, "CH-LEAD"));
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ListView list = page.findViewById(R.id.listView);
        page.findViewById(R.id.fab_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> fields.getChildCount() > 0);
        ((TextView) add.findViewById(R.id.et_emp_cust_name)).setText("Green Valley School");
        choose(fields.findViewById(R.id.spinner_view), 2);
        ((TextView) fields.findViewById(R.id.et_right_text)).setText("250000");
        add.findViewById(R.id.iv_done).performClick();
        locate(main);
        AppHost.await(() -> list.getCount() == 1);
        assertTrue(texts(list).contains("Green Valley School"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_container).performClick();
        LeadDetailActivity detail = host.open(LeadDetailActivity.class, AppHost.waitForNext(main)).get();
        AppHost.await(() -> detail.findViewById(R.id.iv_edit).isShown());
        detail.findViewById(R.id.iv_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ViewGroup stages = edit.findViewById(R.id.ll_reff_status);
        AppHost.await(() -> stages.getChildCount() > 0);
        stages.getChildAt(1).findViewById(R.id.tv_title).performClick();
        AppHost.idle(100);
        AppHost.await(() -> edit.findViewById(R.id.pb_loader).getVisibility() == View.GONE);
        assertEquals("Contacted", lead(list).getStatus());
    }

    @Test
    public void leadDetailMovesTheStageAndAddsAContact() throws Exception {
        host.signIn();
        EmpCustomerRequest request = new EmpCustomerRequest();
        request.setName("Hill Top Clinic");
        GenericResponse created = host.call(api -> api.createLead(host.listener(), request, host.app.getEmployee(), 0));
        LeadDetailActivity detail = host.open(LeadDetailActivity.class,
                new Intent(host.app, LeadDetailActivity.class).putExtra("data", created.getD())).get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await(() -> pager.getAdapter() != null);
        assertEquals(5, pager.getAdapter().getCount());
        View stages = pager.getChildAt(0);
        Spinner stage = stages.findViewById(R.id.rl_select).findViewById(R.id.spinner_view);
        AppHost.await(() -> stage.getCount() > 1);
        choose(stage, 3);
        ListView audit = stages.findViewById(R.id.lv_task);
        AppHost.await(() -> audit.getCount() > 0);
        assertEquals(1, audit.getCount());
        assertTrue(texts(audit.getAdapter().getView(0, null, audit)).contains("Stage - Qualified"));

        pager.setCurrentItem(3);
        AppHost.idle(100);
        detail.findViewById(R.id.iv_create).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ViewGroup fields = form.findViewById(R.id.ll_form_details);
        fill(fields, "Meera Nair", "9812345670", "meera@hilltop.example.com", "Administrator");
        form.findViewById(R.id.btn_update).performClick();
        AppHost.await(() -> !form.isShowing());
        AppHost.await(() -> texts(pager.getChildAt(3)).contains("Meera Nair"));
        assertTrue(texts(pager.getChildAt(3)).contains("Meera Nair"));
    }

    @Test
    public void installationsOpenAsStageTabsAndTheirFormHoldsEveryFieldType() throws Exception {
        BaseActivity main = host.signIn();
        main.selectChannel(channel(main, "CH-INST"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ViewPager tabs = page.findViewById(R.id.pager);
        AppHost.await(() -> tabs.getAdapter() != null);
        assertEquals("Scheduled", tabs.getAdapter().getPageTitle(0));
        AppHost.idle(300);
        AppHost.shot(main, "Installations");
        // The add button's form, as the stage tab opens it.
        main.showFollowUpDialog(null, null, "CH-INST", "Add Installations");
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> texts(fields).contains("Parts used"));
        assertTrue(texts(fields).containsAll(List.of("Site location", "Customer signature", "Customer rating", "Parts used")));
        add.dismiss();

        // A filter applied reloads the stage pages, the ones not yet built included.
        main.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((TextView) filter.findViewById(R.id.et_search)).setText("view");
        filter.findViewById(R.id.tv_apply).performClick();
        AppHost.idle(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_filters).getVisibility());

        // Its second grouping, picked from the header's menu, makes the tabs its phases; each lists
        // its phase's installations alone, though another's name holds the phase's word.
        WorkFlowEntityDataRequest civil = new WorkFlowEntityDataRequest();
        civil.setTags(new HashMap<>(Map.of("name", "Wiring check, east wing", "phase", "Civil works")));
        assertTrue(host.call(api -> api.submitWorkflowEntityData(host.listener(), main.trackApp.getEmployee(), 0, civil, "WF-INSTALL")).isS());
        main.findViewById(R.id.iv_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_apply).performClick();
        main.findViewById(R.id.iv_menu).performClick();
        ArrayList<View> phase = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(phase, "Phase", View.FIND_VIEWS_WITH_TEXT);
        phase.get(0).performClick();
        AppHost.idle(300);
        assertEquals("Civil works", tabs.getAdapter().getPageTitle(0));
        tabs.setCurrentItem(1);
        AppHost.await(() -> texts(tabs).contains("Wiring check, east wing"));
        assertEquals(1, java.util.Collections.frequency(texts(tabs), "Wiring check, east wing"));
    }

    @Test
    public void installationFormSendsItsDatesWithTheServersChecksItsChoiceANestedFormAndPhotos() throws Exception {
        BaseActivity main = host.signIn();
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(CommonUtils.getCameraPermissions());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        locate(main);
        main.showFollowUpDialog(null, null, "CH-INST", "Add Installations");
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> texts(fields).contains("Crew"));
        fill(fields, "Rooftop unit");
        // Each date asks the server, which checks it against its holidays and bookings.
        control(fields, "Installation slot", R.id.tv_right_text).performClick();
        pickDate(2026, 11, 25);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        control(fields, "Handover day", R.id.tv_right_text).performClick();
        pickDate(2026, 11, 26);
        control(fields, "Installation window", R.id.rl_date_range).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        range.findViewById(R.id.ll_start_date).performClick();
        pickDate(2026, 11, 24);
        range.findViewById(R.id.ll_end_date).performClick();
        pickDate(2026, 11, 26);
        range.findViewById(R.id.btn_apply).performClick();
        TextView windowCheck = control(fields, "Window check", R.id.et_right_text);
        AppHost.await(() -> windowCheck.length() > 0);
        assertEquals("Christmas (holiday); no other booking", ((TextView) control(fields, "Slot check", R.id.et_right_text)).getText().toString());
        // The choice opens its own field.
        choose(control(fields, "Mounting", R.id.spinner_view), 2);
        choose(control(fields, "Roof type", R.id.spinner_view), 2);
        control(fields, "Earthing test", R.id.iv_add).performClick();
        Dialog row = ShadowDialog.getLatestDialog();
        fill(row.findViewById(R.id.ll_details), "Main pit", "2");
        row.findViewById(R.id.iv_submit).performClick();
        control(fields, "Installed unit photos (with location)", R.id.rl_middle_container).performClick();
        ShadowActivity screen = shadowOf(main);
        Intent camera = screen.getNextStartedActivityForResult().intent;
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropping = screen.getNextStartedActivityForResult().intent;
        UCropActivity crop = host.open(UCropActivity.class, cropping).get();
        AppHost.await(() -> crop.isFinishing());
        screen.receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        control(fields, "Installation report (PDF)", R.id.rl_middle_container).performClick();
        File pdf = new File(host.app.getCacheDir(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        control(fields, "Walkthrough video", R.id.rl_middle_container).performClick();
        File video = new File(host.app.getCacheDir(), "walk.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        add.findViewById(R.id.iv_done).performClick();
        locate(main);
        AppHost.await(() -> !add.isShowing());
        JsonObject saved = lastEntity();
        assertEquals("Working day; no other booking", saved.get("handoverCheck").getAsString());
        assertEquals("3 days, holidays: Christmas; no other booking", saved.get("windowCheck").getAsString());
        assertEquals("26/12/2026", saved.get("handover").getAsString());
        assertEquals("ROOF", saved.get("mounting").getAsString());
        assertEquals("Metal sheet", saved.get("roofType").getAsString());
        assertTrue(saved.get("earthing").getAsString().contains("Main pit"));
        assertTrue(saved.get("unitPhotos").getAsString().contains("/files/"));
        assertTrue(saved.get("report").getAsString().contains("/files/"));
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(saved.get("slot").getAsLong());
        assertEquals(List.of(2026, 11, 25, 10, 30), List.of(slot.get(Calendar.YEAR), slot.get(Calendar.MONTH), slot.get(Calendar.DAY_OF_MONTH),
                slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE)));

        // Reopened, its form shows what it holds, its files included.
        WorkflowEntityDetailActivity detail = host.open(WorkflowEntityDetailActivity.class,
                new Intent(main, WorkflowEntityDetailActivity.class).putExtra("data", lastEntityRecord().get("id").getAsString())).get();
        AppHost.await(() -> detail.findViewById(R.id.iv_edit).isShown());
        detail.findViewById(R.id.iv_edit).performClick();
        Dialog edit = entityForm();
        ViewGroup again = edit.findViewById(R.id.ll_tags);
        AppHost.await(() -> texts(again).contains("Crew"));
        assertEquals("24/12/2026 - 26/12/2026", ((TextView) control(again, "Installation window", R.id.tv_date_range)).getText().toString());
        assertTrue(texts(control(again, "Roof type", R.id.spinner_view)).contains("Metal sheet"));
        assertTrue(texts(control(again, "Earthing test", R.id.ll_sub_body)).contains("Main pit"));
    }

    @Test
    public void installationSiteContactAndCrewArePickedFromTheContactsAndComeBackByName() throws Exception {
        BaseActivity main = host.signIn();
        locate(main);
        main.showFollowUpDialog(null, null, "CH-INST", "Add Installations");
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> texts(fields).contains("Crew"));
        fill(fields, "Lobby unit");
        control(fields, "Site contact", R.id.rl_right_view).performClick();
        pick(0);
        control(fields, "Crew", R.id.rl_add_btn).performClick();
        pick(0, 1);
        assertTrue(texts(fields).containsAll(List.of("Ravi Kumar", "Meena Iyer")));
        add.findViewById(R.id.iv_done).performClick();
        locate(main);
        AppHost.await(() -> !add.isShowing());
        JsonObject saved = lastEntity();
        assertEquals("CON1", saved.get("siteContact").getAsString());
        assertEquals("[\"CON1\",\"CON2\"]", saved.get("crew").getAsString().replace(" ", ""));

        // Its edit form shows them by name again.
        WorkflowEntityDetailActivity detail = host.open(WorkflowEntityDetailActivity.class,
                new Intent(main, WorkflowEntityDetailActivity.class).putExtra("data", lastEntityRecord().get("id").getAsString())).get();
        AppHost.await(() -> detail.findViewById(R.id.iv_edit).isShown());
        detail.findViewById(R.id.iv_edit).performClick();
        ViewGroup edit = entityForm().findViewById(R.id.ll_tags);
        AppHost.await(() -> texts(edit).contains("Crew"));
        assertEquals("Ravi Kumar", ((TextView) control(edit, "Site contact", R.id.tv_right_text)).getText().toString());
        assertTrue(texts(control(edit, "Crew", R.id.ll_add_data)).containsAll(List.of("Ravi Kumar", "Meena Iyer")));
    }

    @Test
    public void workflowListAddsAnEntityThatItsStageTabLists() throws Exception {
        BaseActivity main = host.signIn();
        AppChannel sites = channel(main, "CH-SITE");
        main.openChannel(sites);
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        page.findViewById(R.id.fab_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ViewGroup fields = add.findViewById(R.id.ll_tags);
        AppHost.await(() -> fields.getChildCount() > 0);
        fill(fields, "Whitefield plot", "1200", "Plot 7, Whitefield");
        add.findViewById(R.id.iv_done).performClick();
        ListView list = page.findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 1);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Whitefield plot"));

        sites.setTabKey("stage");
        main.openChannel(sites);
        ViewPager tabs = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.pager);
        AppHost.await(() -> tabs.getAdapter() != null);
        assertEquals("Planned", tabs.getAdapter().getPageTitle(0));
        ListView planned = ((WorkflowPagerAdapter) tabs.getAdapter()).getItem(0).getView().findViewById(R.id.listView);
        AppHost.await(() -> planned.getCount() == 1);
        assertEquals(1, planned.getCount());
        // The system recreates the screen (a rotation, say) with its stage tabs in it.
        main.recreate();
        AppHost.idle(200);
    }

    @Test
    public void workflowEntityDetailMovesTheStageShowsItsValuesEditsAContactAndItself() throws Exception {
        host.signIn();
        WorkFlowEntityDataRequest request = new WorkFlowEntityDataRequest();
        request.setTags(new HashMap<>(Map.of("name", "Whitefield plot", "area", "1200", "address", "Plot 7, Whitefield")));
        String id = host.call(api -> api.submitWorkflowEntityData(host.listener(), host.app.getEmployee(), 0, request, "CH-SITE")).getD();
        String base = host.server.configUrl().replace("/config", "");
        host.call(api -> api.saveForm(host.listener(), host.app.getEmployee(), base + "/emp/contact/save",
                Map.of("name", "Suresh", "mobile", "9812345671", "email", "suresh@example.com", "designation", "Owner"), 0, "parent=" + id));
        WorkflowEntityDetailActivity detail = host.open(WorkflowEntityDetailActivity.class,
                new Intent(host.app, WorkflowEntityDetailActivity.class).putExtra("data", id)).get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await(() -> pager.getAdapter() != null);
        assertEquals(5, pager.getAdapter().getCount());
        Spinner stage = pager.getChildAt(0).findViewById(R.id.rl_select).findViewById(R.id.spinner_view);
        AppHost.await(() -> stage.getCount() > 1);
        choose(stage, 2);
        ListView audit = pager.getChildAt(0).findViewById(R.id.lv_task);
        AppHost.await(() -> audit.getCount() > 0);
        assertTrue(texts(audit.getAdapter().getView(0, null, audit)).contains("Stage - Surveyed"));
        assertTrue(texts(pager.getChildAt(4)).contains("Plot 7, Whitefield"));

        pager.setCurrentItem(3);
        ListView contacts = pager.getChildAt(3).findViewById(R.id.listView);
        AppHost.await(() -> contacts.getCount() == 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_create).getVisibility());
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.ll_container).performClick();
        AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof FormDialog);
        Dialog form = ShadowDialog.getLatestDialog();
        fill(form.findViewById(R.id.ll_form_details), "Suresh", "9812345671", "suresh@example.com", "Partner");
        form.findViewById(R.id.btn_update).performClick();
        AppHost.await(() -> !form.isShowing());
        AppHost.await(() -> values(contacts).contains("Partner"));
        assertTrue(values(contacts).contains("Partner"));

        detail.findViewById(R.id.iv_edit).performClick();
        Dialog edit = entityForm();
        ViewGroup fields = edit.findViewById(R.id.ll_tags);
        AppHost.await(() -> fields.getChildCount() > 0);
        fill(fields, "Whitefield plot", "1500");
        edit.findViewById(R.id.iv_done).performClick();
        for (int i = 0; i < 50 && !"1500".equals(area(id)); i++) {
            AppHost.idle(20);
        }
        assertEquals("1500", area(id));
    }

    /** The site's area as the server now gives it. */
    private String area(String id) throws InterruptedException {
        CustomerGetResponse site = host.call(api -> api.getWorkflowEntity(host.listener(), host.app.getEmployee(), id, 0));
        return site.getTagData().get(1).getValue();
    }

    @Test
    public void customerNoteWithAPdfShowsInTheNotesTabUntilDeleted() throws Exception {
        BaseActivity main = host.signIn();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO);
        CustomerDetailActivity detail = host.open(CustomerDetailActivity.class,
                new Intent(main, CustomerDetailActivity.class).putExtra("data", "CUS1")).get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await(() -> pager.getAdapter() != null);
        pager.setCurrentItem(3);
        View notes = pager.getChildAt(3);
        notes.findViewById(R.id.fab_add_notes).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.et_message)).setText("Signed quotation");
        ((ViewGroup) note.findViewById(R.id.ll_attach)).getChildAt(1).performClick();
        File pdf = new File(host.app.getCacheDir(), "quotation.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 quotation".getBytes(StandardCharsets.US_ASCII));
        ShadowActivity screen = shadowOf(detail);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        note.findViewById(R.id.tv_add).performClick();
        AppHost.await(() -> !note.isShowing());
        ListView list = notes.findViewById(R.id.listView);
        AppHost.await(() -> list.getCount() == 1);
        CustomerNotes saved = (CustomerNotes) list.getAdapter().getItem(0);
        assertEquals("PDF", saved.getType());
        assertTrue(saved.getAttachment().startsWith(host.server.configUrl().replace("/config", "/files/")));

        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_delete).performClick();
        AppHost.idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        AppHost.await(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void customerCallAsksWhomToCallAndTheServerRingsThem() throws Exception {
        BaseActivity main = host.signIn();
        CustomerDetailActivity detail = host.open(CustomerDetailActivity.class,
                new Intent(main, CustomerDetailActivity.class).putExtra("data", "CUS1")).get();
        AppHost.await(() -> detail.findViewById(R.id.iv_call).isShown());
        detail.findViewById(R.id.iv_call).performClick();
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_contacts) != null);
        ListView whom = ShadowDialog.getLatestDialog().findViewById(R.id.lv_contacts);
        assertEquals(2, whom.getCount());
        View ravi = whom.getAdapter().getView(1, null, whom);
        assertEquals("Ravi Kumar", ((TextView) ravi.findViewById(R.id.tv_employee_name)).getText().toString());
        ravi.performClick();
        AppHost.await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Calling Ravi Kumar")));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Calling Ravi Kumar")));
    }

    @Test
    public void stageFormRendersItsFieldsRequiresTheRequiredAndSubmitsTheirValues() throws Exception {
        host.signIn();
        EmpCustomerRequest request = new EmpCustomerRequest();
        request.setName("Lakeside Hotel");
        String id = host.call(api -> api.createLead(host.listener(), request, host.app.getEmployee(), 0)).getD();
        LeadDetailActivity detail = host.open(LeadDetailActivity.class, new Intent(host.app, LeadDetailActivity.class).putExtra("data", id)).get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await(() -> pager.getAdapter() != null);
        Spinner stage = pager.getChildAt(0).findViewById(R.id.rl_select).findViewById(R.id.spinner_view);
        AppHost.await(() -> stage.getCount() > 1);
        choose(stage, 4);
        Dialog form = ShadowDialog.getLatestDialog();
        ViewGroup fields = form.findViewById(R.id.ll_form_details);
        assertEquals(List.of("Closing date *", "Products *", "Repeat customer", "Order value *"), labels(fields));

        form.findViewById(R.id.btn_update).performClick();
        assertEquals("Please select Closing date", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        fields.findViewById(R.id.tv_right_text).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        fields.findViewById(R.id.rl_add_btn).performClick();
        ListView products = ShadowDialog.getLatestDialog().findViewById(R.id.lv_data);
        products.getAdapter().getView(0, null, products).findViewById(R.id.rl_container).performClick();
        products.getAdapter().getView(2, null, products).findViewById(R.id.rl_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_done).performClick();
        ((CheckBox) fields.findViewById(R.id.cb_right)).setChecked(true);
        fill(fields, "480000");
        form.findViewById(R.id.btn_update).performClick();
        AppHost.await(() -> !form.isShowing());

        ListView audit = pager.getChildAt(0).findViewById(R.id.lv_task);
        AppHost.await(() -> audit.getAdapter().getCount() > 0);
        audit.getAdapter().getView(0, null, audit).findViewById(R.id.iv_note).performClick();
        View answers = ShadowDialog.getLatestDialog().findViewById(R.id.ll_form_details);
        assertTrue(texts(answers).containsAll(List.of("24/12/2026", "Installation", "Spares", "480000")));
        assertTrue(((CheckBox) answers.findViewById(R.id.cb_right)).isChecked());
    }

    /** The entity's edit form, under the loader that the detail screen shows while its values load. */
    private static Dialog entityForm() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WorkflowEntityDialog).reduce((a, b) -> b).get();
    }

    /** The view of id in the field that title labels. */
    private static <T extends View> T control(View form, String title, int id) {
        if (form instanceof TextView && ((TextView) form).getText().toString().equals(title)) {
            View field = form;
            while (field.findViewById(id) == null) {
                field = (View) field.getParent();
            }
            return field.findViewById(id);
        }
        for (int i = 0; form instanceof ViewGroup && i < ((ViewGroup) form).getChildCount(); i++) {
            T found = control(((ViewGroup) form).getChildAt(i), title, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets the date on the date dialog just opened and confirms it. */
    private static void pickDate(int year, int month, int day) throws InterruptedException {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    /** Taps the rows of the list dialog just opened and confirms them. */
    private static void pick(int... rows) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_place);
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int row : rows) {
            list.getAdapter().getView(row, null, list).performClick();
        }
        dialog.findViewById(R.id.iv_done).performClick();
    }

    /** The entity the server stored last. */
    private JsonObject lastEntityRecord() throws Exception {
        java.lang.reflect.Method all = com.melromex.stub.StandInServer.class.getDeclaredMethod("all", String.class, java.util.function.Predicate.class);
        all.setAccessible(true);
        List<?> entities = (List<?>) all.invoke(host.server, "entity", null);
        return (JsonObject) entities.get(entities.size() - 1);
    }

    private JsonObject lastEntity() throws Exception {
        return lastEntityRecord().getAsJsonObject("_values");
    }

    /** The labels of the form's fields, in order. */
    private static List<String> labels(View view) {
        List<String> out = new ArrayList<>();
        if (view.getId() == R.id.tv_left_text || view.getId() == R.id.tv_title) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(labels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The values the list's first row shows. */
    private static List<String> values(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getCount() > 0) {
            for (LayoutDetails row : ((Layout) list.getAdapter().getItem(0)).getDetails().getData()) {
                out.add(row.getValue());
            }
        }
        return out;
    }

    /** The lead as the server now gives it. */
    private CustomerGetResponse lead(ListView list) throws InterruptedException {
        String id = ((Layout) list.getAdapter().getItem(0)).getDetails().getId();
        return host.call(api -> api.getLead(host.listener(), host.app.getEmployee(), id, 0));
    }

    /** Picks the item of the drop-down as a tap on it does: the selection, then the layout that reports it. */
    private static void choose(View spinner, int position) throws InterruptedException {
        ((Spinner) spinner).setSelection(position, false);
        spinner.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 600, 120);
        AppHost.idle(10);
    }

    /** Types the values into the form's text fields, in order. */
    private static void fill(ViewGroup form, String... values) {
        List<View> inputs = new ArrayList<>();
        collect(form, inputs);
        for (int i = 0; i < values.length; i++) {
            ((TextView) inputs.get(i)).setText(values[i]);
        }
    }

    private static void collect(View view, List<View> inputs) {
        if (view.getId() == R.id.et_right_text || view.getId() == R.id.et_text_area) {
            inputs.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    /** Every text shown under the view. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The device reports a GPS fix at the office, the way the location provider would. */
    private static void locate(Context context) throws InterruptedException {
        AppHost.idle(100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle(100);
    }

    private static AppChannel channel(BaseActivity main, String id) {
        for (AppChannel c : main.trackApp.getEmployee().getChannels()) {
            if (id.equals(c.getId())) {
                return c;
            }
        }
        throw new AssertionError("no channel " + id);
    }
}
