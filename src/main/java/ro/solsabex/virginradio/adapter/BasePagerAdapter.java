/*
 * Base for pager adapters that reuse page views, much like list recycling. destroyItem parks a
 * removed page view in a cache, and the next instantiateItem hands one cached view to the
 * subclass's getView as convertView. Each page's key object is its own view.
 */
package ro.solsabex.virginradio.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePagerAdapter extends PagerAdapter {

    private final List<View> mCache = new ArrayList<>();

    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View v = getViewInt(container, position);
        container.addView(v);
        return v;
    }

    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof View) {
            View v = (View) object;
            container.removeView(v);
            // The view is cached without being reset, so getView has to rebind all of its content.
            mCache.add(v);
        }
    }

    public abstract View getView(ViewGroup pager, View convertView, int position);

    private View getViewInt(ViewGroup pager, int position) {
        View convertView = null;
        if (!mCache.isEmpty()) {
            // The oldest cached view comes first; convertView stays null when the cache is empty,
            // and getView must then build a new view.
            convertView = mCache.remove(0);
        }
        return getView(pager, convertView, position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
