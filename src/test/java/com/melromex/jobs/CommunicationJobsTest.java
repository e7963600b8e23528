package com.melromex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cropper.CropImageActivity;
import com.melromex.AppHost;
import com.melromex.commons.CommonUtils;
import com.melromex.response.ChatDetailResponse;
import com.melromex.trackwick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The jobs of chat, broadcasts and embedded web pages, through the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunicationJobsTest extends MenuJobs {

    @Test
    public void chatWritesToAColleagueAndTheThreadListsIt() throws Exception {
        open("employee_message");
        main.findViewById(R.id.fab_chat).performClick();
        settle();
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.lv_messages);
        assertEquals(10, users.getCount());
        click(users, 0);
        Dialog chat = ShadowDialog.getLatestDialog();
        ((TextView) chat.findViewById(R.id.et_msg)).setText("On my way");
        chat.findViewById(R.id.iv_send).performClick();
        settle();
        chat.findViewById(R.id.iv_dismiss).performClick();
        settle();
        ListView threads = main.findViewById(R.id.lv_messages);
        assertEquals(1, threads.getCount());
        assertEquals("On my way", text(row(threads, 0), R.id.tv_last_msg));
        click(threads, 0);
        ListView messages = ShadowDialog.getLatestDialog().findViewById(R.id.lv_messages);
        assertEquals("On my way", text(row(messages, 0), R.id.tv_right_msg));
    }

    @Test
    public void chatPhotoIsUploadedAndSentAsItsStoredFile() throws Exception {
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(CommonUtils.getCameraPermissions());
        open("employee_message");
        main.findViewById(R.id.fab_chat).performClick();
        settle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lv_messages), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_camera).performClick();
        Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity crop = host.open(CropImageActivity.class, cropping).get();
        File photo = new File(host.app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(main).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ChatDetailResponse thread = null;
        for (int i = 0; i < 50 && (thread == null || thread.getChatDetails().isEmpty()); i++) {
            AppHost.idle(100);
            thread = host.call(api -> api.loadChatDetails(host.listener(), host.app.getEmployee(), "EMP2", "BEFORE", null, 0));
        }
        assertTrue(thread.getChatDetails().get(0).getPicture().startsWith(host.server.configUrl().replace("config", "files/")));
    }

    @Test
    public void broadcastOpensItsThreadWhichPollsWithoutRepeatingIt() throws Exception {
        open("employee_broadcast");
        ListView list = main.findViewById(R.id.listView);
        assertEquals("Welcome", text(row(list, 0), R.id.tv_user_name));
        click(list, 0);
        Dialog thread = ShadowDialog.getLatestDialog();
        ListView messages = thread.findViewById(R.id.lv_messages);
        assertEquals(2, messages.getCount());
        // A place message shows its own title with its map.
        assertEquals("Head office, 1 Brigade Road", text(row(messages, 1), R.id.tv_loc_left_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertEquals(2, messages.getCount());
        thread.findViewById(R.id.tv_user_name).performClick();
        settle();
        assertEquals("Vikram Shah", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_creator));
    }

    @Test
    public void webPageChannelLoadsItsSignedPageThroughTheApp() throws Exception {
        open("html_intenal");
        WebView web = main.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(channel("html_intenal").getAction(), url);
        assertEquals(main.trackApp.getEmployee().getAppSessionId(), shadowOf(web).getLastAdditionalHttpHeaders().get("tlp-sid"));
        // The web view asks the page's client for each resource of the channel's host.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<h1>Asha Rao</h1>"));
        // A link on the same host is loaded once, by the page with its headers, not again by the web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?day=1"));
        assertEquals(url + "?day=1", shadowOf(web).getLastLoadedUrl());
    }
}
