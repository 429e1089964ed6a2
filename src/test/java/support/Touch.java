/*
 * Simulates touch input on Robolectric views. tap sends a down and an up at one point of a view.
 * drag sends a down, evenly spaced moves and an up to the root view, drawing a frame after each
 * event and 40 more afterwards. Those frames give views that scroll or fling time to move. Each
 * frame idles the main looper for 16 ms of its clock, then draws the root onto an off-screen
 * bitmap.
 */
package support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The user's finger on a screen, and the frames Android draws meanwhile, for tests and the example. */
public final class Touch {

    /** A tap at a point of the view, given in percent of its width and height. */
    public static void tap(ViewGroup view, float xPercent, float yPercent) {
        // Coordinates are a percent of the laid-out size; for example, width 200 and xPercent 25
        // give x 50, and a view not yet laid out gives 0.
        float x = view.getWidth() * xPercent / 100, y = view.getHeight() * yPercent / 100;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up share one time, so the tap has no duration.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the touch posted to the main looper.
        StandIn.idle();
    }

    /** The finger on the window from (x, y) by dy, in steps of ms each, a frame each; then 40 frames. */
    public static void drag(View view, float x, float y, int dy, int steps, int ms) {
        View root = view.getRootView();
        // The root must be laid out with a non-zero size for the bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        // Sends steps + 2 events: i 0 is the down, 1 to steps are the moves, and steps + 1 is the
        // up at the last move's point.
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            int at = Math.min(i, steps);
            // y moves by dy * at / steps in integer division; for example, dy 300 over 3 steps of
            // 20 ms gives y + 100, + 200 and + 300 at 20, 40 and 60 ms after the down.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + at * ms, action, x, y + dy * at / steps, 0));
            frame(root, canvas);
        }
        // 40 more frames, 640 ms of looper time, let a fling or scroll run on.
        for (int i = 0; i < 40; i++) {
            frame(root, canvas);
        }
    }

    /** A frame as Android draws it: 16 ms pass, and scrolling views move on (computeScroll). */
    private static void frame(View root, Canvas canvas) {
        // Moves the main looper's clock by 16 ms and runs what comes due before the root draws.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        root.draw(canvas);
    }
}
