/*
 * Views that hold an image drawable, report the space for it and return themselves.
 */
package ro.solsabex.virginradio.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface IIView {
    void setImageDrawable(Drawable drawable);

    Drawable getImageDrawable();

    int getImageWidth();

    int getImageHeight();

    View asView();
}
