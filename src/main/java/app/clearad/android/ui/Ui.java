package app.clearad.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared colours, sizes and small view builders; every screen is built in code with these. */
public final class Ui {
    private Ui() {}

    /** The app's colour set: dark surfaces, light text, blue accent, green for on, amber for warnings. */
    public static final class C {
        public final int bg = 0xFF0E1116, card = 0xFF171B22, card2 = 0xFF2A303B, line = 0xFF262C36,
                glow = 0xFF1C3558, text = 0xFFF2F4F8, sub = 0xFF9AA3B2, accent = 0xFF3D8BFF,
                accentText = 0xFFFFFFFF, ok = 0xFF2ECC71, warn = 0xFFFFB020;
    }

    private static final C COLORS = new C();

    public static C c(Context c) {
        return COLORS;
    }

    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** The colour with its alpha replaced by a (0 to 255). */
    public static int alpha(int color, int a) {
        return (color & 0x00FFFFFF) | (a << 24);
    }

    public static GradientDrawable round(int color, int radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable stroke(int fill, int line, int radiusDp, Context c) {
        GradientDrawable d = round(fill, radiusDp, c);
        d.setStroke(dp(c, 1), line);
        return d;
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(stroke(COLORS.card, COLORS.line, 22, c));
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        return l;
    }

    public static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lp(Context c, int w, int h, int leftDp, int topDp,
                                               int rightDp, int bottomDp) {
        LinearLayout.LayoutParams p = lp(w, h);
        p.setMargins(dp(c, leftDp), dp(c, topDp), dp(c, rightDp), dp(c, bottomDp));
        return p;
    }

    /** A pill button: filled with the accent when primary, else an outlined card. */
    public static TextView button(Context c, String s, boolean primary, View.OnClickListener click) {
        TextView b = text(c, s, 16, primary ? COLORS.accentText : COLORS.text, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 18), dp(c, 14), dp(c, 18), dp(c, 14));
        b.setBackground(primary ? round(COLORS.accent, 26, c) : stroke(COLORS.card2, COLORS.line, 26, c));
        b.setClickable(true);
        b.setContentDescription(s);
        b.setOnClickListener(click);
        return b;
    }

    /** A button with a drawn icon before its label. */
    public static TextView iconButton(Context c, String s, boolean primary, IconView.Icon icon,
                                      View.OnClickListener click) {
        TextView b = button(c, s, primary, click);
        int size = dp(c, 20);
        int color = primary ? COLORS.accentText : COLORS.accent;
        GradientDrawable d = new GradientDrawable() {
            @Override public void draw(Canvas canvas) {
                IconView.drawIcon(canvas, icon, color, false, getBounds().left, getBounds().top, size);
            }
        };
        d.setSize(size, size);
        b.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        b.setCompoundDrawablePadding(dp(c, 10));
        return b;
    }
}
