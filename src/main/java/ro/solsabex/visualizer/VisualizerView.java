/*
 * Couples an android Visualizer, which pushes waveform captures through a callback, with a
 * progress position that is extrapolated from the clock at draw time. Callers link an audio
 * session, add renderers and set duration and position; each capture or setter call invalidates
 * the view, and while playing the draw pass schedules the next one. release frees the native
 * visualizer and is also called on relink and on link failure.
 */
package ro.solsabex.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ro.solsabex.visualizer.renderer.LineRenderer;

/**
 * Shows the waveform of an audio session through its renderers and a progress indicator, which moves on
 * by itself while playing.
 */
public class VisualizerView extends View {

    /**
     * Capture size in bytes; it has to be a power of two within the device's capture size range.
     */
    private static final int CAPTURE_SIZE = 512;

    private final List<LineRenderer> mRenderers = new ArrayList<>();
    private final Paint mIndicatorPaint = new Paint();
    private final Rect mRect = new Rect();
    private Visualizer mVisualizer;
    private byte[] mWaveform;
    private long mDuration;
    private long mPosition;
    private long mPositionUpdateTime;
    private boolean mPlaying;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(int audioSessionId) {
        // Any earlier visualizer is released first, so relinking never leaves two native instances
        // alive.
        release();
        try {
            // The Visualizer constructor throws a RuntimeException when, for example, the session
            // cannot be attached or the record audio permission is missing.
            mVisualizer = new Visualizer(audioSessionId);
            mVisualizer.setCaptureSize(CAPTURE_SIZE);
            // Listener at half the maximum capture rate, with waveform capture on and FFT capture
            // off.
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                    // Each capture replaces the previous one by reference and triggers a redraw,
                    // so renderers draw only the newest capture.
                    mWaveform = waveform;
                    invalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            // setCaptureSize has to come before this, since it throws IllegalStateException on an
            // enabled visualizer.
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // the device has no visualizer for this session: the view shows the progress only
            release();
        }
    }

    /**
     * Repeated calls are harmless: a second call finds the field null and does nothing.
     */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    public void addRenderer(LineRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setIndicatorWidth(float width) {
        mIndicatorPaint.setStrokeWidth(width);
    }

    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
    }

    public void setDuration(long duration) {
        mDuration = duration;
        invalidate();
    }

    /**
     * @param lastPositionUpdateTime the {@link SystemClock#elapsedRealtime()} at which position was current
     */
    public void setPosition(long position, long lastPositionUpdateTime, boolean playing) {
        // Stores a snapshot that onDraw extrapolates from, so callers need not update it every
        // frame.
        mPosition = position;
        mPositionUpdateTime = lastPositionUpdateTime;
        mPlaying = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While playing, the time since the snapshot is added: position 10000 stamped at 5000 and
        // drawn at 5500 gives 10500; when paused the stored value is used.
        long position = mPlaying ? mPosition + SystemClock.elapsedRealtime() - mPositionUpdateTime : mPosition;
        // The fraction is clamped to 0..1 before scaling: width 300, position 10500 and duration
        // 42000 give 0.25 and x 75; a duration of 0 or less puts x at 0.
        float progressX = mDuration > 0 ? getWidth() * Math.min(1f, Math.max(0f, (float) position / mDuration)) : 0;

        if (mWaveform != null) {
            mRect.set(0, 0, getWidth(), getHeight());
            // Every renderer draws the same capture within the full view bounds, in order of
            // addition, with later ones painted on top.
            for (LineRenderer renderer : mRenderers) {
                renderer.render(canvas, mWaveform, mRect, progressX);
            }
        }

        if (mDuration > 0) {
            canvas.drawLine(progressX, 0, progressX, getHeight(), mIndicatorPaint);
            if (mPlaying) {
                // Frames are requested only while playing with a known duration, so the indicator
                // moves smoothly then and nothing redraws otherwise.
                postInvalidateOnAnimation();
            }
        }
    }
}
