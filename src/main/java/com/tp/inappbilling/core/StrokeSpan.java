/*
 * Draws its text twice: first as an outline in the stroke color and width, then filled in the
 * paint's own color on top, so the text gets a border.
 */
package com.tp.inappbilling.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import kotlin.math.MathKt;

public final class StrokeSpan extends ReplacementSpan {

  private final int strokeColor;

  private final float strokeWidth;

  public StrokeSpan(int strokeColor, float strokeWidth) {
    super();
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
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
    // The paint is shared with the rest of the line, so its color is saved and restored before the
    // fill pass. The style is reset to FILL rather than to its earlier value, and the stroke width
    // stays changed.
    int tempColor = paint.getColor();
    paint.setColor(this.strokeColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(this.strokeWidth);
    canvas.drawText(text, start, end, x, y, paint);
    paint.setColor(tempColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(text, start, end, x, y, paint);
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
      // Doubling bottom asks for extra space below the line; for example, 8 becomes 16.
      fm.bottom = metricsInt.bottom * 2;
    }
    return MathKt.roundToInt(paint.measureText(text, start, end));
  }
}
