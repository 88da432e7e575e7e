package app.clearad.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The big shield on Home: green and filled while protecting, grey when off, amber when out of time. */
public class ShieldView extends View {

    public enum Mode {ON, OFF, OUT}

    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Mode mode = Mode.OFF;

    public ShieldView(Context c) {
        super(c);
        setClickable(true);
        setContentDescription("Shield");
    }

    public void setMode(Mode m) {
        mode = m;
        setContentDescription(m == Mode.ON ? "Shield on" : m == Mode.OUT ? "Shield, out of time" : "Shield off");
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        Ui.C c = Ui.c(getContext());
        int color = mode == Mode.ON ? c.ok : mode == Mode.OUT ? c.warn : c.sub;
        float size = Math.min(getWidth(), getHeight()) * 0.8f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        halo.setColor(Ui.alpha(color, 28));
        canvas.drawCircle(cx, cy, size / 2f, halo);
        float icon = size * 0.7f;
        IconView.drawIcon(canvas, IconView.Icon.SHIELD, color, mode == Mode.ON,
                cx - icon / 2f, cy - icon / 2f, icon);
    }
}
