/*
 * Styles Android views in one shared look and draws small outline icons for buttons. dp converts
 * density-independent sizes to pixels. surface builds the rounded translucent gradient that card,
 * field, dialog windows and non-primary buttons reuse. button picks colors and an Icon glyph from
 * keywords in its label. press and enter check animate first, so neither moves anything when the
 * system animator duration scale is zero. dialog restyles only the buttons that getButton returns
 * at the time it is called.
 */
package com.ralnotra.ws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

final class GlassUi {
    /**
     * INK is the default text and icon color for non-primary buttons and the text color in field,
     * and MUTED is the hint color there.
     */
    static final int INK = Color.rgb(24, 48, 43);
    static final int MUTED = Color.rgb(77, 98, 93);
    static final int ACCENT = Color.rgb(28, 104, 84);

    /**
     * Multiplies by the display density and rounds to the nearest pixel; at density 2.75, dp(c,
     * 20) gives 55 and dp(c, 1) gives 3.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * A missing setting counts as scale 1, so animations stay on. Only a scale of exactly zero
     * turns them off, and any other value, such as 0.5, keeps them.
     */
    static boolean animate(Context c) {
        return Settings.Global.getFloat(c.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /**
     * Builds a new drawable on each call, so views never share one instance or its state.
     */
    static Drawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
            Color.rgb(225, 242, 234), Color.rgb(242, 247, 249), Color.rgb(227, 236, 249)
        });
    }

    /**
     * The gradient runs from almost-opaque white (alpha 242) to the caller's tint, with 20dp
     * corners and a 1dp light stroke. Each call returns a fresh drawable, so button can wrap or
     * replace its result without affecting other views.
     */
    static GradientDrawable surface(Context c, int tint) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
            Color.argb(242, 255, 255, 255), tint
        });
        d.setCornerRadius(dp(c, 20));
        d.setStroke(dp(c, 1), Color.argb(235, 255, 255, 255));
        return d;
    }

    static void card(View v) {
        v.setBackground(surface(v.getContext(), Color.argb(215, 243, 249, 246)));
        v.setElevation(dp(v.getContext(), 2));
    }

    /**
     * The listener replaces any touch listener already on the view. It returns false, so the touch
     * is not consumed and normal click and ripple handling still run. ACTION_CANCEL is handled as
     * well as ACTION_UP, so a gesture taken over by a parent still scales the view back to 1.
     */
    static void press(View v) {
        v.setOnTouchListener((view, event) -> {
            if (view.isEnabled() && animate(view.getContext())) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    view.animate().scaleX(0.975f).scaleY(0.975f).setDuration(90).start();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    view.animate().scaleX(1).scaleY(1).setDuration(130).start();
                }
            }
            return false;
        });
    }

    static void button(Button b, String text) {
        Context c = b.getContext();
        // Lowercasing with Locale.ROOT keeps keyword matching the same on every device locale. The
        // same lowercase string also selects the Icon glyph.
        String lower = text.toLowerCase(Locale.ROOT);
        // danger matches its keywords anywhere in the label, while primary needs the label to
        // start with one of its keywords. The text color checks danger first, but the background
        // follows primary alone.
        boolean danger = lower.contains("sign out") || lower.contains("reject") || lower.contains("end call");
        boolean primary = lower.startsWith("sign in") || lower.startsWith("save") || lower.startsWith("submit")
            || lower.startsWith("take check") || lower.startsWith("accept") || lower.startsWith("record");
        int color = danger ? Color.rgb(155, 52, 50) : (primary ? Color.WHITE : INK);
        int tint = danger ? Color.rgb(255, 236, 234) : Color.rgb(235, 246, 241);
        GradientDrawable d = surface(c, tint);
        // A primary button drops the surface built above and gets its own two-stop gradient with
        // 18dp corners.
        if (primary) {
            d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.rgb(42, 126, 102), Color.rgb(25, 92, 77)
            });
            d.setCornerRadius(dp(c, 18));
            d.setStroke(dp(c, 1), Color.rgb(90, 158, 135));
        }
        // Clears the theme's background tint so it does not recolor the custom background set on
        // the next line.
        b.setBackgroundTintList(null);
        // Passing no mask means the ripple is clipped to the shape of d.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(35, 70, 145, 120)), d, null));
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTypeface(null, Typeface.BOLD);
        // The first state set that matches wins. The disabled entry must come before the empty
        // set, which matches every state; swapped, disabled buttons would keep the enabled color.
        b.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
            new int[] { Color.rgb(112, 128, 123), color }));
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // Sets both the TextView and the View minimum height, so neither one lets the button
        // measure shorter than 48dp.
        b.setMinHeight(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        b.setElevation(dp(c, 2));
        // The icon goes on the start side and takes the same color as the text.
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(new Icon(c, lower, color), null, null, null);
        b.setCompoundDrawablePadding(dp(c, 9));
        // Removing the default state animator stops it from overriding the elevation set above,
        // and it leaves press as the only press motion.
        b.setStateListAnimator(null);
        press(b);
    }

    static void field(EditText e) {
        Context c = e.getContext();
        e.setTextColor(INK);
        e.setHintTextColor(MUTED);
        e.setTextSize(16);
        e.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10));
        e.setBackground(surface(c, Color.rgb(246, 251, 249)));
    }

    /**
     * The view starts transparent and 6dp lower, then fades and slides into place over 180ms. With
     * animations off, its current alpha and translation are left as they are.
     */
    static void enter(View v) {
        if (animate(v.getContext())) {
            v.setAlpha(0f);
            v.setTranslationY(dp(v.getContext(), 6));
            v.animate().alpha(1f).translationY(0).setDuration(180).start();
        }
    }

    /**
     * getWindow can return null, hence the check. Each button is restyled with its current label
     * and then shrunk to 13sp; this has to come after button, which sets 15sp.
     */
    static void dialog(AlertDialog d) {
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(surface(d.getContext(), Color.rgb(240, 248, 244)));
        }
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
            Button b = d.getButton(which);
            if (b != null) {
                button(b, b.getText().toString());
                b.setTextSize(13);
            }
        }
    }

    /**
     * Draws a stroked glyph on a 24-unit grid scaled into its bounds, and picks the glyph in draw
     * from keywords in key.
     */
    private static final class Icon extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String key;

        Icon(Context c, String key, int color) {
            this.key = key;
            p.setColor(color);
            p.setStrokeWidth(1.8f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // The bounds are a 22dp square. Both intrinsic sizes report these bounds, so the
            // button lays the icon out at that size.
            setBounds(0, 0, GlassUi.dp(c, 22), GlassUi.dp(c, 22));
        }

        private void line(Canvas c, float a, float b, float x, float y) {
            c.drawLine(a, b, x, y, p);
        }

        /**
         * Takes x,y pairs and draws an open polyline. Repeating the first point at the end closes
         * the outline, as the bell on the notification branch does by ending at 5,17.
         */
        private void path(Canvas c, float... xy) {
            Path pa = new Path();
            pa.moveTo(xy[0], xy[1]);
            for (int i = 2; i < xy.length; i += 2) {
                pa.lineTo(xy[i], xy[i + 1]);
            }
            c.drawPath(pa, p);
        }

        @Override public void draw(Canvas c) {
            // Saving and restoring keeps the translate and scale from leaking into whatever the
            // canvas draws next.
            int saved = c.save();
            c.translate(getBounds().left, getBounds().top);
            // With a 22dp icon at density 2, the bounds are 44px and the scale is 44/24 ≈ 1.83.
            // The 1.8 stroke width is in grid units too, so it draws about 3.3px wide.
            c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // Keywords match by substring, and the first matching branch wins. "view leave
            // history" gets the calendar glyph before the view branch is reached, and "end call"
            // gets the phone glyph.
            if (key.contains("notification")) {
                path(c, 5, 17, 7, 14, 7, 9, 8, 6, 12, 4, 16, 6, 17, 9, 17, 14, 19, 17, 5, 17);
                c.drawArc(10, 18, 14, 21, 0, 180, false, p);
            } else if (key.contains("sign out") || key.contains("sign in")) {
                path(c, 10, 4, 4, 4, 4, 20, 10, 20);
                line(c, 9, 12, 21, 12);
                path(c, 16, 7, 21, 12, 16, 17);
            } else if (key.contains("back") || key.contains("newer")) {
                path(c, 11, 5, 4, 12, 11, 19);
                line(c, 4, 12, 21, 12);
            } else if (key.contains("refresh") || key.contains("retry") || key.contains("try again")) {
                c.drawArc(4, 4, 20, 20, 35, 285, false, p);
                path(c, 20, 4, 20, 10, 14, 10);
            } else if (key.contains("pin")) {
                c.drawRoundRect(5, 10, 19, 21, 3, 3, p);
                c.drawArc(8, 2, 16, 15, 180, 180, false, p);
                line(c, 12, 14, 12, 17);
            } else if (key.contains("selfie") || key.contains("capture")) {
                c.drawRoundRect(3, 6, 21, 20, 3, 3, p);
                c.drawCircle(12, 13, 4, p);
                path(c, 7, 6, 9, 3, 15, 3, 17, 6);
            } else if (key.contains("walkie") || key.contains("channel") || key.contains("mic")) {
                c.drawRoundRect(9, 3, 15, 15, 3, 3, p);
                c.drawArc(6, 7, 18, 19, 0, 180, false, p);
                line(c, 12, 19, 12, 22);
                line(c, 9, 22, 15, 22);
            } else if (key.contains("speaker")) {
                path(c, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9);
                c.drawArc(11, 5, 22, 19, -65, 130, false, p);
            } else if (key.contains("call") || key.contains("accept") || key.contains("reject")) {
                path(c, 7, 3, 3, 6, 5, 12, 12, 19, 18, 21, 21, 17, 16, 14, 13, 16, 8, 11, 10, 8, 7, 3);
            } else if (key.contains("balance")) {
                path(c, 4, 20, 4, 13, 8, 13, 8, 20, 4, 20);
                path(c, 10, 20, 10, 8, 14, 8, 14, 20);
                path(c, 16, 20, 16, 3, 20, 3, 20, 20);
            } else if (key.contains("leave") || key.contains("record") || key.contains("history")) {
                c.drawRoundRect(3, 5, 21, 21, 2, 2, p);
                line(c, 3, 10, 21, 10);
                line(c, 7, 3, 7, 7);
                line(c, 17, 3, 17, 7);
                path(c, 8, 15, 11, 18, 16, 13);
            } else if (key.contains("save") || key.contains("done") || key.contains("ok") || key.contains("read")) {
                c.drawCircle(12, 12, 9, p);
                path(c, 7, 12, 11, 16, 17, 8);
            } else if (key.contains("remove")) {
                path(c, 5, 7, 6, 21, 18, 21, 19, 7);
                line(c, 3, 5, 21, 5);
                path(c, 8, 5, 8, 2, 16, 2, 16, 5);
                line(c, 10, 10, 10, 17);
                line(c, 14, 10, 14, 17);
            } else if (key.contains("cancel")) {
                line(c, 6, 6, 18, 18);
                line(c, 18, 6, 6, 18);
            } else if (key.contains("older") || key.contains("view") || key.contains("open")) {
                line(c, 3, 12, 20, 12);
                path(c, 14, 6, 20, 12, 14, 18);
            } else {
                // Fallback for labels that match no keyword: a page with three text lines.
                c.drawRoundRect(4, 3, 20, 21, 3, 3, p);
                line(c, 8, 8, 16, 8);
                line(c, 8, 12, 16, 12);
                line(c, 8, 16, 13, 16);
            }
            c.restoreToCount(saved);
        }
        @Override public int getIntrinsicWidth() { return getBounds().width(); }
        @Override public int getIntrinsicHeight() { return getBounds().height(); }
        /**
         * Alpha and color filter are applied to the shared paint, so they affect every stroke
         * drawn afterwards.
         */
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { p.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because only strokes are painted and the rest of the bounds
         * stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
