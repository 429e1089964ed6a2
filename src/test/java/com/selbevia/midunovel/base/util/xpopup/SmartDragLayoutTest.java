package com.selbevia.midunovel.base.util.xpopup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.xpopup.widget.SmartDragLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The popup kit's bottom drawer: dragged or flung, it opens and closes and tells its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDragLayoutTest {
    private final List<String> events = new ArrayList<>();
    private SmartDragLayout drawer;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    /** The user's finger from y by dy, in steps of ms each; then the drawer settles. */
    private void drag(float y, int dy, int steps, int ms) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.obtain(down, down + i * ms, MotionEvent.ACTION_MOVE, 100, y + dy * i / steps, 0));
        }
        touch(MotionEvent.obtain(down, down + steps * ms, MotionEvent.ACTION_UP, 100, y + dy, 0));
        for (int i = 0; i < 40; i++) {
            frame();
        }
    }

    private void touch(MotionEvent event) {
        drawer.getRootView().dispatchTouchEvent(event);
        frame();
    }

    /** A frame as Android draws it: the drawer's scroller moves on (computeScroll). */
    private void frame() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        drawer.getRootView().draw(canvas);
    }

    @Test
    public void draggedOrFlung_opensAndCloses_andTellsItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        drawer = new SmartDragLayout(activity);
        TextView text = new TextView(activity);
        text.setText("drawer");
        drawer.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
        drawer.setOnCloseListener(new SmartDragLayout.OnCloseListener() {
            @Override
            public void onClose() {
                events.add("onClose");
            }

            @Override
            public void onOpen() {
                events.add("onOpen");
            }
        });
        activity.setContentView(drawer);
        frame();
        assertEquals(0, drawer.getScrollY());

        // up by less than a third: back down, closed
        drag(400, -40, 10, 16);
        assertEquals(0, drawer.getScrollY());
        assertEquals(Collections.emptyList(), events);
        // by more: open, the content fully up
        drag(400, -60, 10, 16);
        assertEquals(150, drawer.getScrollY());
        assertEquals(Collections.singletonList("onOpen"), events);
        // slowly down by less than a third: back up, still open
        drag(300, 40, 10, 16);
        assertEquals(150, drawer.getScrollY());
        // flung down by as much: closed
        drag(300, 40, 4, 4);
        assertEquals(0, drawer.getScrollY());
        assertEquals(Arrays.asList("onOpen", "onClose"), events);
    }
}
