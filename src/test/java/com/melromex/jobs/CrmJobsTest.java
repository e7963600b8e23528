package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melromex.AppHost;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.dialog.FormDialog;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Section D of the jobs: customers, leads and workflow entities, their details, notes, calls and forms. */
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
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(2025, 10, 3);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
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
    }

    /** The list's filter dialog, opened from the header. */
    private static Dialog filter(BaseActivity main) {
        main.findViewById(R.id.iv_filter).performClick();
        return ShadowDialog.getLatestDialog();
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
        Dialog edit = ShadowDialog.getLatestDialog();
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
