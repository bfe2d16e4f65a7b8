/*
 * Scrolls text that is taller than the view up and down in steps of about one dp, posting itself
 * as a Runnable on the view's queue. Each run moves one step, reverses direction at either end and
 * waits longer there, and a tap toggles scrolling. mIsAnimating marks a pending run so only one
 * chain is started. The chain ends by itself once scrolling is stopped or the view is detached,
 * and attaching resumes it if scrolling was still started.
 */
package ro.solsabex.virginradio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalMarqueeTextView extends AppCompatTextView
        implements Runnable, View.OnClickListener
{

    /**
     * One density-independent pixel rounded to whole px; for example, a density of 2.75 gives 3.
     */
    private int mUnitDisplacement;

    /**
     * Steps per second. The delay between steps is 1000 / speed ms, so 20 gives 50 ms, and the
     * value must be above zero because the delay divides by it.
     */
    private int mMarqueeSpeed = 20;//20
    /**
     * Factor applied to the delay at each reversal. At the defaults the pause at an end is 500 ms.
     */
    private int mMultiplierEnds = 10;//10

    private boolean mMarqueeStarted;
    private boolean mMarqueePaused;
    private boolean mScrollDown;
    private boolean mIsAnimating;

    public VerticalMarqueeTextView(Context context) {
        super(context);
        init();
    }

    public VerticalMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        float density = getResources().getDisplayMetrics().density;
        mUnitDisplacement = Math.round(density);

        setVerticalScrollBarEnabled(false);
        setOnClickListener(this);
    }

    private int getLinesHeight()
    {
        return (getLineHeight() * getLineCount());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (mMarqueeStarted)
        {
            startMarquee();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Pausing makes the next run end the chain instead of reposting it.
        mMarqueePaused = true;
    }

    @Override
    public void run()
    {
        if (mMarqueeStarted && !mMarqueePaused)
        {
            int nextDelay = 1000 / mMarqueeSpeed;

            final int linesHeight = getLinesHeight();
            final int viewHeight = getHeight();

            // Text that fits keeps the chain reposting without moving, so scrolling begins by
            // itself once the text grows.
            if (linesHeight > 0 && viewHeight > 0 && linesHeight > viewHeight)
            {
                int displacement = 0;
                int scrollY = getScrollY();
                if (mScrollDown)
                {
                    displacement = mUnitDisplacement;
                    // For example, 400 px of text in a 300 px view scrolls between 0 and 100. The
                    // step that reaches 100 still applies, then flips the direction and lengthens
                    // the next delay.
                    if (scrollY + displacement >= linesHeight - viewHeight)
                    {
                        mScrollDown = false;
                        nextDelay *= mMultiplierEnds;
                    }
                } else
                {
                    displacement = -mUnitDisplacement;
                    if (scrollY + displacement <= 0)
                    {
                        mScrollDown = true;
                        nextDelay *= mMultiplierEnds;
                    }
                }
                scrollBy(0, displacement);
            }
            postDelayed(this, nextDelay);
        }
        else
        {
            // Clearing this lets the next startMarquee post a new chain.
            mIsAnimating = false;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (mMarqueeStarted)
        {
            stopMarquee();
        }
        else
        {
            startMarquee();
        }
    }

    /**
     * Set the scroll speed (scroll steps per second)
     */
    public void setMarqueeSpeed(int stepsPerSecond)
    {
        mMarqueeSpeed = stepsPerSecond;
    }

    /**
     * Start/resume scrolling text.
     */
    public void startMarquee()
    {
        mMarqueeStarted = true;
        mMarqueePaused = false;

        // A still-pending chain is reused rather than starting a second one, which would double
        // the speed.
        if (!mIsAnimating)
        {
            mIsAnimating = true;
            post(this);
        }
    }

    /**
     * Stop/pause scrolling text.
     */
    public void stopMarquee()
    {
        mMarqueeStarted = false;
    }
}
