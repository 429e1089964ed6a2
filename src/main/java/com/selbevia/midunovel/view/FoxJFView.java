/*
 * Provides an in-page WeChat entry: a collapsed entry row and an expandable chat panel that
 * answers each user message with fixed replies, plus buttons that show toasts and open WeChat
 * after a delay. The constructors inflate the layout and wire the listeners through initView.
 * setData then supplies the package data, builds the reply entities in makeData, seeds the list
 * and may schedule an automatic expand. show and hidden toggle the whole view, and destroy stops
 * the animations and pending Runnables. The static isToWechat and toWechatTime fields record the
 * last jump to WeChat, and FoxJFDialog also writes toWechatTime. Every action is reported through
 * logUpload using the ids from setData.
 */
package com.selbevia.midunovel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbevia.midunovel.base.util.FoxBaseAnimationUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.view.bean.ChatMsgEntity;
import com.selbevia.midunovel.view.jf.ChatMsgViewAdapter;
import com.selbevia.midunovel.view.video.bean.FoxPackageBaen;

import java.util.ArrayList;
import java.util.List;

/**
 * enter point of wechat
 */
public class FoxJFView extends RelativeLayout {


    private Context mContext;
    private View mViewLayout;
    private LinearLayout ll_jf_enter, ll_jf_container;
    private Button btn_jf_to_wechat;
    private TextView tv_jf_skip;
    /**
     * Delay in seconds before the panel opens by itself, taken from getWechatAutoShowPopup in
     * setData; a value of 0 or less disables the auto-open.
     */
    private int autoShowDialogBox = 0;
    private FoxPackageBaen mFoxPackageBaen;
    /**
     * Set once the panel has been opened, so the delayed auto-open neither opens it again nor logs
     * a second time.
     */
    private boolean isShowed = false;
    private String mSlotId;
    private String mLoadUrl;
    private String mTuiaId;
    private String mPromoteUrl;
    /**
     * Static, so one value is shared by all instances: skipToWechat sets it true, and initView
     * sets it false whenever a FoxJFView is built.
     */
    public static boolean isToWechat = false;
    /**
     * Epoch milliseconds of the last jump, written here and in FoxJFDialog; show resets it to 0.
     */
    public static long toWechatTime = 0;
    private ListView mListViewJF;
    private EditText mEtJFContent;
    private TextView tv_browser_jf_im;
    private Handler mHandler;

