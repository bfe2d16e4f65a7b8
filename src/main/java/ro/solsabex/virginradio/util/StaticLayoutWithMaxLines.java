/*
 * Lays the text out once with the full constructor; when the line count exceeds maxLines it builds
 * a second layout from a shortened text whose last allowed line carries everything that is left,
 * ellipsized to ellipsisWidth.
 */
package ro.solsabex.virginradio.util;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * A {@link StaticLayout} of at most maxLines lines, the last one ellipsized, for the versions before
 * {@link StaticLayout.Builder#setMaxLines(int)}.
 */
public class StaticLayoutWithMaxLines {

    @SuppressWarnings("deprecation")
    public static StaticLayout create(CharSequence source, int start, int end, TextPaint paint, int width,
                                      Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad,
                                      TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines) {
        StaticLayout layout = new StaticLayout(source, start, end, paint, width, align, spacingMult, spacingAdd,
                includePad, ellipsize, ellipsisWidth);
        // A maxLines below 1 means no limit, so 0 returns the first layout as it is.
        if (maxLines < 1 || layout.getLineCount() <= maxLines) {
            return layout;
        }
        // Line indices start at 0, so with maxLines 3 this is the start offset of the third line.
        int lastLineStart = layout.getLineStart(maxLines - 1);
        CharSequence lastLine = TextUtils.ellipsize(source.subSequence(lastLineStart, end), paint, ellipsisWidth, ellipsize);
        // The new text starts at offset 0 rather than at start, and the second layout gets no
        // ellipsize arguments, so the ellipsized tail stands as plain text.
        CharSequence text = TextUtils.concat(source.subSequence(start, lastLineStart), lastLine);
        return new StaticLayout(text, paint, width, align, spacingMult, spacingAdd, includePad);
    }
}
