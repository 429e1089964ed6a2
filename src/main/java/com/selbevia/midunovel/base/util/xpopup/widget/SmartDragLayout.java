/*
 * Bottom-sheet container for a single child. The child is laid out just below the layout's bottom
 * edge and is revealed by scrolling the layout upward; scrollY runs from minY (0, hidden) to
 * contentHeight (fully shown). Finger drags, nested scrolls from the child and OverScroller
 * animations all pass through the overridden scrollTo. That method clamps the offset, tints the
 * background by the open fraction and reports transitions to fully open or fully closed to
 * OnCloseListener. On release the sheet settles open or closed depending on its position and last
 * direction, and a fast fling closes it.
 */
package com.selbevia.midunovel.base.util.xpopup.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.selbevia.midunovel.base.util.xpopup.AnimationHelper;
import com.selbevia.midunovel.base.util.xpopup.animator.ColorEvaluator;
import com.selbevia.midunovel.base.util.xpopup.enums.PopupStatus;
import com.selbevia.midunovel.base.util.xpopup.util.ViewBoundsUtils;

/**
 * Description:
 * 可以像底部抽屉一样跟随手势拖拽移动的弹窗
 */

public class SmartDragLayout extends FrameLayout implements NestedScrollingParent {
  /**
   * enableDrag already holds its initializer value true when the constructor body runs, so this
   * scroller is always created.
   */
  OverScroller scroller;
  private View contentView;
  /**
   * Obtained on each ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL.
   */
  VelocityTracker velocityTracker;
  ColorEvaluator colorEvaluator = new ColorEvaluator();
  boolean enableDrag = true;
  boolean dismissOnTouchOutside = true;
  boolean hasShadow = true;

  /**
   * scrollTo reports a close only while this is true, so reaching offset 0 without a touch or
   * close() does not fire onClose; it is reset on detach.
   */
  boolean isTouching = false;

  /**
   * Last state reported to the listener; close() sets Closing so that reaching offset 0 still
   * counts as a change.
   */
  PopupStatus status = PopupStatus.Close;

  public SmartDragLayout(Context context) {
    this(context,null);
  }

  public SmartDragLayout(Context context, AttributeSet attrs) {
    this(context, attrs,0);
  }

