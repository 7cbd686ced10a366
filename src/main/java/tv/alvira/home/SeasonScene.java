/*
 * Draws one of four animated seasonal scenes, chosen by the effect string, into a fixed 1280×720
 * design space that onDraw scales to the view's real size. Each frame derives all motion from
 * seconds elapsed since construction, so nothing but the start time is carried between frames.
 * Scattered values come from the shared SEEDS table, and positions wrap through fraction() to form
 * repeating cycles. The winter scene walks a sprite along the dock described by the HomeLayout.
 * The shared Paint, rect and path are reused on every frame, so each drawing helper must set the
 * colour, alpha and style it needs before drawing.
 */
package tv.alvira.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws the seasonal home-screen effects (winter, love, spring, parade) in a
 * fixed 1280×720 space. Redrawing stops when Android disables animations or
 * the view is hidden.
 */
final class SeasonScene extends View {
    /**
     * Design-space size that all scene coordinates are written in; onDraw maps it onto the actual
     * view bounds.
     */
    private static final int WIDTH = 1_280;
    private static final int HEIGHT = 720;
    /**
     * Holds 272 values, each in [0, 1) because fraction() keeps only the part after the floor.
     * Winter reads them four at a time, and the other scenes index small offsets into the table.
     */
    private static final double[] SEEDS = new double[272];
    private static final int[] FLOWERS = {
        0xFFFFA7C4, 0xFFFFE4A0, 0xFFF3A5FC, 0xFFFFF2DF, 0xFFE986B0
    };
    private static final int SNOW = 0xFFEFFAFC;
    private static final int[] FLAG = {
        0xFFFFFFFF, 0xFF2857C7, 0xFFE23643
    };

    /**
     * An effect other than the four handled names loads no sprites and draws nothing.
     */
    private final String effect;
    private final HomeLayout layout;
    /**
     * Entries may be null if decoding fails; actor() skips them.
     */
    private final Bitmap[] actors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Path heart = new Path();
    /**
     * Time origin for every animation cycle, so all scenes start at phase zero when the view is
     * created.
     */
    private final long start = SystemClock.uptimeMillis();

    SeasonScene(Context context, String effect, HomeLayout layout) {
        super(context);
        this.effect = effect;
        this.layout = layout;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The sprite order matters: winter picks its sprite by lap number modulo the array length,
        // so three entries rotate through three walkers.
        actors = switch (effect) {
            case "winter" -> load(
                R.drawable.season_frost, R.drawable.season_snowman,
                R.drawable.season_reindeer);
            case "love" -> load(R.drawable.season_cupid);
            case "parade" -> load(R.drawable.season_parade);
            default -> new Bitmap[0];
        };
        // Heart outline in unit coordinates, with its point at y = .9 and its notch at y = −.68;
        // love() scales it by 4–12 per heart.
        heart.moveTo(0, .9f);
        heart.cubicTo(-2.2f, -.55f, -.84f, -1.6f, 0, -.68f);
        heart.cubicTo(.84f, -1.6f, 2.2f, -.55f, 0, .9f);
        heart.close();
    }

    /**
     * Decodes each resource in order, keeping indexes aligned with the arguments so actor(index)
     * picks the intended sprite.
     */
    private Bitmap[] load(int... resources) {
        Bitmap[] decoded = new Bitmap[resources.length];
        for (int i = 0; i < resources.length; i += 1) {
            decoded[i] = BitmapFactory.decodeResource(getResources(), resources[i]);
        }
        return decoded;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        // With animations disabled, time is frozen at 2 s, giving one still frame; no further
        // redraw is posted below.
        double time = animated ? (SystemClock.uptimeMillis() - start) / 1_000.0 : 2.0;
        canvas.save();
        // For example, a 1920×1080 view gives a scale of 1.5 on both axes, so x = 640 lands at
        // 960.
        canvas.scale(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT);
        switch (effect) {
            case "winter" -> winter(canvas, time);
            case "love" -> love(canvas, time);
            case "spring" -> spring(canvas, time);
            case "parade" -> parade(canvas, time);
            default -> {
            }
        }
        canvas.restore();
        // Reposts roughly every 33 ms (about 30 fps) only while animated and visible; once hidden,
        // the loop stops until something else invalidates the view.
        if (animated && getWindowVisibility() == VISIBLE && isShown()) postInvalidateDelayed(33);
    }

