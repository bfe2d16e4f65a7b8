package ro.solsabex.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the waveform as a line: with the first paint left of the progress, with the second one right of it.
 */
public class LineRenderer {

    private final Paint mPlayedPaint;
    private final Paint mPaint;
    private float[] mPoints;

    public LineRenderer(Paint playedPaint, Paint paint) {
        mPlayedPaint = playedPaint;
        mPaint = paint;
    }

    /**
     * @param waveform 8-bit unsigned samples, as {@link android.media.audiofx.Visualizer} captures them
     * @param progressX the x where the played part ends
     */
    public void render(Canvas canvas, byte[] waveform, Rect rect, float progressX) {
        int segments = waveform.length - 1;
        if (segments < 1) {
            return;
        }
        if (mPoints == null || mPoints.length != segments * 4) {
            mPoints = new float[segments * 4];
        }
        float middle = rect.top + rect.height() / 2f;
        float amplitude = rect.height() / 2f / 128;
        for (int i = 0; i < segments; i++) {
            mPoints[i * 4] = rect.left + rect.width() * i / (float) segments;
            mPoints[i * 4 + 1] = middle + (byte) (waveform[i] + 128) * amplitude;
            mPoints[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) segments;
            mPoints[i * 4 + 3] = middle + (byte) (waveform[i + 1] + 128) * amplitude;
        }

        canvas.save();
        canvas.clipRect(rect.left, rect.top, progressX, rect.bottom);
        canvas.drawLines(mPoints, mPlayedPaint);
        canvas.restore();

        canvas.save();
        canvas.clipRect(progressX, rect.top, rect.right, rect.bottom);
        canvas.drawLines(mPoints, mPaint);
        canvas.restore();
    }
}
