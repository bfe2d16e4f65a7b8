/*
 * Renders the image with each corner clipped to its own radius. It draws the normal ImageView
 * output into an offscreen bitmap and masks that bitmap with a rounded path. Radii come from XML
 * attributes or from setCorners, and a positive corner_radius overrides the four per-corner
 * attributes. The masked bitmap is rebuilt after each layout and each new drawable. When that
 * bitmap exists, onDraw paints it instead of the default rendering, so rounding only shows once
 * the view has a non-zero size.
 */
package ro.solsabex.virginradio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ro.solsabex.virginradio.R;

public class RoundedImageView extends ImageView {
    private Bitmap mBitmap;

    /**
     * Corner radii in px in the order top-left, top-right, bottom-right, bottom-left, the same
     * order getPath reads them.
     */
    private final float[] mCorners = new float[4];

    public RoundedImageView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    public RoundedImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, final int defStyle, final int defStyleRes)
    {
        // Without attributes all four radii stay zero.
        if (attrs != null)
        {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
                    R.styleable.RoundedImageView, defStyle, defStyleRes);
            try
            {
                float radius = typedArray.getDimension(R.styleable.RoundedImageView_corner_radius,
                        0);
                // A positive corner_radius, for example 8px, sets all four corners to 8. Only when
                // it is zero or absent are the four per-corner attributes read, each defaulting to
                // 0.
                if (radius > 0)
                {
                    setCorners(radius, radius, radius, radius);
                }
                else
                {
                    setCorners(
                            typedArray.getDimension(R.styleable.RoundedImageView_corner_top_left, 0),
                            typedArray.getDimension(R.styleable.RoundedImageView_corner_top_right, 0),
                            typedArray.getDimension(R.styleable.RoundedImageView_corner_bottom_right, 0),
                            typedArray.getDimension(R.styleable.RoundedImageView_corner_bottom_left, 0));
                }
            }
            finally
            {
                // The TypedArray is returned to the pool even if reading a dimension throws.
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onLayout(
        final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // The snapshot depends on the current width and height, so it is regenerated after every
        // layout pass.
        resetDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);

        // A new drawable makes the cached bitmap stale. Before the first layout the width is zero,
        // so only the old bitmap is dropped.
        resetDrawable();
    }

    public void setCorners(
        final float cornerTopLeft, final float cornerTopRight, final float cornerBottomRight,
        final float cornerBottomLeft)
    {
        mCorners[0] = cornerTopLeft;
        mCorners[1] = cornerTopRight;
        mCorners[2] = cornerBottomRight;
        mCorners[3] = cornerBottomLeft;

        // requestLayout is used rather than invalidate so that onLayout runs again and rebuilds
        // the bitmap with the new radii.
        requestLayout();
    }

    private void resetDrawable()
    {
        if (mBitmap != null)
        {
            // The old bitmap is freed first, so a zero size leaves none and onDraw falls back to
            // the default drawing.
            mBitmap.recycle();
            mBitmap = null;
        }

        if (getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw dispatches to this class's onDraw. Because mBitmap was cleared above, that call
        // renders the plain ImageView output rather than the stale rounded copy.
        super.draw(canvas);

        mBitmap = getRoundedCornerBitmap(bitmap, mCorners);
        // Only the masked copy is kept; the unrounded snapshot is freed.
        bitmap.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        if (mBitmap != null)
        {
            // The cached bitmap covers the whole view, so it is drawn at the origin with no paint.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

    /**
     * Return a rounded corner version of the supplied bitmap.
     *
     * @param bitmap
     *     The bitmap to round the corners of
     * @param corners
     *     The corner dimensions
     * @return A new {@link android.graphics.Bitmap} with rounded corners
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final float[] corners)
    {
        Bitmap output = Bitmap
                .createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Starts from a fully transparent output, so pixels outside the path stay see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // make a rounded rectangle
        paint.setColor(0xff424242); // gray

        canvas
                .drawPath(getPath(bitmap.getWidth(), bitmap.getHeight(), corners),
                        paint);

        // SRC_IN keeps the source bitmap only where the path was painted. The gray color therefore
        // never shows; only the coverage of the path matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    public static Path getPath(final float width, final float height, final float[] corners)
    {
        Path path = new Path();
        // The path runs clockwise from the end of the top-left arc. Each arcTo adds a straight
        // edge to the start of its quarter arc, and a radius r uses a 2r square in its corner. For
        // example, width 100 with a top-right radius of 10 gives an oval from x 80 to 100, swept
        // from 270 degrees (top) to 0 degrees (right).
        path.moveTo(corners[0], 0);
        path.arcTo(new RectF(width - corners[1] * 2, 0, width, corners[1] * 2), 270, 90,
                false);
        path.arcTo(new RectF(width - corners[2] * 2, height - corners[2] * 2,
                        width, height), 0, 90,
                false);
        path.arcTo(new RectF(0, height - corners[3] * 2, corners[3] * 2, height), 90, 90,
                false);
        path.arcTo(new RectF(0, 0, corners[0] * 2, corners[0] * 2), 180, 90, false);
        path.close();

        return path;
    }
}
