/*
 * Measures the soft keyboard as the gap between the content view's bottom and the bottom of the
 * window's visible frame, and reacts to that gap from global-layout listeners on the content
 * view's tree. fixAndroidBug5497 pads the content by that height, and
 * registerSoftInputChangedListener forwards changes in it. Both go through addListener, which
 * records each listener per Activity in LISTENERS. fixSoftInputLeaks must be called with the same
 * Activity to remove those listeners again.
 */
package com.selbevia.midunovel.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The soft keyboard: its height as the part of the content it covers.
 */
public final class FoxBaseKeyboardUtils {
    /**
     * Keyed weakly by Activity, so an entry does not by itself keep its Activity alive; each list
     * lets fixSoftInputLeaks find exactly the listeners to remove.
     */
    private static final Map<Activity, List<ViewTreeObserver.OnGlobalLayoutListener>> LISTENERS = new WeakHashMap<>();

    public interface OnSoftInputChangedListener {
        void onSoftInputChanged(int height);
    }

    /**
     * A full-screen window is not resized for the keyboard (Android bug 5497): the content gets
     * a bottom padding of the keyboard's height instead.
     */
    public static void fixAndroidBug5497(Activity activity) {
        final Window window = activity.getWindow();
        final View child = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        // Without a content child nothing is registered, so calling this before the content view
        // is set has no effect.
        if (child == null) {
            return;
        }
        // The original padding is captured once, so the padding becomes original plus keyboard: 20
        // px with an 800 px keyboard gives 820, and it returns to 20 when the keyboard closes.
        final int paddingBottom = child.getPaddingBottom();
        addListener(activity, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int bottom = paddingBottom + getSoftInputHeight(window);
                // The padding is set only when it differs, so the layout pass that setPadding
                // triggers does not keep resetting it.
                if (child.getPaddingBottom() != bottom) {
                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), bottom);
                }
            }
        });
    }

    /**
     * Tells the listener the keyboard's height each time it changes; 0 when it closes.
     */
    public static void registerSoftInputChangedListener(Activity activity, final OnSoftInputChangedListener listener) {
        final Window window = activity.getWindow();
        // A one-element array lets the anonymous listener update the last height; seeding it with
        // the current height means the state at registration is never reported.
        final int[] last = {getSoftInputHeight(window)};
        addListener(activity, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getSoftInputHeight(window);
                if (last[0] != height) {
                    last[0] = height;
                    listener.onSoftInputChanged(height);
                }
            }
        });
    }

    /**
     * Hides the keyboard of the Activity and lets go of the listeners registered for it, which
     * would otherwise keep their owners alive with the window.
     */
    public static void fixSoftInputLeaks(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
        // The entry is removed first, so a second call finds nothing and does nothing.
        List<ViewTreeObserver.OnGlobalLayoutListener> listeners = LISTENERS.remove(activity);
        if (listeners != null) {
            // addListener attached the listeners to this same content view's observer, so they are
            // removed from it.
            ViewTreeObserver observer = activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver();
            for (ViewTreeObserver.OnGlobalLayoutListener listener : listeners) {
                observer.removeOnGlobalLayoutListener(listener);
            }
        }
    }

    private static void addListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Each listener is both attached and remembered, so every attached listener can later be
        // found and removed.
        activity.getWindow().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(listener);
        List<ViewTreeObserver.OnGlobalLayoutListener> listeners = LISTENERS.get(activity);
        if (listeners == null) {
            listeners = new ArrayList<>();
            LISTENERS.put(activity, listeners);
        }
        listeners.add(listener);
    }

    /**
     * How much of the content the window's visible frame leaves out at the bottom; a difference
     * no larger than the system bars is not a keyboard.
     */
    private static int getSoftInputHeight(Window window) {
        View contentView = window.findViewById(android.R.id.content);
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // With a 72 px status bar and a 126 px navigation bar the threshold is 198, so a gap of
        // 150 reads as 0 and a gap of 900 reads as 900.
        int delta = Math.abs(contentView.getBottom() - rect.bottom);
        return delta <= FoxBaseBarUtils.getStatusBarHeight() + FoxBaseBarUtils.getNavBarHeight() ? 0 : delta;
    }
}