    /**
     * Draws a sprite with its bottom centre at (centreX, bottom). The height follows the bitmap's
     * aspect ratio, and mirroring flips the sprite about that centre.
     */
    private void actor(Canvas canvas, int index, float centreX, float bottom, float width,
                       boolean mirrored) {
        Bitmap bitmap = actors[index];
        if (bitmap == null) return;
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        canvas.save();
        canvas.translate(centreX, bottom);
        if (mirrored) canvas.scale(-1, 1);
        rect.set(-width / 2, -height, width / 2, 0);
        // The bitmap is drawn with the paint's alpha, and earlier dots or drifts leave it lowered,
        // so it is forced back to opaque.
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, null, rect, paint);
        canvas.restore();
    }

    private void dot(Canvas canvas, double x, double y, double radius, int colour, double alpha) {
        // setColor replaces the alpha too, so the alpha must be set after it; alpha 0.5 becomes
        // 128.
        paint.setColor(colour);
        paint.setAlpha((int) Math.round(alpha * 255));
        canvas.drawCircle((float) x, (float) y, (float) radius, paint);
    }

    private void winter(Canvas canvas, double time) {
        for (int index = 0; index < SEEDS.length; index += 4) {
            double a = SEEDS[index];
            double b = SEEDS[index + 1];
            double c = SEEDS[index + 2];
            double d = SEEDS[index + 3];
            // Flakes spread from −30 to WIDTH + 30 and sway sideways up to 30 units. Their fall
            // speed depends on c, and y wraps from the bottom back to the top.
            double x = a * (WIDTH + 60) - 30 + Math.sin(b * 14 + time * .7) * (8 + c * 22);
            double y = fraction(b + time * (.027 + c * .062)) * HEIGHT;
            dot(canvas, x, y, .9 + c * 2.8, SNOW, .25 + d * .66);
        }
        // Each lap takes 10.5 s. Even laps run right to left; odd laps run left to right with the
        // sprite mirrored.
        double cycle = time / 10.5;
        int lap = (int) cycle;
        double progress = fraction(cycle);
        boolean leftToRight = lap % 2 != 0;
        // The dock baseline used by the drifts, the kicked-up snow and the walker's feet.
        float baseline = layout.dockY + 34 + 14;
        // At time 25 s, cycle is 2.38, so lap 2 is even and the walker moves right to left;
        // progress .38 puts it 62% of the way from dockX + 37 toward dockX + dockWidth − 37.
        float actorX = (float) (layout.dockX + 37
            + (leftToRight ? progress : 1 - progress) * (layout.dockWidth - 74));

        // Snow drifts along the dock, brighter where the walking character has
        // already passed.
        for (int i = 0; i < 29; i += 1) {
            float x = layout.dockX + 22
                + (i + .5f) * (layout.dockWidth - 44) / 29f;
            // A drift counts as passed once it is more than 40 units behind the walker in its
            // current direction.
            boolean behind = leftToRight ? x < actorX - 40 : x > actorX + 40;
            paint.setColor(SNOW);
            paint.setAlpha((int) (255 * (behind ? .73 : .18) * (.5 + SEEDS[i] * .5)));
            float flakeWidth = (float) (13 + SEEDS[i + 11] * 9);
            float flakeHeight = (float) (2 + SEEDS[i + 20] * 4);
            float y = baseline + 1;
            canvas.drawOval(x - flakeWidth, y - flakeHeight,
                x + flakeWidth, y + flakeHeight, paint);
        }

        int direction = leftToRight ? -1 : 1;
        for (int i = 0; i < 12; i += 1) {
            // Twelve particles are phase-shifted by 1/12 each; each arcs up and away behind the
            // walker and fades to zero as e reaches 1.
            double e = fraction(time * 1.8 + i / 12.0);
            double y = baseline - 5 - Math.sin(Math.PI * e) * (15 + SEEDS[i + 8] * 30);
            double x = actorX + direction * (39 + e * (18 + SEEDS[i] * 22));
            dot(canvas, x, y, 1.5 + SEEDS[i + 13] * 2, SNOW, .75 * (1 - e));
        }

        // For winter, laps 0, 1 and 2 use frost, snowman and reindeer, then the rotation repeats.
        int spriteIndex = lap % actors.length;
        float bob = (float) Math.sin(time * 8) * 1.1f;
        actor(canvas, spriteIndex, actorX, baseline + 1 + bob, 105, leftToRight);
    }

    private void love(Canvas canvas, double time) {
        for (int side = 0; side < 2; side += 1) {
            double direction = side == 0 ? 1 : -1;
            // The sides are offset by .42 of a cycle so the two cupids are not level with each
            // other. One crossing takes 12 s.
            double path = 0.14 + .42 * side + time / 12.0;
            // cx runs from 640 − 770 to 640 + 770, that is −130 to 1410, so each cupid enters and
            // leaves fully off-screen. Side 0 moves right and side 1 moves left, mirrored.
            double cx = 640 + (fraction(path) - .5) * direction * 1_540;
            double cy = 142 + side * 161 + Math.sin(time * 1.55 + side * 2.4) * 25;
            for (int i = 0; i < 11; i += 1) {
                double e = fraction(time * .57 + i / 11.0);
                double x = cx - direction * (26 + e * 195 + SEEDS[i] * 16);
                // Hearts trail behind the cupid, rising and wobbling as they age.
                double y = cy - 33 - e * (34 + SEEDS[i + 5] * 77) + Math.sin(e * 8 + i) * 10;
                float size = (float) (4 + SEEDS[i] * 8);
                paint.setColor(0xFFFFACC9);
                paint.setAlpha((int) (255 * (1 - e) * (.45 + SEEDS[i + 2] * .55)));
                canvas.save();
                canvas.translate((float) x, (float) y);
                canvas.scale(size, size);
                canvas.drawPath(heart, paint);
                canvas.restore();
            }
            actor(canvas, 0, (float) cx, (float) cy, 92, side != 0);
        }
    }

    private void spring(Canvas canvas, double time) {
        for (int i = 0; i < 22; i += 1) {
            float x = (float) (25 + i * 59 + (SEEDS[i] - .5) * 39);
            double grow = fraction(time / 15.0 + SEEDS[i + 10] * .46);
            // The envelope grows over the first quarter of each 15 s cycle and shrinks over the
            // last seventh. For example, grow .1 gives .4 and grow .9 gives .7.
            float scale = (float) (Math.min(1, grow * 4) * Math.min(1, (1 - grow) * 7));
            float height = (float) (32 + SEEDS[i + 5] * 76) * scale;
            float top = HEIGHT + 8 - height;
            float sway = (float) Math.sin(time + i) * 9 * scale;

            // The stem path is rewound and refilled for each flower, avoiding an allocation per
            // frame.
            path.rewind();
            path.moveTo(x, HEIGHT + 8);
            path.quadTo(x + sway * .1f, HEIGHT - height * .5f, x + sway, top);
            paint.setColor(0xFF80B689);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.8f);
            canvas.drawPath(path, paint);
            // Returns the style to FILL, which the leaves, petals and other scenes expect.
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(0xFF6CAB77);
            for (int side = -1; side <= 1; side += 2) {
                canvas.save();
                canvas.translate(x + side * 6 * scale, HEIGHT - height * (side == -1 ? .35f : .55f));
                canvas.rotate(side * -33);
                canvas.drawOval(-12 * scale, -4 * scale, 12 * scale, 4 * scale, paint);
                canvas.restore();
            }
            float radius = scale * (float) (7 + SEEDS[i + 3] * 9);
            for (int petal = 0; petal < 5; petal += 1) {
                // Five petals are spaced 72° apart around the flower head at the top of the stem.
                double angle = petal * Math.PI * .4;
                dot(canvas, x + sway + Math.cos(angle) * radius,
                    top + Math.sin(angle) * radius, radius * .67,
                    FLOWERS[i % FLOWERS.length], 1);
            }
            dot(canvas, x + sway, top, radius * .53, 0xFFFFD782, 1);
        }
    }

    private void parade(Canvas canvas, double time) {
        for (int i = 0; i < 4; i += 1) {
            double e = fraction(time / 19.0 + .18 + i * .25);
            // The x position spans −90 to WIDTH + 90 over 19 s; the four marchers are a quarter
            // cycle apart, so they enter one after another.
            float x = (float) (-90 + e * (WIDTH + 180));
            float y = HEIGHT - 11;
            flag(canvas, x - 15, y, time + i);
            actor(canvas, 0, x, y, 116, false);
        }
    }

    /**
     * Draws a mast and three 7-unit stripes extending left from it, built from 32 thin columns.
     * The wave offset grows with distance from the mast, reaching about 3 units at the far edge.
     */
    private void flag(Canvas canvas, float x, float baseline, double time) {
        float mastTop = baseline - 72;
        paint.setColor(0xFFDEDEDE);
        paint.setStrokeWidth(1.8f);
        canvas.drawLine(x, baseline - 32, x, mastTop, paint);
        for (int stripe = 0; stripe < FLAG.length; stripe += 1) {
            paint.setColor(FLAG[stripe]);
            for (int column = 0; column < 32; column += 1) {
                float wave = (float) Math.sin(time * 7 + column / 7.0) * column * .1f;
                float top = mastTop + stripe * 7 + wave;
                canvas.drawRect(x - column, top, x - column + 1.2f, top + 7.5f, paint);
            }
        }
    }

    /**
     * Returns the fractional part, always in [0, 1); for example −0.25 gives 0.75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    static {
        for (int i = 0; i < SEEDS.length; i += 1) {
            SEEDS[i] = fraction(Math.sin(9.12 + i * 83.72) * 43_758.54);
        }
    }
}
