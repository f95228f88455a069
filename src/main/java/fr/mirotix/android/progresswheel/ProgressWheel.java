/*
 * Draws a grey full ring, then a coloured arc that starts at the top and covers progress degrees
 * clockwise, with the text centred inside. The three paints and bounds are reused on every draw,
 * and the setters only store state and ask for a redraw.
 */
package fr.mirotix.android.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Countdown wheel: an arc of progress degrees (0 to 360) in the bar colour, with a text in its
 * centre. setText may be called from any thread.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private volatile String text = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are in dp: with density 2 the rings are 24 px wide and the text is
        // 64 px.
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12 * density);
        barPaint.setColor(Color.GREEN);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBarColor(int barColor) {
        barPaint.setColor(barColor);
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        // Unlike the invalidate used by the other setters, postInvalidate may be called off the UI
        // thread, which is why text is volatile.
        postInvalidate();
    }

    public void refreshWheel() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view is insetted by half the stroke so the ring stays inside it. For a 300x200 view
        // with a 24 px stroke, size is 200 and bounds run from 62,12 to 238,188.
        float inset = barPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Starting at -90 puts zero at twelve o'clock, so a progress of 180 fills the right half.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        // The text is read once, so a concurrent setText can't change the string between the null
        // check and drawText.
        String current = text;
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the ring's middle.
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(current != null ? current : "", bounds.centerX(), y, textPaint);
    }
}
