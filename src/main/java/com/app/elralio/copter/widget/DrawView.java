package com.app.elralio.copter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The compass calibration plot: each toDraw call adds a coloured dot, and all dots stay until
 * the view is gone.
 */
public class DrawView extends View {

    /** Dot radius in dp. */
    private static final float DOT_RADIUS_DP = 3f;

    /** x, y and colour of each dot, in the order they came. */
    private final List<int[]> dots = new ArrayList<int[]>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // This converts dp to pixels: 3 dp at density 2.0 gives a 6 px radius.
        radius = DOT_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Adds a dot at (x, y) in view pixels with the given ARGB colour; called on the UI thread.
     */
    public void toDraw(int x, int y, int argbColor) {
        // The list only grows, so each redraw paints every dot so far. The list is not
        // synchronized, so calls must stay on the UI thread.
        dots.add(new int[]{x, y, argbColor});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int[] dot : dots) {
            // One Paint is reused for every dot, with its colour set per dot.
            paint.setColor(dot[2]);
            canvas.drawCircle(dot[0], dot[1], radius, paint);
        }
    }
}
