/*
 * Builds a SmartDragLayout holding a 150 px tall TextView in a real Activity, then feeds it drags
 * through Touch.drag. It reads the scroll offset and the OnCloseListener calls. Scroll 0 is closed
 * and 150, the content's height, is open. A slow drag past a third of that height, 50, changes
 * state and one short of it springs back, while a fling of only 40 closes it.
 */
package com.selbevia.midunovel.base.util.xpopup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.xpopup.widget.SmartDragLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.StandIn;
import support.Touch;

/**
 * The popup kit's bottom drawer: dragged or flung, it opens and closes and tells its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDragLayoutTest {
    /**
     * Listener calls in order. The list is never cleared, so each assertion sees the whole history
     * since the drawer was built.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void draggedOrFlung_opensAndCloses_andTellsItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmartDragLayout drawer = new SmartDragLayout(activity);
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
        StandIn.idle();
        // The drawer rests closed, so every later offset is measured from 0.
        assertEquals(0, drawer.getScrollY());

        // up by less than a third: back down, closed
        Touch.drag(drawer, 100, 400, -40, 10, 16);
        // 40 is under 50, a third of 150, so the drawer springs back to 0 and no listener call is
        // made.
        assertEquals(0, drawer.getScrollY());
        assertEquals(Collections.emptyList(), events);
        // by more: open, the content fully up
        Touch.drag(drawer, 100, 400, -60, 10, 16);
        // 60 passes 50, so the drawer settles fully open at 150, the content's height, and onOpen
        // is called once.
        assertEquals(150, drawer.getScrollY());
        assertEquals(Collections.singletonList("onOpen"), events);
        // slowly down by less than a third: back up, still open
        Touch.drag(drawer, 100, 300, 40, 10, 16);
        // Down by 40 at the slow pace is under the threshold, so the drawer returns to 150 and no
        // call is added.
        assertEquals(150, drawer.getScrollY());
        // flung down by as much: closed
        Touch.drag(drawer, 100, 300, 40, 4, 4);
        // Same 40, but with the last two arguments at 4 and 4 instead of 10 and 16 the drag counts
        // as a fling. It closes to 0 though it is under a third, and onClose follows onOpen.
        assertEquals(0, drawer.getScrollY());
        assertEquals(Arrays.asList("onOpen", "onClose"), events);
    }
}
