package ro.solsabex.virginradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * {@link ViewPager} with line indicators.
 */
public class ViewPagerWithIndicator extends ViewPager
{
  /**
   * {@link Paint} to draw the lines in an unselected state.
   */
  private final Paint mPaintUnselected;

  /**
   * {@link Paint} to draw the lines in a selected state.
   */
  private final Paint mPaintSelected;

  /**
   * Center the lines if true, left align them otherwise.
   */
  private boolean mCentered;

  /**
   * Line width.
   *
   * @see #getLineWidth()
   */
  private float mLineWidth;

  /**
   * Gap width between lines.
   *
   * @see #getGapWidth()
   */
  private float mGapWidth;

  /**
   * Padding from the bottom of the view to the lowest line.
   *
   * @see #setIndicatorPaddingBottom(float)
   */
  private float mPaddingBottom;

  public ViewPagerWithIndicator(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    init(attrs);
  }

  public ViewPagerWithIndicator(final Context context)
  {
    super(context);

    mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    init(null);
  }

  private void init(final AttributeSet attrs)
  {
  }

  public boolean isCentered()
  {
    return mCentered;
  }

  /**
   * Center the lines if true, left align them otherwise.
   */
  public void setCentered(final boolean centered)
  {
    mCentered = centered;

    invalidate();
  }

  /**
   * {@link Paint} color to draw the lines in an unselected state.
   */
  public int getUnselectedColor()
  {
    return mPaintUnselected.getColor();
  }

  /**
   * {@link Paint} color to draw the lines in an unselected state.
   */
  public void setUnselectedColor(final int unselectedColor)
  {
    this.mPaintUnselected.setColor(unselectedColor);

    invalidate();
  }

  /**
   * {@link Paint} color to draw the lines in a selected state.
   */
  public int getSelectedColor()
  {
    return mPaintSelected.getColor();
  }

  /**
   * {@link Paint} color to draw the lines in a selected state.
   */
  public void setSelectedColor(final int selectedColor)
  {
    this.mPaintSelected.setColor(selectedColor);

    invalidate();
  }

  public float getLineWidth()
  {
    return mLineWidth;
  }

  public void setLineWidth(final float lineWidth)
  {
    this.mLineWidth = lineWidth;

    invalidate();
  }

  public float getStrokeWidth()
  {
    return mPaintSelected.getStrokeWidth();
  }

  public void setStrokeWidth(final float strokeWidth)
  {
    this.mPaintSelected.setStrokeWidth(strokeWidth);
    this.mPaintUnselected.setStrokeWidth(strokeWidth);

    invalidate();
  }

  public float getGapWidth()
  {
    return mGapWidth;
  }

  public void setGapWidth(float gapWidth)
  {
    this.mGapWidth = gapWidth;

    invalidate();
  }

  public void setIndicatorPaddingBottom(float paddingBottom)
  {
    this.mPaddingBottom = paddingBottom;

    invalidate();
  }

  @Override
  protected void dispatchDraw(final Canvas canvas)
  {
    // Lines are drawn after the pages, so they lie on top of them.
    super.dispatchDraw(canvas);

    // An adapter must be set before the first draw; it is read without a null check.
    int count = getAdapter().getCount();
    if (count == 0)
    {
      return;
    }

    // Total width of the lines and the gaps between them. 3 lines of 20 with gaps of 10 give
    // 3*30-10 = 80.
    float indicatorWidth = (count * (mLineWidth + mGapWidth) - mGapWidth);
    float viewWidth = getWidth();
    float startX = getPaddingLeft();
    float paddingRight = getPaddingRight();
    // Raised by the stroke width so the line stays clear of the bottom padding.
    float y = getHeight() - getPaddingBottom() - mPaddingBottom - mPaintSelected.getStrokeWidth();

    if (mCentered)
    {
      // Centers within the area between the paddings. Width 400, no padding and an indicator of 80
      // give startX = 200-40 = 160.
      startX += ((viewWidth - startX - paddingRight) / 2f) - indicatorWidth / 2;
    }

    int saveCount = canvas.save();
    // The pager scrolls its canvas horizontally. Offsetting by scrollX keeps the lines fixed on
    // screen.
    canvas.translate(getScrollX(), 0);
    for (int i = 0; i < count; i++)
    {
      float startLine = startX + i * (mLineWidth + mGapWidth);
      float stopLine = startLine + mLineWidth;
      // The selected line follows getCurrentItem(), so it jumps on a page change instead of
      // sliding.
      canvas
          .drawLine(startLine, y, stopLine, y, i == getCurrentItem() ? mPaintSelected : mPaintUnselected);
    }
    canvas.restoreToCount(saveCount);
  }
}
