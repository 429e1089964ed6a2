/*
 * Hosts a dialog fragment that shows an image banner from a FoxPackageBaen argument and, when its
 * container is tapped, shows a toast and opens WeChat through FoxBaseCommonUtils after a delay.
 * newInstance stores a Bundle keyed by the JF_* and INFO_DATA constants. onCreateView binds the
 * views, wires the two click handlers, reads the Bundle in initData and starts the button pulse.
 * The first display and each click are reported through logUpload, which reads the id and URL
 * fields that initData fills. Delayed work runs on mHandler, and onDestroy drops it so nothing
 * fires after teardown.
 */
package com.selbevia.midunovel.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbevia.midunovel.base.util.FoxBaseAnimationUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;

/**
 * Wechat receive dialog
 */
public class FoxJFDialog extends DialogFragment {

    /**
     * Bundle keys read by initData; callers building the argument Bundle for newInstance must use
     * these names.
     */
    public static final String JF_TUIAID = "jf_tuiaid";
    public static final String JF_SLOT_ID = "jf_slot_id";
    public static final String JF_URL = "jf_url";
    public static final String JF_PROMOTE_URL = "jf_promote_url";
    public static final String INFO_DATA = "dialog_info_data";
    public static final int OPERATE_TYPE = 2;
    private TextView mTvId;
    private TextView mTvToWechat;
    private Button mBtnClose;
    private FoxWebImageView mFivTitle;
    private LinearLayout mLlcontainer;
    private FoxPackageBaen mFoxPackageBaen;
    private String mSlotId;
    private String mTuiaId;
    private String mUrl;
    private String mPromoteUrl;
    /**
     * Created in onCreate and used for the delayed WeChat jump and hint toast; cleared in
     * onDestroy.
     */
    private Handler mHandler;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the Dialog, for the no-title
        // style and theme to take effect.
        setStyle(STYLE_NO_TITLE, R.style.FoxDialogFragmentStyle);
        // Bound to the thread that calls onCreate, so posted Runnables run on that thread.
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fox_dialog_jf, container, false);
        mTvId = view.findViewById(R.id.tv_jf_id);
        mTvToWechat = view.findViewById(R.id.btn_jf_to_wechat);
        mBtnClose = view.findViewById(R.id.btn_jf_close);
        mFivTitle = view.findViewById(R.id.fiv_jf_title);
        mLlcontainer = view.findViewById(R.id.ll_jf_container);
        // quit
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the fragment is not hidden; dismissAllowingStateLoss does not
                // throw if state was already saved.
                if (!isHidden()) {
                    logUpload(701019, "", "", "");
                    dismissAllowingStateLoss();
                }
            }
        });
        // send to wechat
        mLlcontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Writes the static FoxJFView.toWechatTime, the same field that FoxJFView sets
                    // in its own skipToWechat and resets in show.
                    FoxJFView.toWechatTime = System.currentTimeMillis();
                    logUpload(701018, "", "", "");
                    String toastDesc = "";
                    String wechatId = "";
                    // Without package data both strings stay empty, and the jump still goes ahead
                    // with an empty id.
                    if (null != mFoxPackageBaen) {
                        toastDesc = mFoxPackageBaen.getToastDesc();
                        wechatId = mFoxPackageBaen.getWechatId();
                    }
                    String copyToast = FoxSDK.getContext().getResources().getString(R.string.js_toast_copy);
                    Toast.makeText(FoxSDK.getContext(), copyToast, Toast.LENGTH_LONG).show();
                    final String wechatIdFinal = wechatId;
                    final String toastDescFinal = toastDesc;
                    // Sequence: copy toast now, WeChat jump after 1000 ms, hint toast after 3000
                    // ms; the jump receives toastDesc as it was before the fallback below replaces
                    // an empty value.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FoxBaseCommonUtils.skipToWechat(wechatIdFinal, toastDescFinal);
                        }
                    }, 1000);
                    // The fallback affects only the later hint toast; e.g. an empty getToastDesc()
                    // gives the jump "" but makes the 3000 ms toast show js_toast.
                    if (FoxBaseCommonUtils.isEmpty(toastDesc)) {
                        toastDesc = FoxSDK.getContext().getResources().getString(R.string.js_toast);
                    }
                    final String toastText = toastDesc;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FoxSDK.getContext(), toastText, Toast.LENGTH_SHORT).show();
                        }
                    }, 3000);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FoxSDK.getContext(), "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // initData writes into the views found above, so it has to run after the findViewById
        // calls.
        initData();
        startAnimation();
        return view;
    }

    /**
     * init data
     */
    private void initData() {
        // Without arguments every id field stays null, and logUpload then sends them as the text
        // "null", except slot_id, which is passed as is.
        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }
        try {
            // A value of another type makes this cast throw into the empty catch, so the remaining
            // fields stay unset and the 701017 log below is skipped.
            mFoxPackageBaen = (FoxPackageBaen) bundle.getSerializable(INFO_DATA);
            mTuiaId = bundle.getString(JF_TUIAID);
            mUrl = bundle.getString(JF_URL);
            mSlotId = bundle.getString(JF_SLOT_ID);
            mPromoteUrl = bundle.getString(JF_PROMOTE_URL);
            if (mFoxPackageBaen != null) {
                mFivTitle.setVisibility(View.VISIBLE);
                mFivTitle.setBackgroundDrawable(null);
                // Loads the "popup" entry of the image map through FoxStringUtil.appandUrl, with
                // default_image_background as the fallback drawable.
                mFivTitle.setImageUrl(FoxStringUtil.appandUrl(mFoxPackageBaen.getWechatImageMap().get("popup")), R.drawable.default_image_background);
            }
            // Sent only when the Bundle exists and nothing above threw.
            logUpload(701017, "", "", "");
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * create dialog
     */
    public static FoxJFDialog newInstance(Bundle bundle) {
        FoxJFDialog fragment = new FoxJFDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds the fragment in its own transaction committed with commitAllowingStateLoss, so showing
     * it after onSaveInstanceState does not throw; any other exception is printed and the dialog
     * is not shown.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始动画
     */
    private void startAnimation() {
        // Waits for a layout pass so that getWidth and getHeight are measured; the scale then
        // pivots on the button's centre, e.g. a 200x80 view pivots at (100, 40).
        mTvToWechat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FoxBaseAnimationUtil.startScaleAnimation(mTvToWechat, 0.7f, mTvToWechat.getWidth() * 0.5f, mTvToWechat.getHeight() * 0.5f);
            }
        });
    }

    /**
     * Builds one tracking event from the Bundle fields plus location; the three optional fields
     * are added only when non-empty, and every caller here passes them empty.
     */
    private void logUpload(int location, String signType, String isAuto, String stayTime) {
        // Concatenating with "" turns a null into the text "null"; slot_id gets mSlotId unchanged.
        FoxBaseMaidianUtil util = FoxBaseMaidianUtil.build(0).set("slot_id", mSlotId).set("order_id", "" + mTuiaId)
                .set("tuiaId", "" + mTuiaId).set("promote_url", "" + mPromoteUrl)
                .set("url", "" + mUrl).set("location", String.valueOf(location));
        if (!FoxBaseCommonUtils.isEmpty(signType)) {
            util.set("sign_type", signType);
        }
        if (!FoxBaseCommonUtils.isEmpty(isAuto)) {
            util.set("is_auto", isAuto);
        }
        if (!FoxBaseCommonUtils.isEmpty(stayTime)) {
            util.set("staytime", stayTime);
        }
        util.postDownload(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending WeChat jump and hint toast so that they do not fire after the
        // fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Stays null when onCreateView never ran.
        if (null != mTvToWechat) {
            FoxBaseAnimationUtil.clearAnimation(mTvToWechat);
        }
    }
}
