/*
 * Draws its span's text shifted up by a fixed number of pixels, keeping the paint's own line
 * metrics and the text's measured width.
 */
package com.tp.inappbilling.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class OffsetSpan extends ReplacementSpan {

	private float offset;

	public OffsetSpan(float offset) {
		super();
		this.offset = offset;
	}

	@Override
	public void draw(
			Canvas canvas,
			CharSequence text,
			int start,
			int end,
			float x,
			int top,
			int y,
			int bottom,
			Paint paint
	) {
		// Subtracting moves the text up, and a negative offset moves it down. Example: baseline 40
		// with offset 5 draws the text at 35.
		canvas.drawText(text, start, end, x, y - offset, paint);
	}

	@Override
	public int getSize(
			Paint paint,
			CharSequence text,
			int start,
			int end,
			Paint.FontMetricsInt fm
	) {
		if (fm != null) {
			Paint.FontMetricsInt metricsInt = paint.getFontMetricsInt();
			fm.top = metricsInt.top;
			fm.ascent = metricsInt.ascent;
			fm.descent = metricsInt.descent;
			fm.bottom = metricsInt.bottom;
		}
		// The width is the measured text width rounded to the nearest pixel.
		return Math.round(paint.measureText(text, start, end));
	}
}
