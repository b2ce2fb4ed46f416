/*
 * Draws a scrolling level meter: each setLevel() call pushes one clamped sample into a 48-entry
 * history and triggers a redraw. onDraw() paints a grid, then one column of stacked rounded cells
 * per sample, coloured by height.
 */
package com.ralnotra.ws;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class AudioMeterView extends View {
  private static final int BARS = 48;
  private final int[] history = new int[BARS];
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean speaking;

  public AudioMeterView(Context context) {
    super(context);
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.argb(22, 6, 20, 12));
    background.setStroke(1, Color.argb(75, 55, 165, 85));
    background.setCornerRadius(24f);
    setBackground(background);
    setElevation(4f);
    setLayerType(LAYER_TYPE_SOFTWARE, null); // Software layer so the paint shadow layers render.
  }

  /** Pushes one normalized amplitude sample (0-100) into the meter. */
  public void setLevel(int level, boolean speaking) {
    // Shifts every sample one slot left, dropping the oldest at index 0, so the newest column is
    // always on the right.
    System.arraycopy(history, 1, history, 0, history.length - 1);
    // Clamps input to 0–100: 130 becomes 100, and -5 becomes 0.
    history[history.length - 1] = Math.max(0, Math.min(100, level));
    this.speaking = speaking;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    grid.setColor(Color.argb(58, 47, 145, 70));
    grid.setStrokeWidth(1f);
    for (float x = 10f; x < getWidth(); x += 12f) canvas.drawLine(x, 0, x, getHeight(), grid);
    for (float y = 8f; y < getHeight(); y += 10f) canvas.drawLine(0, y, getWidth(), y, grid);

    // With width 792, gap is 792 / 79.2 = 10 and bar is (792 − 10 × 49) / 48 ≈ 6.29.
    float gap = getWidth() / (BARS * 1.65f);
    float bar = (getWidth() - gap * (BARS + 1)) / BARS;
    float cell = Math.max(3f, getHeight() / 28f);
    float cellGap = Math.max(1.5f, cell * 0.35f);
    for (int i = 0; i < history.length; i++) {
      // Fixed per-column scale so neighbouring bars differ in height.
      float waveProfile = 0.62f + 0.38f * Math.abs((float) Math.sin((i + 1) * 1.35));
      // Height 200, level 50 and profile 1.0 give 95 pixels of stacked cells.
      float energy = (getHeight() - 10) * (history[i] / 100f) * waveProfile;
      float x = gap + i * (bar + gap);
      // Stacks cells upward from 5 px above the bottom until the column's energy height is
      // covered.
      for (float y = getHeight() - 5f; y > getHeight() - 5f - energy; y -= cell + cellGap) {
        // Fraction of the view height measured from the bottom, which selects the colour band.
        float relative = 1f - y / getHeight();
        int color;
        if (relative > 0.72f) color = Color.rgb(237, 60, 45);       // red peak
        else if (relative > 0.48f) color = Color.rgb(244, 145, 45); // orange mid
        else if (relative > 0.25f) color = Color.rgb(244, 224, 65); // yellow low
        else color = Color.rgb(95, 225, 90);                        // green base
        // While speaking, the orange and red bands both become a single red.
        if (speaking && relative > 0.48f) color = Color.rgb(245, 76, 65);
        paint.setColor(color);
        paint.setShadowLayer(5f, 0, 0, color);
        float radius = bar / 2f;
        // The cell top is clamped to 5 px so tall columns stay inside the view.
        canvas.drawRoundRect(x, Math.max(5f, y - cell), x + bar, y, radius, radius, paint);
      }
    }
  }
}
