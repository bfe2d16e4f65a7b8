package ro.solsabex.virginradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ro.solsabex.virginradio.util.StaticLayoutWithMaxLines;
import ro.solsabex.virginradio.util.Utils;

/**
 * Represents a {@link View} that has 3 {@link Layout}s inside at right with date, title and
 * content, a drawable at left and static width:height ratio.
 */
public class HomeItemView extends View implements IIView
{
  /** The desired width:height of the view. */
  private static final float ASPECT_RATIO = 8 / 3f;

  /** Transformation matrix for the drawable. */
  private final Matrix mDrawableMatrix = new Matrix();

  /** The clip rect for the drawable. */
  private final Rect mClipRect = new Rect();

  /** {@link #mTitleLayout} paint. */
  private final TextPaint mTitlePaint;

  /** {@link #mDateLayout} paint. */
  private final TextPaint mDatePaint;

  /** {@link #mContentLayout} paint. */
  private final TextPaint mContentPaint;

  /** The {@link Drawable} to display at left. */
  private Drawable mDrawable;

  /** The minimal size in px of the {@link #mTitlePaint}. */
  private float mMinTitleSize;

  /** The size in px of the {@link #mTitlePaint}. */
  private float mTitleSize;

  /** The size in px of the {@link #mDatePaint}. */
  private float mDateSize;

  /** Lowest increase/decrease of {@link android.graphics.Paint} size that results in a line count change. */
  private float mPrecision;

  /** Date field text. */
  private CharSequence mDate;

  /** Title field text. */
  private CharSequence mTitle;

  /** Content field text. */
  private CharSequence mContent;

  /** {@link StaticLayout} corresponding to {@link #mDate}. */
  private StaticLayout mDateLayout;

  /** {@link StaticLayout} corresponding to {@link #mTitle}. */
  private StaticLayout mTitleLayout;

  /** {@link StaticLayout} corresponding to {@link #mContent}. */
  private StaticLayout mContentLayout;

  /** The padding in px between the drawable margin and {@link #mTitle}. */
  private int mTextLeftPadding;

  public HomeItemView(Context context)
  {
    this(context, null);
  }

  public HomeItemView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public HomeItemView(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);

