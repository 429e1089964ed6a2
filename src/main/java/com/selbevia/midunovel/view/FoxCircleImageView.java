/*
 * Draws its image clipped to a circle when the FoxWallView wall_shape attribute is 1 and the
 * drawable is a BitmapDrawable; any other shape or drawable is drawn by the parent view. The
 * circle is made by painting a disc and then drawing the source with SRC_IN, so only pixels inside
 * the disc remain.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.selbevia.midunovel.view.imageloader.FoxWebImageView;

public class FoxCircleImageView extends FoxWebImageView {

    private Paint paint;

    private int shape;

    private boolean enabled = true;

    public FoxCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoxCircleImageView(Context context, AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);

        initAttributes(context, attrs, defAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defAttr) {
        paint = new Paint();
        // Reads wall_shape from the FoxWallView styleable; it defaults to 0, which leaves plain
        // drawing.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FoxWallView, defAttr, 0);
        shape = array.getInt(R.styleable.FoxWallView_wall_shape, 0);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // All three conditions must hold; a missing drawable or a non-bitmap one always takes the
        // parent's drawing path.
        if ((null != drawable) && (shape == 1) && (drawable instanceof BitmapDrawable)) {

            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // A new clipped bitmap is built on every draw.
            Bitmap circleImage = makeCircleBitmap(bitmap, 14);
            Rect src = new Rect(0, 0, circleImage.getWidth(),
                    circleImage.getHeight());

            // The clipped bitmap is stretched to the whole view.
            Rect dest = new Rect(0, 0, getWidth(), getHeight());

            // makeCircleBitmap leaves the shared paint with anti-alias, a colour and SRC_IN set;
            // the reset keeps that mode from affecting this draw.
            paint.reset();
            canvas.drawBitmap(circleImage, src, dest, paint);

        } else {

            // 对于其他情形需要调用系统实现。
            super.onDraw(canvas);
        }
    }


    private Bitmap makeCircleBitmap(Bitmap source, int roundPixels) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int color = 0xff424242;

        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);// 图片大小默认是透明的
        paint.setColor(color);

        // 画一个圆形的图片
        int cirWidth = source.getWidth();
        // The circle is sized from the width alone: for a 200×300 bitmap it has radius 100 centred
        // at (100, 100), so rows below 200 stay transparent.
        canvas.drawCircle(cirWidth / 2, cirWidth / 2, cirWidth / 2, paint);

        // 用 SRC_IN 模式把原图绘制到圆形区域内
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the disc was painted.
        canvas.drawBitmap(source, rect, rect, paint);

        return result;
    }

}
