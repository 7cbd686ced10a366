/*
 * Builds focus-driven views in code from a density scale and an accent color, placing each child
 * inside a FrameLayout at absolute dp coordinates that are converted to pixels. The helpers build
 * on each other: text makes a styled single-line TextView, at positions any view, and label
 * combines the two. button wraps the focusable frame from action and adds an optional vector icon
 * and a label. action swaps gradient backgrounds by focus and press state, and the static link and
 * vertical helpers wire directional focus between views by id.
 */
package tv.alvira.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class TvUi {
    /**
     * These are shared colors and typefaces; each typeface is resolved once by family name when
     * the class loads.
     */
    static final int PAPER = Color.rgb(246, 249, 253);
    static final int MUTED = Color.rgb(185, 203, 214);
    static final int EDGE = 0x4fa6c0d4;
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * px multiplies dp values by scale to get pixels; accent colors the focus and press strokes
     * and the icons drawn by button.
     */
    final float scale;
    final int accent;
    private final Context context;

    TvUi(Context context, float scale, int accent) {
        this.context = context;
        this.scale = scale;
        this.accent = accent;
    }

    /**
     * Rounds to the nearest pixel, so with scale 1.5 a 17 dp size becomes 25.5 and rounds to 26.
     */
    int px(float dp) {
        return Math.round(dp * scale);
    }

    /**
     * Clipping to child bounds and to padding is turned off, so a child's drawing can spill past
     * them.
     */
    FrameLayout frame() {
        FrameLayout layout = new FrameLayout(context);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    <T extends View> T at(FrameLayout parent, T view, int x, int y, int width, int height) {
        // All of x, y, width and height are in dp; the margins act as absolute offsets inside the
        // frame, and the view is returned with its own type so callers can keep configuring it.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(px(width), px(height));
        params.leftMargin = px(x);
        params.topMargin = px(y);
        parent.addView(view, params);
        return view;
    }

    /**
     * Both gradient stops get the same color, which gives a flat fill.
     */
    GradientDrawable rounded(int fill, int stroke, float radius) {
        return glass(fill, fill, stroke, radius);
    }

    /**
     * The gradient runs diagonally from top-left to bottom-right, and radius is in dp.
     */
    GradientDrawable glass(int top, int bottom, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, bottom});
        drawable.setCornerRadius(px(radius));
        // A transparent stroke is skipped entirely; otherwise the width is one dp but never below
        // one pixel, because px(1) rounds to 0 when scale is under 0.5.
        if (stroke != Color.TRANSPARENT) {
            drawable.setStroke(Math.max(1, px(1)), stroke);
        }
        return drawable;
    }

    TextView text(String value, int size, int color, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(typeface);
        // The size is already converted to pixels, so it is set in raw pixel units and the
        // platform does not apply its own sp scaling on top.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setIncludeFontPadding(false);
        // Text wider than the view is cut and ends in an ellipsis instead of wrapping to a second
        // line.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    TextView label(FrameLayout parent, String value, int x, int y, int width, int height,
                   int size, int color, Typeface typeface) {
        return at(parent, text(value, size, color, typeface), x, y, width, height);
    }

    /**
     * Returns an empty focusable, clickable frame whose background follows its state; the caller
     * adds the content.
     */
    FrameLayout action(String description, float radius, boolean transparent, Runnable run) {
        FrameLayout button = frame();
        // A generated id gives the frame a real view id, which link and vertical need for their
        // next-focus references.
        button.setId(View.generateViewId());
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription(description);
        button.setOnClickListener(view -> run.run());

        // StateListDrawable uses the first entry whose states match, so focus wins over pressed
        // when both hold. The empty state set is added last and serves as the fallback for every
        // other state.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focus = glass(0xbe4f737d, 0xcc233e50, accent, radius);
        // Replaces the one-dp stroke set by glass with a two-dp stroke of at least two pixels, so
        // the focused state has a thicker border than the other states.
        focus.setStroke(Math.max(2, px(2)), accent);
        states.addState(new int[]{android.R.attr.state_focused}, focus);
        states.addState(new int[]{android.R.attr.state_pressed},
                glass(0xa849677c, 0x9a273e53, accent, radius));
        // When transparent is set, the idle state has no fill and, because glass skips transparent
        // strokes, no border either.
        states.addState(new int[]{}, transparent
                ? rounded(Color.TRANSPARENT, Color.TRANSPARENT, radius)
                : glass(0x613d5065, 0x74222e41, EDGE, radius));
        button.setBackground(states);
        return button;
    }

    FrameLayout button(FrameLayout parent, String value, String icon, int x, int y, int width,
                       int height, boolean transparent, Runnable run) {
        // All geometry is in dp, and the visible text doubles as the frame's content description.
        FrameLayout button = at(parent, action(value, 17, transparent, run), x, y, width, height);
        int textPadding = 16;
        // With an icon, a 21 dp glyph sits 13 dp from the left and is vertically centered: for a
        // height of 56, (56 - 21) / 2 = 17 with integer division; the text then starts at 42 dp.
        if (icon != null) {
            glyph(button, icon, 13, (height - 21) / 2, 21, accent);
            textPadding = 42;
        }
        // The label fills the full height and leaves 12 dp on the right; for example, a width of
        // 200 with an icon gives 200 - 42 - 12 = 146 dp.
        TextView label = label(button, value, textPadding, 0, width - textPadding - 12, height,
                17, PAPER, MEDIUM);
        // Without an icon the text is centered both ways, replacing the vertical-only gravity set
        // by text.
        if (icon == null) {
            label.setGravity(Gravity.CENTER);
        }
        return button;
    }

    /**
     * The glyph is a square; type selects the shape in Glyph.onDraw, and an unrecognized type
     * draws a plain cloud.
     */
    void glyph(FrameLayout parent, String type, int x, int y, int size, int color) {
        at(parent, new Glyph(context, type, color), x, y, size, size);
    }

    /**
     * Sets focus in both directions, so moving right and then left returns to the same view; both
     * views need ids, which action assigns.
     */
    static void link(View left, View right) {
        left.setNextFocusRightId(right.getId());
        right.setNextFocusLeftId(left.getId());
    }

    static void vertical(View top, View bottom) {
        top.setNextFocusDownId(bottom.getId());
        bottom.setNextFocusUpId(top.getId());
    }

    /**
     * A vector icon drawn with stroked paths on a 24 by 24 unit grid, which onDraw scales to the
     * view's real size.
     */
    private static final class Glyph extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String type;

        Glyph(Context context, String type, int color) {
            super(context);
            this.type = type;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            // The width is in grid units and scales with the canvas, so a 21 dp icon gets about
            // 1.65 × 21 / 24 ≈ 1.44 dp.
            pen.setStrokeWidth(1.65f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps the 24-unit grid onto the view, so a 42 px view gets a factor of 1.75; the save
            // and restore pair keeps this transform out of later drawing.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            switch (type) {
                case "sun":
                    sun(canvas, 12, 12);
                    break;
                case "moon":
                    Path moon = new Path();
                    moon.moveTo(13.0f, 3.2f);
                    moon.cubicTo(5.0f, 2.0f, 1.5f, 11.0f, 6.0f, 17.5f);
                    moon.cubicTo(10.0f, 22.5f, 18.0f, 21.3f, 21.0f, 15.0f);
                    moon.cubicTo(13.0f, 17.0f, 9.5f, 9.0f, 13.0f, 3.2f);
                    canvas.drawPath(moon, pen);
                    break;
                case "partly":
                    canvas.drawArc(new RectF(3.0f, 2.0f, 14.0f, 13.0f), 142, 194, false, pen);
                    cloud(canvas);
                    break;
                case "snow":
                case "rain":
                case "storm":
                    canvas.save();
                    // Raises the cloud by 3 units to leave room below it for the bolt, drops or
                    // flakes.
                    canvas.translate(0, -3);
                    cloud(canvas);
                    canvas.restore();
                    if ("storm".equals(type)) {
                        line(canvas, 13.0f, 15.0f, 10.0f, 19.0f, 14.0f, 19.0f, 11.0f, 23.0f);
                    } else {
                        // Draws three marks at x 7, 12 and 17: snow uses small circles and rain
                        // uses short slanted strokes.
                        for (int x : new int[]{7, 12, 17}) {
                            if ("snow".equals(type)) {
                                canvas.drawCircle(x, 19.0f, 0.8f, pen);
                            } else {
                                line(canvas, x, 18.0f, x - 1, 21.0f);
                            }
                        }
                    }
                    break;
                case "home":
                    line(canvas, 3.0f, 11.0f, 12.0f, 4.0f, 21.0f, 11.0f);
                    line(canvas, 5.0f, 10.0f, 5.0f, 20.0f, 10.0f, 20.0f, 10.0f, 15.0f,
                            14.0f, 15.0f, 14.0f, 20.0f, 19.0f, 20.0f, 19.0f, 10.0f);
                    break;
                case "grid":
                    for (int x : new int[]{4, 14}) {
                        for (int y : new int[]{4, 14}) {
                            canvas.drawRoundRect(x, y, x + 6, y + 6, 1.0f, 1.0f, pen);
                        }
                    }
                    break;
                case "photo":
                    canvas.drawRoundRect(3.0f, 5.0f, 21.0f, 19.0f, 2.0f, 2.0f, pen);
                    canvas.drawCircle(8.0f, 10.0f, 1.4f, pen);
                    line(canvas, 5.0f, 17.0f, 10.0f, 13.0f, 13.0f, 15.0f,
                            17.0f, 10.0f, 20.0f, 13.0f);
                    break;
                case "settings":
                    for (int y : new int[]{6, 12, 18}) {
                        line(canvas, 3.0f, y, 21.0f, y);
                        // Draws three slider tracks; the middle knob sits at x 15 and the outer
                        // two at x 9.
                        float knob = y == 12 ? 15f : 9f;
                        line(canvas, knob, y - 2.6f, knob, y + 2.6f);
                    }
                    break;
                case "edit":
                    line(canvas, 5.0f, 15.0f, 15.0f, 5.0f, 19.0f, 9.0f, 9.0f, 19.0f,
                            4.0f, 20.0f, 5.0f, 15.0f);
                    break;
                case "profile":
                    canvas.drawCircle(12.0f, 7.4f, 3.6f, pen);
                    canvas.drawArc(new RectF(4.0f, 13.0f, 20.0f, 26.0f), 188, 164, false, pen);
                    break;
                case "left":
                    line(canvas, 15.0f, 5.0f, 8.0f, 12.0f, 15.0f, 19.0f);
                    break;
                case "right":
                    line(canvas, 9.0f, 5.0f, 16.0f, 12.0f, 9.0f, 19.0f);
                    break;
                case "plus":
                    line(canvas, 12.0f, 5.0f, 12.0f, 19.0f);
                    line(canvas, 5.0f, 12.0f, 19.0f, 12.0f);
                    break;
                // Any other type, including the "cloud" name returned by Forecast.icon, draws the
                // cloud outline.
                default:
                    cloud(canvas);
                    break;
            }
            canvas.restore();
        }

        private void sun(Canvas canvas, float cx, float cy) {
            canvas.drawCircle(cx, cy, 4.2f, pen);
            // Draws eight rays at 45 degree steps, each running from radius 7 to 9.2 around the
            // center, outside the circle of radius 4.2.
            for (int angle = 0; angle < 360; angle += 45) {
                double radians = Math.toRadians(angle);
                float sin = (float) Math.sin(radians);
                float cos = (float) Math.cos(radians);
                line(canvas, cx + cos * 7.0f, cy + sin * 7.0f,
                        cx + cos * 9.2f, cy + sin * 9.2f);
            }
        }

        private void cloud(Canvas canvas) {
            Path cloud = new Path();
            cloud.moveTo(7.0f, 17.5f);
            cloud.cubicTo(2.4f, 17.5f, 2.3f, 11.0f, 7.2f, 10.9f);
            cloud.cubicTo(8.7f, 5.2f, 16.4f, 5.8f, 17.8f, 11.0f);
            cloud.cubicTo(22.5f, 10.8f, 22.6f, 17.5f, 18.5f, 17.5f);
            cloud.close();
            canvas.drawPath(cloud, pen);
        }

        /**
         * Reads values as x, y pairs and joins them into one open polyline; the count must be
         * even, because an odd count would index past the end of the array.
         */
        private void line(Canvas canvas, float... values) {
            Path path = new Path();
            path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
            canvas.drawPath(path, pen);
        }
    }
}
