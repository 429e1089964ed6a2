/*
 * Shows a full-window overlay by adding itself to the Activity's decor view, and hides it by
 * removing itself again. isShow guards both calls, so repeating either does nothing. show()
 * applies the PopupInfo options, runs onCreate the first time, then onShow and the callback's
 * onShow. dismiss() runs onDismiss and then the callback's onDismiss. Back keys and taps outside
 * the first child dismiss the popup when the options allow.
 */
package com.selbevia.midunovel.base.util.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A popup: show() lays it over the whole window of its Activity, dismiss() takes it off. Its
 * first child is the content; around it is the shadow, when it has one.
 */
public abstract class BasePopupView extends FrameLayout {
    private static final int SHADOW_COLOR = 0x7F000000;

    /**
     * Read on every show, key and touch, so options changed between shows take effect on the next
     * one.
     */
    public PopupInfo popupInfo = new PopupInfo();
    /**
     * Set on the first show and never cleared, so onCreate runs once per instance, even across
     * dismiss and show.
     */
    private boolean isCreated;
    private boolean isShow;

    public BasePopupView(@NonNull Context context) {
        super(context);
    }

    public View getPopupContentView() {
        return getChildAt(0);
    }

    public BasePopupView show() {
        if (isShow) {
            return this;
        }
        isShow = true;
        setBackgroundColor(popupInfo.hasShadowBg ? SHADOW_COLOR : Color.TRANSPARENT);
        // The context must be an Activity, or this cast throws ClassCastException.
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        // Layout params the caller already set are kept; otherwise the popup fills the decor view.
        ViewGroup.LayoutParams params = getLayoutParams() != null ? getLayoutParams()
                : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added after the decor view's other children, so it draws above the Activity's content.
        decorView.addView(this, params);
        // onCreate runs after the popup is attached, so its views already have a parent when it
        // runs.
        if (!isCreated) {
            isCreated = true;
            onCreate();
        }
        // Focus lets the popup receive key events, which onKeyDown needs in order to see Back.
        if (popupInfo.isRequestFocus) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
        onShow();
        if (popupInfo.xPopupCallback != null) {
            popupInfo.xPopupCallback.onShow();
        }
        return this;
    }

    public void dismiss() {
        if (!isShow) {
            return;
        }
        isShow = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDismiss();
        if (popupInfo.xPopupCallback != null) {
            popupInfo.xPopupCallback.onDismiss();
        }
    }

    public boolean isShow() {
        return isShow;
    }

    public boolean isDismiss() {
        return !isShow;
    }

    /**
     * Runs once, before the first show.
     */
    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while shown; otherwise the key goes to FrameLayout's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && popupInfo.dismissOnBackPressed && isShow) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The popup keeps the touches its content leaves from the window below; a tap outside the
     * content dismisses it when dismissOnTouchOutside is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no content child the rectangle stays empty, so every tap counts as outside and
        // dismisses.
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo.dismissOnTouchOutside) {
            Rect rect = new Rect();
            if (getPopupContentView() != null) {
                getPopupContentView().getGlobalVisibleRect(rect);
            }
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                dismiss();
            }
        }
        return true;
    }
}
