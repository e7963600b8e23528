package com.melromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.FontTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void activityLayoutHoldsTheDetailScreenViews() {
        View root = inflate(R.layout.activity_manpower_detail);
        assertTrue(root.findViewById(R.id.tabLayout) instanceof TabLayout);
        assertTrue(root.findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(root.findViewById(R.id.title) instanceof FontTextView);
        assertTrue(root.findViewById(R.id.iv_back_btn) instanceof ImageView);
        assertTrue(root.findViewById(R.id.ll_container) instanceof LinearLayout);
        assertTrue(root.findViewById(R.id.pb_loader) instanceof ProgressBar);
    }

    @Test
    public void fragmentLayoutTakesTheConnectErrorOverlay() {
        View root = inflate(R.layout.fragment_task_list);
        // BaseFragment adds its connect-error overlay only to a RelativeLayout root.
        assertTrue(root instanceof RelativeLayout);
        View list = root.findViewById(R.id.lv_task);
        assertTrue(list instanceof StickyListHeadersListView);
        assertTrue(list.getParent() instanceof SwipeRefreshLayout);
        assertSame(root.findViewById(R.id.swipe_refresh_layout), list.getParent());
        assertTrue(root.findViewById(R.id.hsv) instanceof HorizontalScrollView);
        assertTrue(root.findViewById(R.id.fab_add) instanceof FloatingActionButton);
        assertTrue(root.findViewById(R.id.error_message) instanceof FontTextView);

        // removeConnectError finds the overlay again by rl_connection.
        View overlay = inflate(R.layout.connect_error_layout);
        assertEquals(R.id.rl_connection, overlay.getId());
        assertTrue(overlay.findViewById(R.id.iv_wifi_error) instanceof ImageView);
    }

    @Test
    public void dialogLayoutHoldsItsCollapsingHeader() {
        View root = inflate(R.layout.dialog_broadcast);
        View toolbar = root.findViewById(R.id.toolbar_layout);
        assertTrue(toolbar instanceof CollapsingToolbarLayout);
        assertTrue(toolbar.getParent() instanceof AppBarLayout);
        assertTrue(root.findViewById(R.id.fab_chat) instanceof FloatingActionButton);
        assertTrue(root.findViewById(R.id.tv_name) instanceof FontBoldTextView);
        assertTrue(root.findViewById(R.id.tv_desc) instanceof FontTextView);
        assertTrue(root.findViewById(R.id.iv_center_icon) instanceof ImageView);
    }

    @Test
    public void itemLayoutsHaveTheRootsTheCodeCastsAndAdds() {
        View row = inflate(R.layout.chat_user_list);
        assertTrue(row.findViewById(R.id.tv_user_name) instanceof FontTextView);
        assertTrue(row.findViewById(R.id.rl_msg_count) instanceof RelativeLayout);
        assertTrue(row.findViewById(R.id.rl_last_msg) instanceof LinearLayout);

        // Report cells are cast to TextView as inflated.
        assertTrue(inflate(R.layout.report_item) instanceof TextView);
        // ManpowerFragment adds ll_header itself as the list header, so it must have no parent.
        View header = inflate(R.layout.ll_header_layout).findViewById(R.id.ll_header);
        assertTrue(header instanceof LinearLayout);
        assertNull(header.getParent());
    }
}
