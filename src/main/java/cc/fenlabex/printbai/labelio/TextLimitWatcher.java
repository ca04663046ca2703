/*
 * Checks integer text typed into an editable field against the inclusive range minValue to
 * maxValue. beforeTextChanged records the text before each edit. afterTextChanged parses the new
 * text, reports the earlier text when the value is out of range, and passes the Editable on when
 * it is in range. Every listener is optional.
 */
package cc.fenlabex.printbai.labelio;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public class TextLimitWatcher implements TextWatcher {
    private int minValue,maxValue;

    private ValueListener valueListener;
    private RangeListener rangeListener;
    private EditableListener editableListener;

    public TextLimitWatcher(int minValue, int maxValue){
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public TextLimitWatcher setEditableListener(EditableListener l){
        this.editableListener = l;
        return this;
    }

    public TextLimitWatcher setRangeListener(RangeListener l){
        this.rangeListener = l;
        return this;
    }

    /**
     * Out-of-range callbacks receive this pre-edit text. Example: with max 100, typing 0 after 15
     * gives 150, and "15" is reported.
     */
    private String lastText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Empty text, or text that is no integer yet such as a lone "-", triggers no callback.
        // Digits past the int range count as past that end of it.
        if (TextUtils.isEmpty(text))return;
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            if (!text.matches("-?\\d+")) return;
            // Example: with max 100, "99999999999" overflows int, matches the pattern, becomes
            // Integer.MAX_VALUE and is reported as above the range. Text such as "1.5" fails the
            // pattern and is ignored.
            value = text.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        // Both bounds are inclusive: a value equal to minValue or maxValue reaches
        // editableListener. The less flag is false above the maximum and true below the minimum.
        if(maxValue < value) {
            if(valueListener != null){
                valueListener.onValue(lastText);
            }
            if(rangeListener != null){
                rangeListener.onOutOfRange(lastText, false);
            }
        }else if(minValue > value){
            if(rangeListener != null){
                rangeListener.onOutOfRange(lastText, true);
            }
        }else if(editableListener != null){
            editableListener.onEditableChanged(s);
        }
    }

    public interface EditableListener{
        void onEditableChanged(Editable editable);
    }
    public interface ValueListener{
        void onValue(String lastValue);
    }
    public interface RangeListener{
        void onOutOfRange(String lastValue, boolean less);
    }
}