    public FoxJFView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public FoxJFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public FoxJFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * init view
     */
    private void initView() {
        mHandler = new Handler();
        // Inflates into this RelativeLayout, so mViewLayout is this view itself and the lookups
        // below search its new children.
        mViewLayout = View.inflate(mContext, R.layout.fox_browser_jf_layout, this);
        ll_jf_enter = mViewLayout.findViewById(R.id.ll_jf_enter);
        ll_jf_container = mViewLayout.findViewById(R.id.ll_jf_container);
        Button btnJfSend = mViewLayout.findViewById(R.id.btn_jf_send);
        mEtJFContent = mViewLayout.findViewById(R.id.et_jf_message);
        mListViewJF = mViewLayout.findViewById(R.id.lv_jf_message_container);
        tv_jf_skip = mViewLayout.findViewById(R.id.tv_jf_skip);
        btn_jf_to_wechat = mViewLayout.findViewById(R.id.btn_jf_to_wechat);
        tv_browser_jf_im = mViewLayout.findViewById(R.id.tv_browser_jf_im);
        TextView tvJFClose = mViewLayout.findViewById(R.id.tv_jf_close);
        // send button
        btnJfSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty argument makes send read the EditText instead.
                send("");
            }
        });
        // close button
        tvJFClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel stays visible while it slides down; it is hidden, and the entry row
                // restored, only when the animation ends.
                FoxBaseAnimationUtil.startTranlateDown(ll_jf_container, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ll_jf_enter.setVisibility(VISIBLE);
                        ll_jf_container.setVisibility(GONE);
                    }
                });
                logUpload(701015, "", "", "");
            }
        });
        // arrow
        ll_jf_enter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs two events; the second carries is_auto "0" for a manual open, unlike the
                // "1" sent by the delayed auto-open in setData.
                showJFDialofBox();
                logUpload(701012, "click", "", "");
                logUpload(701013, "", "0", "");
            }
        });
        // view raw id
        tv_jf_skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logUpload(701014, "", "", "");
                skipToWechat();
            }
        });
        // copy and skip button
        btn_jf_to_wechat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logUpload(701016, "click", "", "");
                skipToWechat();
            }
        });

        // Must follow the findViewById calls, since initData attaches the adapter to mListViewJF.
        initData();
        isToWechat = false;
        // The panel starts collapsed until showJFDialofBox reveals it.
        ll_jf_container.setVisibility(GONE);
    }

    /**
     * Backing list for mAdapter, appended to directly and followed by notifyDataSetChanged; the
     * same reply entities are added on every exchange, so the list can hold one object several
     * times.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<>();
    private ChatMsgViewAdapter mAdapter;

    /**
     * init message list
     */
    private void initData() {
        // Links 1 and 2 append the tapped text plus a fixed reply, while link 3 routes its text
        // through send.
        mAdapter = new ChatMsgViewAdapter(mContext, mDataArrays);
        mAdapter.setOnMessageLinkClickListener(new ChatMsgViewAdapter.MessageLinkClickListener() {
            @Override
            public void onClick01(View textView) {
                ChatMsgEntity entity = null;
                try {
                    entity = new ChatMsgEntity();
                    // false marks an entry created from user input; the fixed replies use true.
                    entity.setMsgType(false);
                    entity.setText(((TextView) textView).getText().toString());
                    mDataArrays.add(entity);
                    // entityGroup02 and entityGroupImage are created by makeData during setData,
                    // so they are null until setData has run.
                    mDataArrays.add(entityGroup02);
                    mDataArrays.add(entityGroupImage);
                    mAdapter.notifyDataSetChanged();
                    // Scrolls to the last row so the newest reply is visible.
                    mListViewJF.setSelection(mListViewJF.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick02(View textView) {
                ChatMsgEntity entity = null;
                try {
                    entity = new ChatMsgEntity();
                    entity.setMsgType(false);
                    entity.setText(((TextView) textView).getText().toString());
                    mDataArrays.add(entity);
                    mDataArrays.add(entityGroup03);
                    mDataArrays.add(entityGroupImage);
                    mAdapter.notifyDataSetChanged();
                    mListViewJF.setSelection(mListViewJF.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick03(View textView) {
                try {
                    // Non-empty link text is used as is; empty text makes send fall back to the
                    // EditText content.
                    send(((TextView) textView).getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mListViewJF.setAdapter(mAdapter);
    }

    private ChatMsgEntity entityGroup01_01;
    private ChatMsgEntity entityGroup01_02;
    private ChatMsgEntity entityGroup02;
    private ChatMsgEntity entityGroup03;
    private ChatMsgEntity entityGroup04;
    /**
     * Reply entities built by makeData: the two group 01 entries seed the list, 02 and 03 follow
     * links 1 and 2, 04 follows typed messages, and entityGroupImage carries the "add_friend"
     * image.
     */
    private ChatMsgEntity entityGroupImage;

    /**
     * Creates fresh entities on every call, so a second setData replaces the shared replies while
     * rows already in the list keep the older objects.
     */
    private void makeData() {
        entityGroup01_01 = new ChatMsgEntity();
        entityGroup01_02 = new ChatMsgEntity();
        entityGroup02 = new ChatMsgEntity();
        entityGroup03 = new ChatMsgEntity();
        entityGroup04 = new ChatMsgEntity();
        entityGroupImage = new ChatMsgEntity();
        final Resources resources = mContext.getResources();
        // If resources are null, the entities are still created but get no text and no message
        // type.
        if (null != resources) {
            entityGroup01_01.setText(resources.getString(R.string.jf_auto_reply_group01_01));
            // The first seed message carries the three link labels next to its text.
            entityGroup01_01.setLink1(resources.getString(R.string.jf_auto_reply_group01_02));
            entityGroup01_01.setLink2(resources.getString(R.string.jf_auto_reply_group01_03));
            entityGroup01_01.setLink3(resources.getString(R.string.jf_auto_reply_group01_04));
            entityGroup01_02.setText(resources.getString(R.string.jf_auto_reply_group01_05));
            entityGroup01_01.setMsgType(true);
            entityGroup01_02.setMsgType(true);
            entityGroup02.setText(resources.getString(R.string.jf_auto_reply_group02_01));
            entityGroup02.setMsgType(true);
            entityGroupImage.setMsgType(true);
            entityGroup03.setText(resources.getString(R.string.jf_auto_reply_group03_01));
            entityGroup03.setMsgType(true);
            entityGroup04.setText(resources.getString(R.string.jf_auto_reply_group04_01));
            entityGroup04.setMsgType(true);
        }
    }

    /**
     * send Msg
     */
    private void send(String textQuestion) {
        String contString = textQuestion;
        // Explicit text wins, otherwise the EditText is used; e.g. tapping send with an empty
        // field leaves contString as "" and nothing is added.
        if (FoxBaseCommonUtils.isEmpty(textQuestion)) {
            contString = mEtJFContent.getText().toString();
        }
        // Each accepted message adds three rows: the user text, entityGroup04 and
        // entityGroupImage.
        if (contString.length() > 0) {
            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate("");
            entity.setName("");
            entity.setMsgType(false);
            entity.setText(contString);
            mDataArrays.add(entity);
            mDataArrays.add(entityGroup04);
            mDataArrays.add(entityGroupImage);
            mAdapter.notifyDataSetChanged();
            // The input is cleared only when a message was actually added.
            mEtJFContent.setText("");
            mListViewJF.setSelection(mListViewJF.getCount() - 1);
        }
    }

    /**
     * show chat box
     */
    public void showJFDialofBox() {
        // Set before the animation so that a pending auto-open sees the panel as already shown.
        isShowed = true;
        ll_jf_enter.setVisibility(GONE);
        ll_jf_container.setVisibility(VISIBLE);
        FoxBaseAnimationUtil.startTranlateUp(ll_jf_container, 500, null);
    }

    /**
     * set data
     */
    public void setData(FoxPackageBaen packageBaen, String slotId, String urlLoad, String url, String tuiaId) {
        // Stores the ids used by logUpload; url is sent as promote_url and urlLoad as url.
        mFoxPackageBaen = packageBaen;
        mSlotId = slotId;
        mLoadUrl = urlLoad;
        mTuiaId = tuiaId;
        mPromoteUrl = url;
        try {
            // A null packageBaen throws here; the catch below prints it, and seeding and the
            // auto-open are skipped.
            autoShowDialogBox = mFoxPackageBaen.getWechatAutoShowPopup();
            makeData();
            entityGroupImage.setImageUrl(mFoxPackageBaen.getWechatImageMap().get("add_friend"));
            // set view id
            tv_jf_skip.setText(mFoxPackageBaen.getWechatId());
            // Seeds the chat with the two group 01 messages before any user input.
            mDataArrays.add(entityGroup01_01);
            mDataArrays.add(entityGroup01_02);
            mAdapter.notifyDataSetChanged();
            // 延迟进行自动弹框
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (autoShowDialogBox > 0 && !isShowed) {
                        showJFDialofBox();
                        logUpload(701013, "", "1", "");
                    }
                }
            }, (autoShowDialogBox * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show JF entry
     */
    public void show() {
        // Logs exposure events for the entry and the WeChat button, restarts the pulse and clears
        // toWechatTime.
        setVisibility(VISIBLE);
        logUpload(701012, "expose", "", "");
        logUpload(701016, "expose", "", "");
        showAnimation();
        toWechatTime = 0;
    }


    /**
     * hiddeen JF entry
     */
    public void hidden() {
        setVisibility(GONE);
    }

    /**
     * 开始动画
     */
    public void showAnimation() {
        // Waits 500 ms so that both views have a size before the scale pivots on their centres.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != tv_browser_jf_im && null != btn_jf_to_wechat) {
                    FoxBaseAnimationUtil.startScaleAnimation(btn_jf_to_wechat, 0.7f, btn_jf_to_wechat.getWidth() * 0.5f, btn_jf_to_wechat.getHeight() * 0.5f);
                    FoxBaseAnimationUtil.startScaleAnimation(tv_browser_jf_im, 0.7f, tv_browser_jf_im.getWidth() * 0.5f, tv_browser_jf_im.getHeight() * 0.5f);
                }
            }
        }, 500);
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        if (null != tv_browser_jf_im && null != btn_jf_to_wechat) {
            FoxBaseAnimationUtil.clearAnimation(btn_jf_to_wechat);
            FoxBaseAnimationUtil.clearAnimation(tv_browser_jf_im);
        }
    }

    /**
     * upload
     */
    private void logUpload(int id, String signType, String isAuto, String stayTime) {
        // Concatenating with "" turns null ids and URLs into the text "null", while slot_id is
        // passed unchanged; optional fields are added only when non-empty.
        FoxBaseMaidianUtil util = FoxBaseMaidianUtil.build(0).set("slot_id", mSlotId).set("order_id", "" + mTuiaId)
                .set("tuiaId", "" + mTuiaId).set("promote_url", "" + mPromoteUrl)
                .set("url", "" + mLoadUrl).set("location", String.valueOf(id));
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

    /**
     * skip to wechat
     */
    private void skipToWechat() {
        try {
            // The flag and timestamp are set first, before any later step can throw.
            isToWechat = true;
            toWechatTime = System.currentTimeMillis();
            String toastDesc = "";
            String wechatId = "";
            if (null != mFoxPackageBaen) {
                toastDesc = mFoxPackageBaen.getToastDesc();
                wechatId = mFoxPackageBaen.getWechatId();
            }
            String copyToast = FoxSDK.getContext().getResources().getString(R.string.js_toast_copy);
            // toast view id
            Toast.makeText(FoxSDK.getContext(), copyToast, Toast.LENGTH_LONG).show();
            final String wechatIdFinal = wechatId;
            final String toastDescFinal = toastDesc;
            // Copy toast now, jump after 1000 ms, hint toast after 3000 ms; the jump gets
            // toastDesc as it was before the js_toast fallback below.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FoxBaseCommonUtils.skipToWechat(wechatIdFinal, toastDescFinal);
                }
            }, 1000);
            // The fallback affects only the 3000 ms toast.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the pulse and removes every pending Runnable, including the auto-open and any delayed
     * jump or toast.
     */
    public void destroy() {
        stopAnimation();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (null != tv_browser_jf_im && null != btn_jf_to_wechat) {
            FoxBaseAnimationUtil.clearAnimation(tv_browser_jf_im);
            FoxBaseAnimationUtil.clearAnimation(btn_jf_to_wechat);
        }
    }


}
