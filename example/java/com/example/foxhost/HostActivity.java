/*
 * Builds one screen that hosts every kind of SDK ad and SDK screen, each started by its own public
 * method once the activity is set up. onCreate makes a vertical LinearLayout, root, the content
 * view, and most show methods append their ad view to it. The floating ad, the interactive window
 * and the drawer sit over the whole content instead, and several screens come up as fragment
 * dialogs or started activities. Ads kept in fields are reached again later: onBackPressed offers
 * Back to the floating ad and then the web ad, and onDestroy destroys the floating ad, window and
 * web ad before the activity goes. The feed holders are made with the activity and hand their
 * loaded views back through addAd.
 */
package com.example.foxhost;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseSPUtils;
import com.selbevia.midunovel.base.util.xpopup.widget.SmartDragLayout;
import com.selbevia.midunovel.nativead.Ad;
import com.google.gson.Gson;
import com.selbevia.midunovel.nativead.AdCallBack;
import com.selbevia.midunovel.view.FoxActivity;
import com.selbevia.midunovel.view.FoxJFDialog;
import com.selbevia.midunovel.view.FoxJFView;
import com.selbevia.midunovel.view.FoxVideoDialog;
import com.selbevia.midunovel.view.FoxWebViewDialog;
import com.selbevia.midunovel.view.LandActivity;
import com.selbevia.midunovel.view.WebDialogFragment;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.FoxMutualWindowTm;
import com.selbevia.midunovel.view.FoxNsTmListener;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolder;
import com.selbevia.midunovel.view.holder.FoxFloatingWebHolderImpl;
import com.selbevia.midunovel.view.FoxCircleImageView;
import com.selbevia.midunovel.view.FoxDownloadProgressBar;
import com.selbevia.midunovel.view.FoxListener;
import com.selbevia.midunovel.view.FoxShListener;
import com.selbevia.midunovel.view.FoxShView;
import com.selbevia.midunovel.view.FoxSize;
import com.selbevia.midunovel.view.FoxStreamerView;
import com.selbevia.midunovel.view.FoxTbScreen;
import com.selbevia.midunovel.view.video.FoxVideoListener;
import com.selbevia.midunovel.view.video.FoxVideoView;
import com.selbevia.midunovel.view.FoxCustomerTm;
import com.selbevia.midunovel.view.FoxInfoFeedAd;
import com.selbevia.midunovel.view.FoxWallView;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolder;
import com.selbevia.midunovel.view.holder.FoxNativeInfoHolderImpl;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolder;
import com.selbevia.midunovel.view.holder.FoxNativeSplashHolderImpl;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolder;
import com.selbevia.midunovel.view.holder.FoxTempletInfoFeedHolderImpl;
import com.selbevia.midunovel.view.holder.FoxTextLinkHolderImpl;
import com.selbevia.midunovel.view.interfaces.FoxTextLinkHolder;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;

import java.util.Arrays;

/**
 * The example host's screen; it shows each ad kind and screen of the SDK as a host would.
 */
