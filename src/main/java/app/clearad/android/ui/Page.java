/*
 * Supplies the building blocks for detail screens: badge draws a tinted icon tile, and Builder
 * assembles a scrolling page with a title, an optional subtitle and stacked cards. Each Builder
 * method appends to the same column in call order and returns the builder for chaining. Callers
 * push builder.scroll as the screen and may also add to builder.col directly. MoreView also uses
 * badge on its own for empty states.
 */
package app.clearad.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Small helpers for pushed detail screens: a header and grouped text rows
 * in the same style as the rest of the app.
 */
public final class Page {
    /**
     * Private constructor, so no instances are made; only the static members are used.
     */
    private Page() {}

    /** A rounded tile showing one of the drawn icons. */
    public static View badge(Context c, IconView.Icon icon, int color) {
        // The tile background is the icon colour at alpha 40, so the tile tints to match its icon.
        FrameLayout b = new FrameLayout(c);
        b.setBackground(Ui.round(Ui.alpha(color, 40), 14, c));
        IconView iv = new IconView(c, icon, color);
        b.addView(iv, new FrameLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 40)));
        // 9 dp of padding on each side of the 40 dp icon leaves 22 dp for the drawing.
        iv.setPadding(Ui.dp(c, 9), Ui.dp(c, 9), Ui.dp(c, 9), Ui.dp(c, 9));
        return b;
    }

    /** Builds a scrolling detail screen. */
    public static final class Builder {
        /**
         * Context kept for the methods that add rows after construction.
         */
        private final Context c;
        /**
         * scroll is the screen root. col is its only child and collects every row in call order.
         */
        public final ScrollView scroll;
        public final LinearLayout col;

        /**
         * Adds the title and, when subtitle is non-null, the subtitle, so col starts with one or
         * two children. The title's bottom gap is 14 dp when it stands alone and 6 dp before a
         * subtitle.
         */
        public Builder(Context ctx, String title, String subtitle) {
            this.c = ctx;
            Ui.C colors = Ui.c(ctx);
            scroll = new ScrollView(ctx);
            scroll.setBackgroundColor(colors.bg);
            scroll.setClipToPadding(false);
            col = Ui.col(ctx);
            col.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 4), Ui.dp(ctx, 20), Ui.dp(ctx, 32));
            scroll.addView(col);
            col.addView(Ui.text(ctx, title, 28, colors.text, true),
                    Ui.lp(ctx, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, subtitle == null ? 14 : 6));
            if (subtitle != null) {
                TextView s = Ui.text(ctx, subtitle, 15, colors.sub, false);
                s.setLineSpacing(Ui.dp(ctx, 3), 1f);
                col.addView(s, Ui.lp(ctx, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
            }
        }

        /**
         * Appends an upper-cased caption with a small start inset.
         */
        public Builder section(String name) {
            col.addView(Ui.text(c, name.toUpperCase(), 12, Ui.c(c).sub, true),
                    Ui.lp(c, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4, 10, 0, 8));
            return this;
        }

        /**
         * Builds a card with a 40 dp badge and a text column that takes the remaining width. TOP
         * gravity keeps the badge level with the title when the description wraps.
         */
        public Builder item(IconView.Icon icon, int color, String title, String text) {
            Ui.C colors = Ui.c(c);
            LinearLayout card = Ui.row(c);
            card.setGravity(Gravity.TOP);
            card.setBackground(Ui.stroke(colors.card, colors.line, 22, c));
            card.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
            card.addView(badge(c, icon, color), Ui.lp(Ui.dp(c, 40), Ui.dp(c, 40)));
            LinearLayout txt = Ui.col(c);
            txt.addView(Ui.text(c, title, 16, colors.text, true));
            TextView desc = Ui.text(c, text, 14, colors.sub, false);
            desc.setLineSpacing(Ui.dp(c, 3), 1f);
            txt.addView(desc, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(c, 14), 0, 0, 0);
            card.addView(txt, lp);
            col.addView(card, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
            return this;
        }

        /**
         * Builds a card with the name, a licence chip in the ok colour, and a line of text that
         * may be a link or a description.
         */
        public Builder source(String name, String licence, String url) {
            Ui.C colors = Ui.c(c);
            LinearLayout card = Ui.col(c);
            card.setBackground(Ui.stroke(colors.card, colors.line, 22, c));
            card.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
            LinearLayout head = Ui.row(c);
            head.addView(Ui.text(c, name, 16, colors.text, true),
                    new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView lic = Ui.text(c, licence, 11, colors.ok, true);
            lic.setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 4));
            lic.setBackground(Ui.round(Ui.alpha(colors.ok, 36), 12, c));
            head.addView(lic);
            card.addView(head);
            TextView u = Ui.text(c, url, 13, colors.sub, false);
            u.setLineSpacing(Ui.dp(c, 2), 1f);
            card.addView(u, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
            col.addView(card, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
            return this;
        }

        /**
         * Appends plain secondary text, inset 4 dp on both sides.
         */
        public Builder note(String text) {
            TextView t = Ui.text(c, text, 13, Ui.c(c).sub, false);
            t.setLineSpacing(Ui.dp(c, 3), 1f);
            col.addView(t, Ui.lp(c, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 4, 8, 4, 0));
            return this;
        }

        /**
         * Appends any view with caller-supplied params, such as the policy button or the apps
         * card.
         */
        public Builder add(View v, LinearLayout.LayoutParams lp) {
            col.addView(v, lp);
            return this;
        }
    }
}