    // The paints are final and init() configures them, so each constructor creates them before
    // calling init().
    mDatePaint = new TextPaint();
    mTitlePaint = new TextPaint();
    mContentPaint = new TextPaint();
    init(attrs, defStyle, 0);
  }

  public HomeItemView(
      final Context context,
      final AttributeSet attrs,
      final int defStyleAttr,
      final int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);

    mDatePaint = new TextPaint();
    mTitlePaint = new TextPaint();
    mContentPaint = new TextPaint();
    init(attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Attributes and styles are ignored here. Sizes are fixed in sp and converted to px. The title
   * auto-fits between 18sp and 15sp in steps of about 1sp. The date uses the same minimum and
   * maximum, so it never shrinks. The content size is set once, because content is truncated
   * instead of auto-fitted.
   */
  private void init(
      final AttributeSet attrs,
      final int defStyle,
      final int defStyleRes)
  {
    mDatePaint.setColor(Color.BLACK);
    mDateSize = Utils.sp2px(getContext(), 12);

    mTitlePaint.setColor(Color.BLACK);
    mTitlePaint.setTypeface(Utils.TYPEFACE_BOLD);
    mTitleSize = Utils.sp2px(getContext(), 18);
    mMinTitleSize = Utils.sp2px(getContext(), 15);
    mPrecision = Utils.sp2px(getContext(), 1);

    mContentPaint.setColor(Color.BLACK);
    mContentPaint.setTextSize(Utils.sp2px(getContext(), 12));
  }

  private void configureImageBounds()
  {
    // With no drawable, the matrix and clip rect keep their old values; onDraw skips the image, so
    // they are unused.
    if (mDrawable == null)
    {
      // nothing to draw (empty bounds)
      return;
    }

    final int dwidth = mDrawable.getIntrinsicWidth();
    final int dheight = mDrawable.getIntrinsicHeight();

    // The image uses the left half of the view, minus only the left padding. Top and bottom
    // padding limit its height.
    int availableImageWidth = getWidth() / 2 - getPaddingLeft();
    int availableImageHeight = getHeight() - getPaddingTop() - getPaddingBottom();

    mDrawable.setBounds(0, 0, dwidth, dheight);
    // The clip rect is in view coordinates. The matrix is applied after onDraw translates by the
    // padding.
    mClipRect.set(getPaddingLeft(), getPaddingTop(), getWidth() / 2, getHeight() - getPaddingBottom());

    float scale;
    float dx = 0;
    float dy = 0;
    // scale to cover the available area, centering the overflowing side
    final float scaleX = (float) availableImageWidth / dwidth;
    final float scaleY = (float) availableImageHeight / dheight;
    // Compares aspect ratios by cross-multiplying and covers the area, centering the overflow. A
    // 400x200 image in 150x100 gives 40000 > 30000, so scale = 100/200 = 0.5, width 200 and dx =
    // (150-200)/2 = -25; the clip hides the extra 50px.
    if (dwidth * availableImageHeight > availableImageWidth * dheight)
    {
      scale = scaleY;
      dx = (availableImageWidth - dwidth * scale) * 0.5f;
    }
    else
    {
      scale = scaleX;
      dy = (availableImageHeight - dheight * scale) * 0.5f;
    }

    mDrawableMatrix.reset();
    mDrawableMatrix.setScale(scale, scale);
    // The offset is rounded so the image starts on a whole pixel.
    mDrawableMatrix.postTranslate(Math.round(dx), Math.round(dy));
  }

  private void generateDateLayout()
  {
    int availableWidth = getWidth() / 2;
    if (mDate == null || availableWidth <= 0)
    {
      mDateLayout = null;
    }
    else
    {
      // The text column is the right half, minus right padding and mTextLeftPadding.
      int textWidth = availableWidth - (getPaddingRight() + mTextLeftPadding);
      mDateLayout = getAutoFitLayout(mDate, mDatePaint, textWidth, mDateSize, mDateSize, mPrecision);
    }
  }

  private void generateTitleLayout()
  {
    int availableWidth = getWidth() / 2;
    if (mTitle == null || availableWidth <= 0)
    {
      mTitleLayout = null;
    }
    else
    {
      int textWidth = availableWidth - (getPaddingRight() + mTextLeftPadding);
      mTitleLayout = getAutoFitLayout(mTitle, mTitlePaint, textWidth, mMinTitleSize, mTitleSize, mPrecision);
    }
  }

  /**
   * Reads the date and title layout heights, so it must run after those layouts are built.
   */
  private void generateContentLayout()
  {
    int availableWidth = getWidth() / 2;
    int availableHeight = getHeight();
    if (mContent == null || availableWidth <= 0)
    {
      mContentLayout = null;
    }
    else
    {
      int textWidth = availableWidth - (getPaddingRight() + mTextLeftPadding);

      availableHeight -= (getPaddingTop() + getPaddingBottom());
      if (mDateLayout != null)
      {
        availableHeight -= mDateLayout.getHeight();
      }
      if (mTitleLayout != null)
      {
        availableHeight -= mTitleLayout.getHeight();
      }
      // Lines that fit under the date and title. getFontMetricsInt(null) is the line spacing. For
      // example, height 300, no padding, date 40 and title 100 leave 160; at 32px per line that
      // gives 5 lines.
      int maxLines = availableHeight / mContentPaint.getFontMetricsInt(null);

      // StaticLayout.Builder needs API 23; older releases use the helper to get max lines.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)//Marshmallow
      {
        //noinspection deprecation
        mContentLayout = StaticLayoutWithMaxLines.create(mContent, 0, mContent.length(),
            mContentPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false,
            TextUtils.TruncateAt.END, textWidth, maxLines);
      }
      else
      {
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(mContent, 0, mContent.length(), mContentPaint, textWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setEllipsizedWidth(textWidth)
                .setMaxLines(maxLines);
        mContentLayout = builder.build();
      }
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable)
  {
    mDrawable = drawable;
    configureImageBounds();
    // Only the left half holds the image.
    invalidate(0, 0, getWidth() / 2, getHeight());
  }

  @Override
  public Drawable getImageDrawable()
  {
    return mDrawable;
  }

  @Override
  public int getImageWidth()
  {
    int width = getWidth();
    // Reports 0 until the view has a size, so callers can tell it is not laid out yet.
    return (width != 0) ? width / 2 - getPaddingLeft() : 0;
  }

  @Override
  public int getImageHeight()
  {
    int height = getHeight();
    return (height != 0) ? height - getPaddingTop() - getPaddingBottom() : 0;
  }

  public void setTextLeftPadding(int textLeftPadding)
  {
    mTextLeftPadding = textLeftPadding;
  }

  public void setDate(CharSequence text)
  {
    mDate = text;
    generateDateLayout();
    invalidate();
  }

  public void setTitle(CharSequence text)
  {
    mTitle = text;
    generateTitleLayout();
    // The title is drawn only in the right half.
    invalidate(getWidth() / 2, 0, getWidth(), getHeight());
  }

  public void setContent(CharSequence text)
  {
    mContent = text;
    generateContentLayout();
    invalidate();//Invalidate date and title layouts
    invalidate(getWidth() / 2, 0, getWidth(), getHeight());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    // Height always follows width at 8:3 and ignores the height spec. Width 800 gives 300.
    final int h = (int) (w / ASPECT_RATIO);

    setMeasuredDimension(w, h);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
  {
    // Every bound and layout depends on the size. Before the first size, width is 0 and all
    // layouts stay null. The order matters, because content reads the date and title heights.
    configureImageBounds();
    generateDateLayout();
    generateTitleLayout();
    generateContentLayout();
  }

  @Override
  protected void onDraw(final Canvas canvas)
  {
    if (mDrawable != null)
    {
      int saveCount = canvas.save();
      canvas.clipRect(mClipRect);
      canvas.translate(getPaddingLeft(), getPaddingTop());
      if (mDrawableMatrix != null)
      {
        canvas.concat(mDrawableMatrix);
      }
      mDrawable.draw(canvas);
      canvas.restoreToCount(saveCount);
    }

    int saveCount = canvas.save();
    // Text starts at half width plus the text padding. Top padding is added once, before the first
    // layout drawn.
    canvas.translate(getWidth() / 2 + mTextLeftPadding, 0);

    if (mDateLayout != null)
    {
      canvas.translate(0, getPaddingTop());
      mDateLayout.draw(canvas);
      canvas.translate(0, mDateLayout.getHeight());
    }
    if (mTitleLayout != null)
    {
      // The date branch already added the top padding, so it is added here only when there is no
      // date.
      canvas.translate(0, mDateLayout == null ? getPaddingTop() : 0);
      mTitleLayout.draw(canvas);
      canvas.translate(0, mTitleLayout.getHeight());
    }
    if (mContentLayout != null)
    {
      mContentLayout.draw(canvas);
    }

    canvas.restoreToCount(saveCount);
  }

  /**
   * Automatically choose largest font size so that <code>charSequence</code> fits in
   * <code>availableWidth</code> without being truncated.
   *
   * @param charSequence
   *     Text that has to be drawn
   * @param textPaint
   *     {@link TextPaint} object to use for drawing
   * @param availableWidth
   *     The width of the render surface for <code>charSequence</code>
   * @param minSize
   *     Lowest size for Text
   * @param maxSize
   *     Highest size for text
   * @param precision
   *     Lowest increase/decrease of {@link android.graphics.Paint} size that results in a line count change
   * @return The Layout
   */
  public static StaticLayout getAutoFitLayout(final CharSequence charSequence,
      final TextPaint textPaint, final int availableWidth, final float minSize,
      final float maxSize, final float precision)
  {
    // The paint is left at the size of the returned layout, because the layout draws with this
    // same paint object.
    textPaint.setTextSize(maxSize);
    final StaticLayout textLayout = new StaticLayout(charSequence, textPaint,
        availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
    // A minimum under 1px turns auto-fit off and keeps the maximum size.
    if (minSize < 1)
    {
      return textLayout;
    }

    textPaint.setTextSize(minSize);
    final StaticLayout lowerLayout = new StaticLayout(charSequence, textPaint,
        availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
    // The line count at the minimum size is the target. Larger sizes may not need more lines than
    // this.
    final int desiredLines = lowerLayout.getLineCount();

    // The maximum size already fits in the target line count, so no search is needed.
    if (textLayout.getLineCount() <= desiredLines)
    {
      textPaint.setTextSize(maxSize);
      return textLayout;
    }

    return getAutoFitLayoutInner(charSequence, textPaint, availableWidth, minSize, maxSize,
        precision, lowerLayout);
  }

  /**
   * Binary search on text size. lowerLayout is always the largest size tried so far that stays
   * within the target line count.
   */
  private static StaticLayout getAutoFitLayoutInner(CharSequence charSequence, TextPaint textPaint,
      int availableWidth, float lowerBound, float upperBound, float precision,
      StaticLayout lowerLayout)
  {
    // Stops when the range is under two steps. At density 2, 15sp–18sp is 30–36px with a step of
    // 2px: it tries 33, and if that fits, the range 33–36 is under 4, so 33 is returned.
    if (upperBound - lowerBound < 2 * precision)
    {
      textPaint.setTextSize(lowerBound);
      return lowerLayout;
    }

    final int desiredLines = lowerLayout.getLineCount();
    final float textSize = lowerBound + (upperBound - lowerBound) / 2;
    textPaint.setTextSize(textSize);
    final StaticLayout layout = new StaticLayout(charSequence, textPaint, availableWidth,
        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
    if (layout.getLineCount() > desiredLines)
    {
      return getAutoFitLayoutInner(charSequence, textPaint, availableWidth, lowerBound, textSize,
          precision, lowerLayout);
    }
    else
    {
      return getAutoFitLayoutInner(charSequence, textPaint, availableWidth, textSize, upperBound,
          precision, layout);
    }
  }

  @Override
  public View asView() {
    return this;
  }
}