public class HostActivity extends FragmentActivity {
    /**
     * The vertical list that the append methods add to. It is only set in onCreate, so no show
     * method may run before the activity is created. Index 0 is the title, which is why showBanner
     * inserts at 1.
     */
    LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Fox host");
        root.addView(title);
        // showSplash later replaces this content view with the splash, after which root is no
        // longer on screen.
        setContentView(root);
    }

    /** The web ad (nativead): in its own dialog, or embedded in a frame of this screen. */
    public Ad webAd;

    /**
     * With embedded true, a FrameLayout is appended to root and handed to init. With embedded
     * false, frame stays null and init receives null, the dialog mode the field comment describes.
     * RunExample finds the embedded page as the first child of root's last child.
     */
    public void showWebAd(String slotId, boolean embedded, AdCallBack callBack) {
        FrameLayout frame = null;
        if (embedded) {
            frame = new FrameLayout(this);
            // Height 0 with weight 1 makes the frame take all the height left in root after the
            // title and any views added before it.
            root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // A new Ad replaces whatever webAd held before, so onBackPressed and onDestroy only reach
        // the latest one.
        webAd = new Ad("", slotId, "host-user-1");
        // init comes before loadAd. It gets the activity, the frame or null, the AD_URL_NEW
        // constant and the host's callback.
        webAd.init(this, frame, Ad.AD_URL_NEW, callBack);
        webAd.loadAd(this, false);
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the floating ad, and a true from goBack ends the handling here. A
        // null floatingAd skips straight to the web ad.
        if (floatingAd != null && floatingAd.goBack()) {
            return;
        }
        // The web ad gets a synthetic ACTION_DOWN Back event. Only when there is no web ad, or
        // onKeyBack returns false, does the activity handle Back itself, which finishes it.
        // RunExample presses Back four times in a row to step through the web ad's stacked dialogs
        // this way.
        if (webAd == null || !webAd.onKeyBack(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Each ad is null-checked because a screen shows only the ads its caller asked for. All
        // three are destroyed before super.onDestroy, while the activity still exists.
        if (floatingAd != null) {
            floatingAd.destroy();
        }
        if (windowAd != null) {
            windowAd.destroy();
        }
        if (webAd != null) {
            webAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens an ad's landing page in the SDK's browser; key is the ad's, under which the SDK tells
     * it of the page's events.
     */
    public void openLandingPage(String key, String url) {
        // The browser is started through an Intent and is not shown here. A test must take the
        // intent from the started-activity queue and build FoxActivity from it, as RunExample
        // does. starActivity is the SDK method's name as it stands.
        FoxActivity.starActivity(this, key, url, 0);
    }

    /** An H5 page (a video, a game) in the SDK's full-screen dialog; the page's close message goes to onMessage. */
    public void showVideoDialog(String url, FoxVideoDialog.OnDialogMessage onMessage) {
        Bundle args = new Bundle();
        args.putString(FoxVideoDialog.KEY_URL, url);
        // The tag FoxVideoDialog is how RunExample finds the fragment again in the support
        // fragment manager.
        FoxVideoDialog.newInstance(args).setOnMessageListener(onMessage).showAllowingStateLoss(getSupportFragmentManager(), "FoxVideoDialog");
    }

    /** A page in the SDK's plain browser screen. */
    public void openLandActivity(String url) {
        // The URL travels in the BUNDLE_KEY_URL extra. RunExample builds LandActivity from the
        // started intent.
        startActivity(new Intent(this, LandActivity.class).putExtra(LandActivity.BUNDLE_KEY_URL, url));
    }

    /** The WeChat follow panel at the bottom of this screen, with the order's package info. */
    public FoxJFView showWeChatPanel(FoxPackageBaen info, String slotId, String pageUrl, String promoteUrl, String tuiaId) {
        // The panel is appended to root, given its data and shown. It is returned so the caller
        // can read its views and later call destroy on it.
        FoxJFView panel = new FoxJFView(this);
        root.addView(panel);
        panel.setData(info, slotId, pageUrl, promoteUrl, tuiaId);
        panel.show();
        return panel;
    }

    /** The WeChat follow dialog. */
    public void showWeChatDialog(FoxPackageBaen info, String slotId, String pageUrl, String promoteUrl, String tuiaId) {
        Bundle args = new Bundle();
        // putSerializable takes the package info as a Serializable. It travels with the four
        // strings as fragment arguments under FoxJFDialog's keys.
        args.putSerializable(FoxJFDialog.INFO_DATA, info);
        args.putString(FoxJFDialog.JF_SLOT_ID, slotId);
        args.putString(FoxJFDialog.JF_URL, pageUrl);
        args.putString(FoxJFDialog.JF_PROMOTE_URL, promoteUrl);
        args.putString(FoxJFDialog.JF_TUIAID, tuiaId);
        FoxJFDialog.newInstance(args).showAllowingStateLoss(getSupportFragmentManager(), "FoxJFDialog");
    }

    /** A page in the SDK's web dialog: style 0 with a title bar, 1 for a video. */
    public void showWebDialog(String url, int style, FoxWebViewDialog.OnDialogMessage onMessage) {
        Bundle args = new Bundle();
        args.putString(FoxWebViewDialog.KEY_URL, url);
        FoxWebViewDialog dialog = FoxWebViewDialog.newInstance(args).setOnMessageListener(onMessage);
        // The style number is passed on as given. The method comment names only 0 and 1.
        dialog.setDialogState(style);
        dialog.showAllowingStateLoss(getSupportFragmentManager(), "FoxWebViewDialog");
    }

    /** A page in the SDK's other web dialog, the page told the host's user agent mark. */
    public void showWebDialogFragment(String url, String userAgentMark, WebDialogFragment.OnWebCloseListener onClose) {
        Bundle args = new Bundle();
        // These keys are plain strings rather than constants, so they must match what
        // WebDialogFragment reads. RunExample checks that the page's user agent ends with the
        // mark.
        args.putString("url", url);
        args.putString("ua", userAgentMark);
        WebDialogFragment.newInstance(args).setCloseListener(onClose).showWithStateLoss(getSupportFragmentManager(), "WebDialogFragment");
    }

    /**
     * The floating web ad over this screen, 80 dp from the top and 16 dp from the right. Its
     * entrance page is the ad service's, whose address the host was given; the SDK reads it from
     * the preference floating_web_ad_url.
     */
    public FoxFloatingWebHolderImpl floatingAd;

    /**
     * The preference write comes first, because the field comment says the SDK reads the entrance
     * page from floating_web_ad_url. setConfigInfo and setFloatingHost come next, and only then
     * the load. The position arguments are strings: the side right, then 80 and 16 as the
     * distances the field comment gives. A new call replaces floatingAd without destroying the
     * earlier one.
     */
    public void showFloatingAd(String entranceUrl, int slotId, FoxFloatingWebHolder.FloatingWebAdLoadListener listener) {
        FoxBaseSPUtils.getInstance().setString("floating_web_ad_url", entranceUrl);
        floatingAd = new FoxFloatingWebHolderImpl();
        floatingAd.setConfigInfo(HostApp.APP_KEY, HostApp.APP_SECRET);
        floatingAd.setFloatingHost(this);
        floatingAd.loadFloatingWebAd(slotId, "right", "", "80", "16", "", listener);
    }

    /** The interactive window over this screen. */
    public FoxMutualWindowTm windowAd;

    public void showWindowAd(int slotId, FoxNsTmListener listener) {
        // The window is bound to this activity. Its listener is set before loadAd, so it is in
        // place whenever the load reports.
        windowAd = new FoxMutualWindowTm(this, false);
        windowAd.setAdListener(listener);
        windowAd.loadAd(slotId, "host-user-1");
    }

    /** A bottom drawer over this screen, which the user drags open and closed. */
    public SmartDragLayout drawer;

    public void showDrawer(SmartDragLayout.OnCloseListener listener) {
        // The drawer is added to android.R.id.content and not to root, so it lies over the whole
        // screen rather than in the list. Its single child is a TextView 150 px high.
        drawer = new SmartDragLayout(this);
        TextView text = new TextView(this);
        text.setText("Drawer");
        drawer.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
        drawer.setOnCloseListener(listener);
        ((ViewGroup) findViewById(android.R.id.content)).addView(drawer);
    }

    /**
     * The splash ad, as a host's launch screen shows it: full screen, then this screen again
     * (countdown, skip, or the ad's landing page closed).
     */
    public FoxShView showSplash(int slotId, FoxShListener listener) {
        // setContentView swaps root out for the splash. The target class is this activity, so
        // RunExample sees HostActivity started again when the splash ends. setCountTtime(5)
        // matches the five one-second idles RunExample uses to run the countdown out.
        FoxShView splash = new FoxShView(this);
        splash.setCountTtime(5);
        setContentView(splash);
        splash.setTargetClass(this, HostActivity.class);
        splash.setAdListener(listener);
        splash.loadAd(slotId);
        return splash;
    }

    /** A banner at the top of the screen. */
    public FoxStreamerView showBanner(int slotId, FoxListener listener) {
        // Inserted at index 1, right under the title, so the banner sits at the top of the list
        // whatever was added before. Its size follows FoxSize.LANDER_TMBr.
        FoxStreamerView banner = new FoxStreamerView(this, FoxSize.LANDER_TMBr);
        root.addView(banner, 1);
        banner.setAdListener(listener);
        banner.loadAd(slotId, "host-user-1");
        return banner;
    }

    /** An interstitial: its dialog shows once its image has loaded. */
    public FoxTbScreen showInterstitial(int slotId, FoxListener listener) {
        // The screen is not added to root; the method comment says it shows its own dialog once
        // its image has loaded.
        FoxTbScreen screen = new FoxTbScreen(this);
        screen.setAdListener(listener);
        screen.loadAd(slotId);
        return screen;
    }

    /** The reward video: loaded first, played when the user asks for the reward. */
    public FoxVideoView rewardVideo;

    public void loadRewardVideo(String slotId, FoxVideoListener listener) {
        // rewardVideo is only set here, so loadRewardVideo must run before playRewardVideo.
        rewardVideo = new FoxVideoView(this, "host-user-1", "example-app", slotId, null, listener);
        rewardVideo.loadAd();
    }

    public void playRewardVideo() {
        // Playing is gated on checkLocalData. When it returns false the call does nothing and
        // gives no signal.
        if (rewardVideo.checkLocalData()) {
            rewardVideo.openNewVideoTask(this, true);
        }
    }

    /**
     * The widgets: a round image (the attributes its layout gives, wall_shape 1) and a download
     * progress bar.
     */
    public void showWidgets(AttributeSet roundImage, String imageUrl, int progress) {
        // Sizes are raw pixels given to LayoutParams: a 96 x 96 image and a 400 x 80 bar. The
        // image goes in first, so the bar ends up as root's last child and the image as the one
        // before it. RunExample finds both widgets by that order.
        FoxCircleImageView image = new FoxCircleImageView(this, roundImage);
        root.addView(image, new LinearLayout.LayoutParams(96, 96));
        image.setImageUrl(imageUrl, 0);
        FoxDownloadProgressBar bar = new FoxDownloadProgressBar(this);
        root.addView(bar, new LinearLayout.LayoutParams(400, 80));
        bar.setProgress(progress);
    }

    /** A wall (floating) ad: declared in the host's layout (attrs), or made in code (attrs null). */
    public FoxWallView showWallAd(AttributeSet attrs, int slotId, FoxListener listener) {
        // With attrs, the view takes the host layout's attributes. Without them, the int
        // constructor is called with 0.
        FoxWallView wall = attrs != null ? new FoxWallView(this, attrs) : new FoxWallView(this, 0);
        root.addView(wall);
        wall.setAdListener(listener);
        wall.loadAd(slotId, "host-user-1");
        return wall;
    }

    /** A custom ad: the SDK hands the listener the ad's JSON, which the host draws (drawCustomAd). */
    public FoxCustomerTm loadCustomAd(int slotId, FoxNsTmListener listener) {
        FoxCustomerTm ad = new FoxCustomerTm(this);
        ad.setAdListener(listener);
        ad.loadAd(slotId, "host-user-1");
        return ad;
    }

    /** Draws a custom ad's JSON as a line of text, reports it seen, and opens it on a tap. */
    public TextView drawCustomAd(final FoxCustomerTm ad, String json) {
        // Gson fills FoxResponseBean.DataBean from the JSON the custom ad's listener received. A
        // missing title or description field stays null and then shows as the text null.
        final FoxResponseBean.DataBean data = new Gson().fromJson(json, FoxResponseBean.DataBean.class);
        TextView item = new TextView(this);
        item.setText(data.getExtTitle() + ": " + data.getExtDesc());
        item.setOnClickListener(v -> {
            // Every tap reports a click before opening the activity URL, so two taps report two
            // clicks.
            ad.adClicked();
            ad.openFoxActivity(data.getActivityUrl());
        });
        root.addView(item);
        // Exposure is reported once, right after the item joins root, and not on each tap.
        ad.adExposed();
        return item;
    }

    /** An info-feed ad the host draws from an ad's JSON (its image and title), which taps on them open. */
    public LinearLayout showInfoFeedAd(int slotId, String json, FoxListener listener) {
        FoxInfoFeedAd ad = new FoxInfoFeedAd(this);
        // Data, slot id and listener are all set before registerViewForInteraction. That call
        // makes the image and title the tappable views. The null is its interaction listener;
        // RunExample passes one in its own no-data case.
        ad.setData(new Gson().fromJson(json, FoxResponseBean.DataBean.class));
        ad.setAdslotId(slotId);
        ad.setAdListener(listener);
        LinearLayout item = new LinearLayout(this);
        FoxWebImageView image = new FoxWebImageView(this);
        image.setImageUrl(ad.getImageUrl(), 0);
        TextView title = new TextView(this);
        title.setText(ad.getExtTitle());
        item.addView(image);
        item.addView(title);
        root.addView(item);
        ad.registerViewForInteraction(item, Arrays.<View>asList(image, title), null);
        return item;
    }

    /** The holders of the text-link, info-stream, splash and template feed ads. */
    public final FoxTextLinkHolder textLinkHolder = new FoxTextLinkHolderImpl();
    /**
     * The holders are made once with the activity and never replaced. RunExample calls each one's
     * load with its own listener and adds the returned view through addAd.
     */
    public final FoxNativeInfoHolder infoStreamHolder = new FoxNativeInfoHolderImpl();
    public final FoxNativeSplashHolder splashHolder = new FoxNativeSplashHolderImpl();
    public final FoxTempletInfoFeedHolder templetHolder = new FoxTempletInfoFeedHolderImpl();

    /** Adds a loaded ad's view (from a holder's listener) to the screen. */
    public void addAd(View view) {
        root.addView(view);
    }
}