  public SmartDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (enableDrag) scroller = new OverScroller(context);
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);
    // The last added child becomes the sheet, so the layout assumes exactly one child.
    this.contentView = child;
  }

  int minY;
  int contentHeight;
  int lastContentHeight;
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    contentHeight = contentView.getMeasuredHeight();
    minY = 0;
    int l = getMeasuredWidth() / 2 - contentView.getMeasuredWidth() / 2;
    if(enableDrag) {
      // When dragging is enabled, the child sits entirely below the bottom edge and is seen only
      // through scrollY.
      contentView.layout(l, getMeasuredHeight(),
              l + contentView.getMeasuredWidth(),
              getMeasuredHeight() + contentHeight);
      if(status==PopupStatus.Open){
        // Keeps an open sheet fully shown when its height changes: with old height 400, new height
        // 500 and scrollY 400, it scrolls to 400 - (400 - 500) = 500.
        scrollTo(getScrollX(), getScrollY() -(lastContentHeight-contentHeight));
      }
    }else {
      // Without dragging, the child is anchored to the bottom and no scrolling is involved.
      contentView.layout(l, getMeasuredHeight() - contentView.getMeasuredHeight(),
              l + contentView.getMeasuredWidth(),
              getMeasuredHeight());
    }
    lastContentHeight = contentHeight;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    isTouching = true;
    return super.dispatchTouchEvent(event);
  }

  boolean isScrollingDown;
  float lastTouchX, lastTouchY;
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While an animation is running, touches are ignored and the recorded positions are reset.
    if (scroller.computeScrollOffset()) {
      lastTouchX =0; lastTouchY = 0;
      return false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (enableDrag)
          velocityTracker = VelocityTracker.obtain();
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        if (enableDrag) {
          velocityTracker.addMovement(event);
          velocityTracker.computeCurrentVelocity(1000);
          // A finger moving down gives a positive dy, which lowers scrollY and hides more of the
          // sheet.
          int dy = (int) (event.getY() - lastTouchY);
          scrollTo(getScrollX(), getScrollY() - dy);
          lastTouchY = event.getY();
        }
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        Rect rect = new Rect();
        contentView.getGlobalVisibleRect(rect);
        // A release outside the content counts as a click only if the finger ended within touch
        // slop of the last recorded position.
        if(!ViewBoundsUtils.contains(event.getRawX(),event.getRawY(),rect)){
          if(dismissOnTouchOutside &&
                  (float) Math.sqrt(Math.pow(event.getX()-lastTouchX,2)+Math.pow(event.getY()-lastTouchY,2))
                  < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            performClick();
          }
        }
        if (enableDrag) {
          // Velocity is in pixels per second because of computeCurrentVelocity(1000), and positive
          // means downward; above 1500 the sheet closes wherever it is.
          if (velocityTracker.getYVelocity() > 1500) {
            close();
          } else settleScroll();

          velocityTracker.clear();
          velocityTracker.recycle();
        }
        break;
    }
    // Always consumes the event so the rest of the gesture keeps arriving here.
    return true;
  }

  /**
   * 手势抬起时，根据当前滚动位置平滑滚动到打开或关闭的位置
   */
  private void settleScroll() {
    if (enableDrag) {
      int dstY = 0;
      // The threshold depends on the last direction. With contentHeight 600 and scrollY 300: if
      // scrollY was last increasing, middle is 200 and the sheet opens to 600; otherwise middle is
      // 400 and it closes to 0.
      int middle = isScrollingDown ? (contentHeight - minY) / 3 : (contentHeight - minY)*2 / 3;
      if (getScrollY() > middle) {
        dstY = contentHeight;
      } else {
        dstY = minY;
      }
      int dy = dstY - getScrollY();
      scroller.startScroll(getScrollX(), getScrollY(), 0, dy, AnimationHelper.getDuration());
      ViewCompat.postInvalidateOnAnimation(SmartDragLayout.this);
    }
  }

  @Override
  public void scrollTo(int x, int y) {
    // Clamps to the valid range and computes the open fraction, so contentHeight 600 and y 150
    // give p = 0.25.
    if (y > contentHeight) y = contentHeight;
    if (y < minY) y = minY;
    float p = (y - minY)*1f / (contentHeight - minY);
    // Compared against the old scrollY before super.scrollTo changes it.
    isScrollingDown = y > getScrollY();
    if(hasShadow) setBackgroundColor(colorEvaluator.evaluate(p));
    if(closeListener!=null) {
      // A close is reported only during a touch or close(), while an open is reported whenever p
      // reaches 1.
      if (isTouching && p == 0 && status != PopupStatus.Close) {
        status = PopupStatus.Close;
        closeListener.onClose();
      }
      else if(p == 1 && status != PopupStatus.Open){
        status = PopupStatus.Open;
        closeListener.onOpen();
      }
    }

    super.scrollTo(x, y);
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
    if (scroller.computeScrollOffset()) {
      // Every animation frame goes through scrollTo, so clamping, tinting and listener calls also
      // apply to animated motion.
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Resets gesture state so a re-attached layout starts fresh.
    isScrollingDown = false;
    isTouching = false;
    setTranslationY(0f);
  }

  public void close() {
    // Sets isTouching so reaching offset 0 reports onClose. The posted runnable posts again
    // through smoothScrollBy, so the animation starts two message-loop turns later.
    isTouching = true;
    status = PopupStatus.Closing;
    post(new Runnable() {
      @Override
      public void run() {
        smoothScrollBy(minY-getScrollY());
      }
    });
  }

  public void smoothScrollBy(final int dy) {
    post(new Runnable() {
      @Override
      public void run() {
        scroller.startScroll(getScrollX(), getScrollY(), 0, dy, AnimationHelper.getDuration());
        ViewCompat.postInvalidateOnAnimation(SmartDragLayout.this);
      }
    });
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int axes) {
    // Accepts only vertical nested scrolls, and only while dragging is enabled.
    return axes==View.SCROLL_AXIS_VERTICAL && enableDrag;
  }

  @Override
  public void onNestedScrollAccepted(View child, View target, int axes) {
    // Stops any running settle animation once the child starts a nested scroll.
    scroller.abortAnimation();
  }

  @Override
  public void onStopNestedScroll(View child) {
    settleScroll();
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    // Only what the child could not consume moves the sheet; a child already at its top, dragged
    // further down, passes a negative value that lowers the sheet.
    scrollTo(getScrollX(), getScrollY()+dyUnconsumed);
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    // For upward content scrolls the sheet opens first and consumes all of dy until it is fully
    // open; after that the child receives the scroll.
    if(dy>0) {
      int newY = getScrollY() + dy;
      if (newY < contentHeight) consumed[1] = dy;
      scrollTo(getScrollX(), newY);
    }
  }

  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
    // A strong negative velocity while the sheet is partly open closes it; returning false still
    // lets the child fling.
    if(getScrollY()>minY && getScrollY()<contentHeight && velocityY<-1500) close();
    return false;
  }

  @Override
  public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public int getNestedScrollAxes() {
    return View.SCROLL_AXIS_VERTICAL;
  }

  private OnCloseListener closeListener;
  public void setOnCloseListener(OnCloseListener listener){
    this.closeListener = listener;
  }

  public interface OnCloseListener{
    void onClose();
    void onOpen();
  }
}
