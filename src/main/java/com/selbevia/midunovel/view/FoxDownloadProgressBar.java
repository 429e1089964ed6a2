/*
 * Draws a download button as a rounded rectangle. It shows a border in the current color, a fill
 * up to the progress fraction of the width, a centered status label, and a white copy of that
 * label over the filled part. The paints, progressRect and the offscreen buffer holding the fill
 * are created once, on the first measure, from the size measured then, so they exist before the
 * first onDraw. onDraw runs the four draw steps in order, and drawClippedText relies on the text
 * bounds that drawText has just computed. setProgress and reset change the state and invalidate to
 * redraw.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class FoxDownloadProgressBar extends View {

	private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

	private int currentColor;
	private int loadingColor;
	private int stopColor;
	private int radius;
	private int borderWidth;
	private int textSize;
	private int defaultHeight = 44;
	private boolean paused;
	private boolean finished;
	private float progress;
	private float maxProgress = 100;

	private RectF progressRect;

	private Canvas bufferCanvas;
	private Bitmap buffer;

	private Paint strokePaint;
	private Paint fillPaint;
	private Paint textPaint;

	private Rect textBounds;
	private String text;
	
	BitmapShader shader;
	public FoxDownloadProgressBar(Context context) {
		this(context, null, 0);
	}

	public FoxDownloadProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FoxDownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FileDownloadProgressBar);
		try {
			// The defaults are raw pixels, not dp: 36 px text, an 88 px corner radius and a 1 px
			// border when the attributes are absent.
			textSize = (int) typedArray.getDimension(R.styleable.FileDownloadProgressBar_f_textSize, 36f);
			loadingColor = typedArray.getColor(R.styleable.FileDownloadProgressBar_f_loadingColor, Color.parseColor("#F13E3A"));
			stopColor = typedArray.getColor(R.styleable.FileDownloadProgressBar_f_stopColor, Color.parseColor("#F13E3A"));
			radius = (int) typedArray.getDimension(R.styleable.FileDownloadProgressBar_f_radius, 88f);
			borderWidth = (int) typedArray.getDimension(R.styleable.FileDownloadProgressBar_f_borderWidth, 1f);
		} finally {
			typedArray.recycle();
		}

	}

	private void initPaints() {
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(borderWidth);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		textBounds = new Rect();
		// Insetting the rect by borderWidth on every side keeps the stroke within the view.
		progressRect = new RectF(borderWidth, borderWidth, getMeasuredWidth() - borderWidth, getMeasuredHeight() - borderWidth);
		if (paused) {
			currentColor = stopColor;
		} else {
			currentColor = loadingColor;
		}
		createBuffer();
	}

	private void createBuffer() {
		// Needs a measured width and height greater than borderWidth, since Bitmap.createBitmap
		// throws for a zero or negative size.
		buffer = Bitmap.createBitmap(getMeasuredWidth() - borderWidth, getMeasuredHeight() - borderWidth, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight;
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		switch (heightMode) {
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			// wrap_content, or a scrolling parent's unspecified height, gets a fixed 44 dp, for
			// example 121 px at density 2.75.
			measuredHeight = dpToPx(defaultHeight);
			break;

		case MeasureSpec.EXACTLY:
			measuredHeight = heightSize;
			break;

		default:
			measuredHeight = 0;
			break;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);

		// The paints and buffer are built only on the first measure; later measures keep the first
		// size.
		if (buffer == null) {
			initPaints();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawBackground(canvas);
		drawProgress(canvas);
		drawText(canvas);
		drawClippedText(canvas);
	}

	private void drawBackground(Canvas canvas) {
		strokePaint.setColor(currentColor);
		canvas.drawRoundRect(progressRect, radius, radius, strokePaint);
	}

	private void drawProgress(Canvas canvas) {
		fillPaint.setColor(currentColor);

		// Maps progress to pixels; for example, 40 of 100 on a 300 px view fills 120 px.
		final float progressToWidth = progress / maxProgress * getMeasuredWidth();

		bufferCanvas.save();
		bufferCanvas.clipRect(0, 0, progressToWidth, getMeasuredHeight());
		bufferCanvas.drawColor(currentColor);
		bufferCanvas.restore();

		if (!paused) {
			fillPaint.setXfermode(xfermode);
			fillPaint.setXfermode(null);
		}
		// Drawing the rounded rect with the buffer as a shader gives the fill the rect's rounded
		// outline. The buffer's still-transparent right part leaves the rest empty, and CLAMP
		// repeats the edge pixels past the buffer.
		shader = new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		fillPaint.setShader(shader);
		canvas.drawRoundRect(progressRect, radius, radius, fillPaint);
	}

	private void drawText(Canvas canvas) {
		textPaint.setColor(currentColor);

		text = buildText();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		final int textWidth = textBounds.width();
		final int textHeight = textBounds.height();
		// The width and bounds are ints, so the halving is integer division: a 300 px view with
		// 121 px text gives x = 89, and a height of 121 with a text height of 30 puts the baseline
		// at y = 75.
		final float xCoord = (getMeasuredWidth() - textWidth) / 2;
		final float yCoord = (getMeasuredHeight() + textHeight) / 2;

		canvas.drawText(text, xCoord, yCoord, textPaint);
	}

	private void drawClippedText(Canvas canvas) {
		textPaint.setColor(Color.WHITE);

		final int textWidth = textBounds.width();
		final int textHeight = textBounds.height();
		final float xCoord = (getMeasuredWidth() - textWidth) / 2;
		final float yCoord = (getMeasuredHeight() + textHeight) / 2;

		final float progressToWidth = progress / maxProgress * getMeasuredWidth();
		// The white copy appears only once the fill passes the label's left edge. It is clipped to
		// the filled part, up to at most 1.1 times the text width: with x at 89 and a 150 px fill,
		// pixels 89 to 150 turn white.
		if (progressToWidth > xCoord) {
			canvas.save();
			canvas.clipRect(xCoord, 0, Math.min(progressToWidth, xCoord + textWidth * 1.1f), getMeasuredHeight());
			canvas.drawText(text, xCoord, yCoord, textPaint);
			canvas.restore();
		}
	}

	private String buildText() {
		String text = "";
		// finished takes priority over paused; while downloading, the float progress is printed as
		// is, so 42 shows as 42.0 followed by %.
		if (!finished) {
			if (!paused) {
				text = "下载中 " + progress + "%";
			} else {
				text = "继续";
			}
		} else {
			text = "已下载";
		}

		return text;
	}

	/**
	 * Shows the progress in percent; 100 shows the download as finished.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// Values are not clamped; anything at or above maxProgress, for example 100 or 120, marks
		// the download finished.
		finished = progress >= maxProgress;
		invalidate();
	}

	public void reset() {
		progress = 0;
		finished = false;
		paused = false;
		invalidate();
	}

	private int dpToPx(int dp) {
		// Truncates toward zero: 44 dp at density 1.33 gives 58 px from 58.52.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density);
	}

}
