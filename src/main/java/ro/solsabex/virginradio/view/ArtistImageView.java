/*
 * Every drawable assigned to the view is placed inside a freshly loaded overlay resource, in the
 * layer whose id is image. Passing null still shows the overlay, with that layer left as the
 * resource defines it.
 */
package ro.solsabex.virginradio.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ro.solsabex.virginradio.R;

public class ArtistImageView extends AppCompatImageView
{
  public ArtistImageView(Context context)
  {
    super(context);
  }

  public ArtistImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ArtistImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setImageDrawable(Drawable drawable)
  {
    super.setImageDrawable(drawableWithOverlay(drawable));
  }

  private Drawable drawableWithOverlay(Drawable drawable)
  {
    // The resource must be a layer list, or the cast throws ClassCastException. A new instance is
    // obtained on each call to setImageDrawable.
    LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(),
        R.drawable.artist_item_overlay);
    if (drawable != null)
    {
      layerDrawable.setDrawableByLayerId(R.id.image, drawable);
    }

    return layerDrawable;
  }
}
