/*
 * Draws a fixed set of line icons on an Android canvas, each defined on a 24-unit square grid and
 * scaled to the requested size. A view instance holds the chosen icon, color and fill flag. On
 * each draw it centers the largest square that fits inside its padding and passes it to the static
 * drawIcon, which other code can also call directly to paint an icon anywhere on a canvas. The
 * setters invalidate the view so the next draw uses the new state.
 */
package app.clearad.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Vector line icons drawn on a 24×24 grid. */
public class IconView extends View {

    /**
     * Each constant selects one case in drawIcon, and every constant has a case there; a null icon
     * makes that switch throw, so the view needs a non-null icon before it is drawn.
     */
    public enum Icon {
        BACK, FORWARD, RELOAD, CLOSE, SHIELD, GLOBE, TAG, MORE, HOME,
        SEARCH, CLOCK, PLAY, CHAT, PASTE, USER, CHEVRON, APPS, LIST, INFO,
        LOCK, HELP, DOC
    }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Icon icon;
    private int color;
    /**
     * Only SHIELD, GLOBE, TAG and PLAY read this flag; all other icons draw the same either way.
     */
    private boolean filled;

    public IconView(Context c, Icon icon, int color) {
        super(c);
        this.icon = icon;
        this.color = color;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setFilled(boolean f) { filled = f; invalidate(); }

    public void set(Icon icon, int color) {
        this.icon = icon; this.color = color; invalidate();
    }

    /**
     * Centers a square of the smaller padded dimension. For example, a 60×40 view with no padding
     * gives size 40 and a left offset of (60 − 40) / 2 = 10, with the top offset at 0.
     */
    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        drawIcon(canvas, icon, color, filled, getPaddingLeft() + (w - size) / 2f,
                getPaddingTop() + (h - size) / 2f, size);
    }

