package br.com.teltania.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.glide.BitrateFormatter;
import br.com.teltania.iptv.R;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bar chart of the last 60 bitrate values, one per second, with a line and a label for the latest
 * value.
 */
public class BitrateGraph extends View {

    public boolean running;
    public Timer timer;

    /**
     * Also serves as the lock for the history. The timer thread writes it while drawing and
     * measuring read it.
     */
    public final long[] bitrateHistory = new long[60];
    public long currentBitrate = 0;
    public Paint lightPaint = new Paint();
    public Paint darkPaint = new Paint();
    public Paint columnPaint = new Paint();
    public int graphWidth = 160;

    public BitrateGraph(final Context context) {
        this(context, null);
    }

    public BitrateGraph(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitrateGraph(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final Handler handler = new Handler();
        running = false;

        lightPaint.setColor(ContextCompat.getColor(context, R.color.graph_light_paint));
        lightPaint.setAntiAlias(true);
        darkPaint.setColor(ContextCompat.getColor(context, R.color.graph_dark_paint));
        darkPaint.setStrokeWidth(2);
        darkPaint.setAntiAlias(true);
        columnPaint.setColor(ContextCompat.getColor(context, R.color.graph_column_paint));
        columnPaint.setAntiAlias(true);
    }

    private long getMaxValue() {
        long maxValue = 0;
        synchronized (bitrateHistory) {
            for (final long bitrate : bitrateHistory) {
                if (bitrate > maxValue) {
                    maxValue = bitrate;
                }
            }
        }
        return maxValue;
    }

    /**
     * Takes the latest bitrate. The first sample starts a timer that moves the history one bar
     * to the left each second, with the newest value in bar 0.
     */
    public synchronized void addSample(final long bitrate) {
        // Only the latest value is kept. The timer copies it into the history each second, so
        // faster samples are dropped except the last.
        currentBitrate = bitrate;
        if (!running) {
            timer = new Timer();
            // The timer runs on its own thread, hence postInvalidate instead of invalidate.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized (bitrateHistory) {
                        // Shifts every entry one slot up. Index 0 is the newest; the oldest value
                        // at index 59 falls off.
                        System.arraycopy(bitrateHistory, 0, bitrateHistory, 1, bitrateHistory.length - 1);
                        bitrateHistory[0] = currentBitrate;
                    }
                    postInvalidate();
                }
            }, 0, 1000);
            running = true;
        }
    }

    public synchronized void clear() {
        if (running) {
            // A cancelled Timer cannot be reused, so addSample creates a new one after clear.
            timer.cancel();
            synchronized (bitrateHistory) {
                Arrays.fill(bitrateHistory, 0L);
            }
            running = false;
        }
    }

    /**
     * Draws bitrate graph into the canvas
     */
    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawRect(0, 0, canvas.getWidth(), 2, darkPaint);
        canvas.drawRect(0, canvas.getHeight() - 2, canvas.getWidth(), canvas.getHeight(), darkPaint);
        canvas.drawRect(0, 2, 2, canvas.getHeight() - 2, darkPaint);
        canvas.drawRect(canvas.getWidth() - graphWidth, 2, canvas.getWidth() - graphWidth + 2, canvas.getHeight() - 2, darkPaint);
        canvas.drawRect(canvas.getWidth() - 2, 2, canvas.getWidth(), canvas.getHeight() - 2, darkPaint);
        // Bar 0 sits at the right end of the bar area. Bar i is 6 px further left: a 4 px bar plus
        // a 2 px gap.
        final int x0 = canvas.getWidth() - graphWidth - 2;
        final int y0 = canvas.getHeight() - 8;
        synchronized (bitrateHistory) {
            for (int i = 0; i < bitrateHistory.length; i++) {
                final int x = x0 - 6 * i;
                canvas.drawRect(x - 4, 4, x, y0 + 2 + 2, lightPaint);
            }
            // At least 1, so a history of zeros draws the current line at the bottom.
            final long maxBitrate = Math.max(getMaxValue(), 1);
            for (int i = 0; i < bitrateHistory.length; i++) {
                if (bitrateHistory[i] > 0) {
                    // Scales to the largest value in history. With height 45, y0 is 37, so half
                    // the maximum gives 18.5 px.
                    final float h = (float) y0 * (float) bitrateHistory[i] / (float) maxBitrate;
                    final int x = x0 - 6 * i;
                    // At least 2 px high so small nonzero values stay visible.
                    canvas.drawRect(x - 4, y0 + 2 + 2 - Math.max(h, 2), x, y0 + 2 + 2, columnPaint);
                }
            }
            final float h = (float) y0 * (float) currentBitrate / (float) maxBitrate;
            canvas.drawRect(2, y0 + 2 + 2 - Math.max(h, 2), x0 + 2, y0 + 2 + 2 - Math.max(h, 2) + 2, darkPaint);
            // Text size follows the height: 45 px gives 37 - 14 = 23.
            darkPaint.setTextSize(y0 - 14);
            canvas.drawText(BitrateFormatter.formatBitrate(currentBitrate), x0 + 12, y0 - 7, darkPaint);
        }
    }

    /**
     * Overrides the default onMeasure to handle the exact size of the graph
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        synchronized (bitrateHistory) {
            // 60 bars of 4 px plus 59 gaps of 2 px, then 4 + 2 border and the text area: 240 + 118
            // + 6 + 160 = 524 px wide. Height is fixed at 45.
            final int width = 4 * bitrateHistory.length + (bitrateHistory.length - 1) * 2 + 4 + 2 + graphWidth;
            final int height = 45;
            setMeasuredDimension(width, height);
        }
    }

}
