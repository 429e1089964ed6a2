/*
 * Shows the follow panel FoxJFView and the dialog FoxJFDialog with package data fetched from
 * StandIn's /screens/wechat, checking what they display, the copy-and-launch of com.tencent.mm and
 * the sdkBuryPoint events they send. The panel and dialog run their steps on delayed main-looper
 * tasks, so tests move the clock with later() between actions. events(count) waits for exactly
 * that many reports, turns each into one comparable line and clears the server, so each call sees
 * only what happened since the previous one.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxGsonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import standin.AdServer;
import support.StandIn;

/** The WeChat follow panel FoxJFView and dialog FoxJFDialog, their jump to WeChat and their events. */
@RunWith(RobolectricTestRunner.class)
public class FoxJFTest {
    private Application app;
    private FragmentActivity activity;
    private FoxPackageBaen info;
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        app = StandIn.startSdk();
        // A plain FragmentActivity hosts both the panel and the dialog fragment.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try (InputStream in = new URL(StandIn.get().url() + "/screens/wechat").openStream()) {
            // The whole response body is read as one string, since the \A delimiter matches only
            // at the start of input, and is parsed into the bean the views take.
            info = FoxGsonUtil.GsonToBean(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), FoxPackageBaen.class);
        }
        pageUrl = StandIn.get().url() + "/landing?orderId=1001";
        // Waits for the SDK's startup traffic before clearing, so it cannot leak into a test's
        // first events() call.
        StandIn.settle();
        StandIn.get().clear();
    }

    private static void later(int seconds) {
        // Moves the main looper's clock forward so tasks posted with a delay up to that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The location and the other fields of each JF event the stand-in received, sorted. */
    private static List<String> events(int count) throws Exception {
        List<String> list = new ArrayList<>();
        for (AdServer.Received r : StandIn.await("/api/v1/activity/sdkBuryPoint", count)) {
            JSONObject json = new JSONObject(r.body).getJSONObject("json");
            // Each line is location, sign_type and is_auto run together, slot, tuiaId and the page
            // URL without the server's base; optString gives an empty string for an absent field,
            // so a location with neither reads "701015  801 ...".
            list.add(json.getString("location") + " " + json.optString("sign_type") + json.optString("is_auto")
                    + " " + json.getString("slot_id") + " " + json.getString("tuiaId") + " " + json.getString("url").replace(StandIn.get().url(), ""));
        }
        // Clearing makes the next events(count) wait only for new reports.
        StandIn.get().clear();
        Collections.sort(list);
        return list;
    }

    private String clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private FoxJFView panel() {
        FoxJFView panel = new FoxJFView(activity);
        activity.setContentView(panel);
        // The panel gets slot "801", the page URL, its promote URL and tuiaId "tuia-1", which
        // every event line then carries.
        panel.setData(info, "801", pageUrl, pageUrl + "&promote=1", "tuia-1");
        panel.show();
        return panel;
    }

    @Test
    public void thePanelShowsTheChatAndItsButtonCopiesTheIdAndOpensWeChat() throws Exception {
        StandIn.install("com.tencent.mm");
        FoxJFView panel = panel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("fox_service_01", ((TextView) panel.findViewById(R.id.tv_jf_skip)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_jf_to_wechat).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.ll_jf_container).getVisibility());
        // Showing the panel sends two exposure events, for locations 701012 and 701016.
        assertEquals("[701012 expose 801 tuia-1 /landing?orderId=1001, 701016 expose 801 tuia-1 /landing?orderId=1001]", events(2).toString());

        later(3); // the data's wechatAutoShowPopup
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_jf_container).getVisibility());
        // The auto-shown chat starts with two messages.
        assertEquals(2, ((ListView) panel.findViewById(R.id.lv_jf_message_container)).getAdapter().getCount());
        // The automatic opening is reported as 701013 with value 1, unlike the manual opening,
        // reported with 0.
        assertEquals("[701013 1 801 tuia-1 /landing?orderId=1001]", events(1).toString());

        panel.findViewById(R.id.btn_jf_to_wechat).performClick();
        // The copy toast appears at once; the clipboard write, the launch and the second toast
        // follow on later looper ticks.
        assertEquals(app.getString(R.string.js_toast_copy), ShadowToast.getTextOfLatestToast());
        later(1);
        assertEquals("fox_service_01", clipboard());
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        later(2);
        // Two seconds after the launch the toast text from the package data is shown.
        assertEquals(info.getToastDesc(), ShadowToast.getTextOfLatestToast());
        assertEquals("[701016 click 801 tuia-1 /landing?orderId=1001]", events(1).toString());
    }

    @Test
    public void theChatAnswersWhatTheUserSendsAndTheLinksTheyTap() throws Exception {
        FoxJFView panel = panel();
        // Discards the two exposure events so the following assertion sees only the click.
        events(2);
        panel.findViewById(R.id.ll_jf_enter).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_jf_container).getVisibility());
        assertEquals("[701012 click 801 tuia-1 /landing?orderId=1001, 701013 0 801 tuia-1 /landing?orderId=1001]", events(2).toString());

        ListView chat = panel.findViewById(R.id.lv_jf_message_container);
        ((EditText) panel.findViewById(R.id.et_jf_message)).setText("你好");
        panel.findViewById(R.id.btn_jf_send).performClick();
        // Row 0 is rendered directly so its first link can be clicked like a user tap.
        View greeting = chat.getAdapter().getView(0, null, chat);
        greeting.findViewById(R.id.tv_chatcontent_link01).performClick();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            rows.add(((TextView) chat.getAdapter().getView(i, null, chat).findViewById(R.id.tv_chatcontent)).getText().toString());
        }
        // The chat then holds two greeting rows, the user's text, a reply, a row with empty text,
        // and the rows the link answered with.
        assertEquals("[" + app.getString(R.string.jf_auto_reply_group01_01) + ", " + app.getString(R.string.jf_auto_reply_group01_05)
                + ", 你好, " + app.getString(R.string.jf_auto_reply_group04_01) + ", , "
                + app.getString(R.string.jf_auto_reply_group01_02) + ", " + app.getString(R.string.jf_auto_reply_group02_01) + ", ]", rows.toString());
        // Row 4, the one with empty text, shows an image.
        assertEquals(View.VISIBLE, chat.getAdapter().getView(4, null, chat).findViewById(R.id.iv_chatcontent).getVisibility());

        panel.findViewById(R.id.tv_jf_close).performClick();
        // The panel collapses only after a delayed step, leaving the entry view visible.
        later(1);
        assertEquals(View.GONE, panel.findViewById(R.id.ll_jf_container).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_jf_enter).getVisibility());
        assertEquals("[701015  801 tuia-1 /landing?orderId=1001]", events(1).toString());
    }

    @Test
    public void theDialogShowsItsImageCopiesTheIdSaysWhenWeChatIsAbsentAndCloses() throws Exception {
        Bundle args = new Bundle();
        // The dialog takes its data and report fields only from these argument keys.
        args.putSerializable(FoxJFDialog.INFO_DATA, info);
        args.putString(FoxJFDialog.JF_SLOT_ID, "801");
        args.putString(FoxJFDialog.JF_TUIAID, "tuia-1");
        args.putString(FoxJFDialog.JF_URL, pageUrl);
        args.putString(FoxJFDialog.JF_PROMOTE_URL, pageUrl + "&promote=1");
        FoxJFDialog dialog = FoxJFDialog.newInstance(args);
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), "jf");
        StandIn.idle();
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.fiv_jf_title).getVisibility());
        // Showing the dialog reports location 701017.
        assertEquals("[701017  801 tuia-1 /landing?orderId=1001]", events(1).toString());

        dialog.getView().findViewById(R.id.ll_jf_container).performClick();
        assertEquals(app.getString(R.string.js_toast_copy), ShadowToast.getTextOfLatestToast());
        later(1);
        assertEquals("fox_service_01", clipboard());
        // No chat app is installed in this test, so after copying the dialog shows this toast in
        // place of launching it.
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
        later(2);
        assertEquals(info.getToastDesc(), ShadowToast.getTextOfLatestToast());

        dialog.getView().findViewById(R.id.btn_jf_close).performClick();
        StandIn.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("jf"));
        // Closing reports two events, 701018 and 701019.
        assertEquals("[701018  801 tuia-1 /landing?orderId=1001, 701019  801 tuia-1 /landing?orderId=1001]", events(2).toString());
    }
}