    /** Draws the icon into a square of the given size whose top-left corner is at (left, top). */
    public static void drawIcon(Canvas canvas, Icon icon, int color, boolean filled,
                                float left, float top, float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Maps grid units to pixels. For example, size 48 gives s = 2, so grid point 12 lands at
        // 24 px and the stroke is 1.9 × 2 = 3.8 px wide, keeping line weight proportional at every
        // size.
        float s = size / 24f;
        p.setColor(color);
        p.setStrokeWidth(1.9f * s);
        Path path = new Path();
        // The translation lets every case use coordinates relative to the square's corner, and the
        // matching restore at the end returns the caller's canvas to its prior transform.
        canvas.save();
        canvas.translate(left, top);
        switch (icon) {
            case BACK -> {
                path.moveTo(15 * s, 5 * s); path.lineTo(8 * s, 12 * s); path.lineTo(15 * s, 19 * s);
                canvas.drawPath(path, p);
            }
            case FORWARD -> {
                path.moveTo(9 * s, 5 * s); path.lineTo(16 * s, 12 * s); path.lineTo(9 * s, 19 * s);
                canvas.drawPath(path, p);
            }
            case RELOAD -> {
                // Android measures angles clockwise from three o'clock, so starting at 20° and
                // sweeping 300° ends at 320°. This leaves a 60° gap on the upper right, where the
                // arrowhead drawn next sits.
                canvas.drawArc(new RectF(4 * s, 4 * s, 20 * s, 20 * s), 20, 300, false, p);
                path.moveTo(18.5f * s, 3 * s); path.lineTo(18.5f * s, 7.5f * s); path.lineTo(14 * s, 7.5f * s);
                canvas.drawPath(path, p);
            }
            case CLOSE -> {
                canvas.drawLine(6 * s, 6 * s, 18 * s, 18 * s, p);
                canvas.drawLine(18 * s, 6 * s, 6 * s, 18 * s, p);
            }
            case SHIELD -> {
                path.moveTo(12 * s, 3 * s); path.lineTo(19 * s, 6 * s); path.lineTo(19 * s, 12 * s);
                path.cubicTo(19 * s, 16.5f * s, 15.5f * s, 19.5f * s, 12 * s, 21 * s);
                path.cubicTo(8.5f * s, 19.5f * s, 5 * s, 16.5f * s, 5 * s, 12 * s);
                path.lineTo(5 * s, 6 * s); path.close();
                // The translucent fill (alpha 70 of 255) is drawn first so the outline lands on
                // top of it. Resetting the alpha to 255 replaces any alpha carried in the given
                // color, so the outline is drawn opaque.
                if (filled) { p.setStyle(Paint.Style.FILL); p.setAlpha(70); canvas.drawPath(path, p); p.setAlpha(255); p.setStyle(Paint.Style.STROKE); }
                canvas.drawPath(path, p);
            }
            case GLOBE -> {
                // The disc is filled before the outlines for the same layering reason as SHIELD,
                // and it uses the same 9-unit radius as the outer circle.
                if (filled) { p.setStyle(Paint.Style.FILL); p.setAlpha(70); canvas.drawCircle(12 * s, 12 * s, 9 * s, p); p.setAlpha(255); p.setStyle(Paint.Style.STROKE); }
                canvas.drawCircle(12 * s, 12 * s, 9 * s, p);
                // This is a narrow ellipse, 8 units wide and 18 tall, which forms the meridian
                // crossed by the horizontal equator line.
                canvas.drawOval(new RectF(8 * s, 3 * s, 16 * s, 21 * s), p);
                canvas.drawLine(3 * s, 12 * s, 21 * s, 12 * s, p);
            }
            case TAG -> {
                path.moveTo(4 * s, 4 * s); path.lineTo(12 * s, 4 * s); path.lineTo(20 * s, 12 * s); path.lineTo(12 * s, 20 * s); path.lineTo(4 * s, 12 * s); path.close();
                if (filled) { p.setStyle(Paint.Style.FILL); p.setAlpha(70); canvas.drawPath(path, p); p.setAlpha(255); p.setStyle(Paint.Style.STROKE); }
                canvas.drawPath(path, p);
                // The small hole dot is drawn solid whether or not the filled flag is set.
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(8.5f * s, 8.5f * s, 1.4f * s, p); p.setStyle(Paint.Style.STROKE);
            }
            case MORE -> {
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(6 * s, 12 * s, 1.8f * s, p); canvas.drawCircle(12 * s, 12 * s, 1.8f * s, p); canvas.drawCircle(18 * s, 12 * s, 1.8f * s, p);
                p.setStyle(Paint.Style.STROKE);
            }
            case HOME -> {
                path.moveTo(3.5f * s, 11.5f * s); path.lineTo(12 * s, 4 * s); path.lineTo(20.5f * s, 11.5f * s);
                // A second moveTo starts a separate subpath, so the roof and the walls stay
                // unjoined, and the walls stay open at the top under the eaves.
                path.moveTo(6 * s, 10 * s); path.lineTo(6 * s, 19.5f * s); path.lineTo(18 * s, 19.5f * s); path.lineTo(18 * s, 10f * s);
                canvas.drawPath(path, p);
            }
            case SEARCH -> {
                canvas.drawCircle(10.5f * s, 10.5f * s, 6.5f * s, p);
                canvas.drawLine(15.5f * s, 15.5f * s, 20 * s, 20 * s, p);
            }
            case CLOCK -> {
                canvas.drawCircle(12 * s, 12 * s, 9 * s, p);
                path.moveTo(12 * s, 7 * s); path.lineTo(12 * s, 12 * s); path.lineTo(15.5f * s, 14 * s);
                canvas.drawPath(path, p);
            }
            case PLAY -> {
                path.moveTo(8 * s, 5.5f * s); path.lineTo(18.5f * s, 12 * s); path.lineTo(8 * s, 18.5f * s); path.close();
                // When filled, the triangle is drawn as a solid shape in the full color with no
                // separate outline, unlike the translucent fills of the other fillable icons.
                if (filled) p.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, p);
            }
            case CHAT -> {
                // The path starts at the speech-bubble tail tip. The three curves go around the
                // bubble, and close() returns to the tip to finish the tail.
                path.moveTo(5 * s, 18.5f * s); path.lineTo(6.2f * s, 15.2f * s);
                path.cubicTo(3.6f * s, 11 * s, 6 * s, 5 * s, 12 * s, 5 * s);
                path.cubicTo(17.5f * s, 5 * s, 21 * s, 9.5f * s, 19.5f * s, 14 * s);
                path.cubicTo(18.2f * s, 18 * s, 13.5f * s, 19.5f * s, 9.8f * s, 17.8f * s);
                path.close();
                canvas.drawPath(path, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(9 * s, 12 * s, 1.1f * s, p); canvas.drawCircle(12.2f * s, 12 * s, 1.1f * s, p); canvas.drawCircle(15.4f * s, 12 * s, 1.1f * s, p);
                p.setStyle(Paint.Style.STROKE);
            }
            case PASTE -> {
                canvas.drawRoundRect(new RectF(5 * s, 5 * s, 19 * s, 21 * s), 2.5f * s, 2.5f * s, p);
                canvas.drawRoundRect(new RectF(8.5f * s, 2.5f * s, 15.5f * s, 7 * s), 1.6f * s, 1.6f * s, p);
                canvas.drawLine(8.5f * s, 12 * s, 15.5f * s, 12 * s, p);
                canvas.drawLine(8.5f * s, 16 * s, 13.5f * s, 16 * s, p);
            }
            case USER -> {
                canvas.drawCircle(12 * s, 8.5f * s, 3.8f * s, p);
                path.moveTo(4.5f * s, 20 * s);
                path.cubicTo(4.5f * s, 14.5f * s, 19.5f * s, 14.5f * s, 19.5f * s, 20 * s);
                canvas.drawPath(path, p);
            }
            case CHEVRON -> {
                path.moveTo(9 * s, 6 * s); path.lineTo(15 * s, 12 * s); path.lineTo(9 * s, 18 * s);
                canvas.drawPath(path, p);
            }
            case APPS -> {
                canvas.drawRoundRect(new RectF(4 * s, 4 * s, 10 * s, 10 * s), 2 * s, 2 * s, p);
                canvas.drawRoundRect(new RectF(14 * s, 4 * s, 20 * s, 10 * s), 2 * s, 2 * s, p);
                canvas.drawRoundRect(new RectF(4 * s, 14 * s, 10 * s, 20 * s), 2 * s, 2 * s, p);
                canvas.drawRoundRect(new RectF(14 * s, 14 * s, 20 * s, 20 * s), 2 * s, 2 * s, p);
            }
            case LIST -> {
                canvas.drawLine(8 * s, 7 * s, 20 * s, 7 * s, p);
                canvas.drawLine(8 * s, 12 * s, 20 * s, 12 * s, p);
                canvas.drawLine(8 * s, 17 * s, 20 * s, 17 * s, p);
                // With the round cap, each drawPoint yields a dot whose diameter equals the stroke
                // width, 1.9 × s.
                canvas.drawPoint(4.5f * s, 7 * s, p); canvas.drawPoint(4.5f * s, 12 * s, p); canvas.drawPoint(4.5f * s, 17 * s, p);
            }
            case INFO -> {
                canvas.drawCircle(12 * s, 12 * s, 9 * s, p);
                canvas.drawLine(12 * s, 11 * s, 12 * s, 17 * s, p);
                // The dot of the "i" uses the same stroke-width point as the list bullets.
                canvas.drawPoint(12 * s, 7.5f * s, p);
            }
            case LOCK -> {
                canvas.drawRoundRect(new RectF(5 * s, 11 * s, 19 * s, 21 * s), 2.5f * s, 2.5f * s, p);
                path.moveTo(8 * s, 11 * s); path.lineTo(8 * s, 8 * s);
                // This cubic has both control points at y = 2, so at its midpoint it reaches y =
                // 0.125·8 + 0.375·2 + 0.375·2 + 0.125·8 = 3.5. The shackle top therefore sits 3.5
                // units down, not at 2.
                path.cubicTo(8 * s, 2 * s, 16 * s, 2 * s, 16 * s, 8 * s);
                path.lineTo(16 * s, 11 * s);
                canvas.drawPath(path, p);
            }
            case HELP -> {
                canvas.drawCircle(12 * s, 12 * s, 9 * s, p);
                path.moveTo(9.5f * s, 9.5f * s);
                // With its control points at y = 6.5, the arch of the question mark peaks at
                // 0.25·9.5 + 0.75·6.5 = 7.25 units. The second curve then bends down to the stem
                // end at (12, 14).
                path.cubicTo(9.5f * s, 6.5f * s, 14.5f * s, 6.5f * s, 14.5f * s, 9.5f * s);
                path.cubicTo(14.5f * s, 11.5f * s, 12 * s, 11.5f * s, 12 * s, 14 * s);
                canvas.drawPath(path, p);
                canvas.drawPoint(12 * s, 17 * s, p);
            }
            case DOC -> {
                // The diagonal from (14, 3) to (19, 8) cuts off the top-right corner to suggest a
                // folded page.
                path.moveTo(6 * s, 3 * s); path.lineTo(14 * s, 3 * s); path.lineTo(19 * s, 8 * s);
                path.lineTo(19 * s, 21 * s); path.lineTo(6 * s, 21 * s); path.close();
                canvas.drawPath(path, p);
                canvas.drawLine(9 * s, 13 * s, 16 * s, 13 * s, p);
                canvas.drawLine(9 * s, 17 * s, 16 * s, 17 * s, p);
            }
        }
        // This balances the save() above. It runs after every case, since each case completes
        // without returning early.
        canvas.restore();
    }
}
