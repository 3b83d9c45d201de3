/*
 * Draws a centred, white, 14sp text over a standard progress bar; setText stores the text and
 * invalidates the view so onDraw paints it on the next frame.
 */
package com.dalteno.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A ProgressBar that draws a text over the bar. */
public class TextProgressBar extends ProgressBar {
	private String text = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public synchronized void setText(String text) {
		this.text = text;
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centres the text vertically. Ascent is negative, so with ascent -20 and descent 6 the
		// baseline sits 7 pixels below the middle.
		float y = getHeight() / 2 - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2, y, paint);
	}
}
