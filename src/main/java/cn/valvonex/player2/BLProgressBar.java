/*
 * Draws thin white vertical marks over a standard progress bar at fractional positions given to
 * setMarkPercentage. The array is stored as passed and is read again on every draw.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BLProgressBar extends ProgressBar {
    private float[] markPercentages = null;
    private Paint markPaint = null;

    private void initPaint() {
        Paint paint = new Paint();
        this.markPaint = paint;
        paint.setColor(Color.WHITE);
    }

    public BLProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    public float[] getMarkPercentages() {
        return this.markPercentages;
    }

    @Override // android.widget.ProgressBar, android.view.View
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] marks = this.markPercentages;
        if (marks != null && marks.length != 0) {
            for (float f : marks) {
                // Marks below 0.01 or above 0.99 are skipped. For example, a width of 400 and a
                // mark of 0.25 draw a line at x = 100, from y = 1 to height - 1.
                if (!(f < 0.01f) && !(f > 0.99f)) {
                    int width = (int) (getWidth() * f);
                    canvas.drawLine(width, 1.0f, width, getHeight() - 1, this.markPaint);
                }
            }
        }
    }

    public void setMarkPercentage(float[] markPercentages) {
        this.markPercentages = markPercentages;
    }
}
