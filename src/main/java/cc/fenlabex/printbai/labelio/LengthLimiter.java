package cc.fenlabex.printbai.labelio;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Keeps the length of an input's text within [min, max]: typing past max is cut at max, and a
 * deletion that would leave fewer than min characters is refused. Replaces the input's filters,
 * so calling it again (on each barcode type change) does not stack limits.
 */
public class LengthLimiter {

    public static void limit(Context context, EditText editText, int min, int max) {
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            int kept = dest.length() - (dend - dstart);
            if (kept + (end - start) < min && dend > dstart) {
                return dest.subSequence(dstart, dend);
            }
            if (kept + (end - start) > max) {
                return source.subSequence(start, start + Math.max(0, max - kept));
            }
            return null;
        }});
    }
}
