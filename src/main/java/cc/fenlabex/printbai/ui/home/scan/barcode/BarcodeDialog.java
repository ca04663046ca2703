/*
 * Builds the view for editing a barcode element: the user picks a symbology from a spinner, types
 * content, and chooses where the human-readable text goes. Each spinner selection recomputes the
 * format, the fixed digit count and the hint. It also stores the type name in shared preferences
 * and reconfigures the content field's input type and filters. On confirm, the content is checked
 * against that state and, if accepted, passed to the registered listener with the type name,
 * format and text position. Callers take the view from getView and register a listener with
 * setListener.
 */
package cc.fenlabex.printbai.ui.home.scan.barcode;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.LengthLimiter;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.view.BarcodeView;

import info.hoang8f.android.segmented.SegmentedGroup;

import com.google.zxing.BarcodeFormat;

public class BarcodeDialog {
    private final View rootView;
    private final EditText contentEdit;
    /**
     * Optional; when null, confirming still validates the content but passes it nowhere.
     */
    private OnConfirmListener listener;

    /**
     * Digit count required by the selected fixed-length format, or -1. It is set by
     * updateBarcodeType and read by both the spinner handler and the confirm check.
     */
    private int maxLength;
    /**
     * Hint for fixed-length formats; stays empty for the variable-length ones.
     */
    String hint = "";
    private Context context;
    /**
     * Null until the first spinner selection, and null again if a position outside 0 to 5 is
     * selected.
     */
    private BarcodeFormat barcodeType;
    private final Spinner typeSpinner;
    /**
     * Starts as whatever the source view reports; the radio listener only ever sets Gravity.TOP,
     * Gravity.BOTTOM or Gravity.NO_GRAVITY.
     */
    private int textPosition;
    private int typeIndex;

    public BarcodeDialog(Context context, BarcodeView barcodeView) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_barcode, null);
        contentEdit = rootView.findViewById(R.id.et_content);
        typeSpinner = rootView.findViewById(R.id.spinner);
        // The listener is attached before the adapter and setSelection below, so the selection
        // made there is reported here. That brings maxLength, barcodeType and the field setup in
        // line with the existing barcode.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // updateBarcodeType must run first, because the branches below read the maxLength
                // and barcodeType it sets.
                typeIndex = position;
                updateBarcodeType(typeIndex);
                String typeName = indexToTypeName(position);
                // Every selection, including the initial one, overwrites the stored type name.
                SharedPrefsUtils.put(context, "barcode_type_key", typeName);
                // Fixed-length formats: for example, position 1 (EAN-13) gives maxLength 12, so
                // the field takes at most 12 numeric characters.
                if (maxLength != -1) {
                    contentEdit.setHint(hint);
                    contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    contentEdit.setHint("");
                    // Variable-length formats get a 100-character filter, and then
                    // LengthLimiter.limit is applied with bounds 1 and 30.
                    if (barcodeType == BarcodeFormat.CODE_39) {
                        contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    } else {
                        if (barcodeType == BarcodeFormat.CODE_128) {
                            // CODE_128 uses a text input variation, unlike the number class used
                            // by CODE_39 and ITF.
                            contentEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        } else if (barcodeType == BarcodeFormat.ITF) {
                            contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        }
                    }
                    LengthLimiter.limit(BarcodeDialog.this.context, contentEdit, 1, 30);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context,
                R.layout.simple_spinner_dropdown_item,
                context.getResources().getStringArray(R.array.array_barcode_type));
        typeSpinner.setAdapter(adapter);
        // Maps the view's stored format name to a position; an unrecognised name lands on position
        // 5.
        typeSpinner.setSelection(toTypeIndex(barcodeView.getFormat()));

        contentEdit.setText(barcodeView.getContent());
        TextView sure = rootView.findViewById(R.id.tv_sure);
        sure.setOnClickListener(view -> {
            // Validation uses the trimmed text, but the listener below is passed the untrimmed
            // field text.
            String content = contentEdit.getText().toString().trim();
            if (content.isEmpty()) {
                Toast.makeText(BarcodeDialog.this.context, R.string.none_code, Toast.LENGTH_SHORT).show();
                return;
            }
            // Accepted when the length equals maxLength or the format is variable-length. For
            // example, EAN-8 with 6 digits gives 6 != 7 and shows the error, while ITF with 6
            // digits passes. The empty check above guarantees at least one character.
            if (maxLength == content.length() ||
                    barcodeType.equals(BarcodeFormat.CODE_39) ||
                    barcodeType.equals(BarcodeFormat.CODE_128) ||
                    barcodeType.equals(BarcodeFormat.ITF)) {
            } else {
                Toast.makeText(BarcodeDialog.this.context, R.string.str_barcode_number_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) {
                // Type name and format are derived again from the spinner's current position, not
                // from barcodeType.
                listener.onConfirm(contentEdit.getText().toString(),
                        indexToTypeName(typeSpinner.getSelectedItemPosition()),
                        indexToType(typeSpinner.getSelectedItemPosition()),
                        textPosition);
            }
        });
        SegmentedGroup textPositionGroup = rootView.findViewById(R.id.sg_barcode_text);
        // If the user never touches the radio group, the source view's value is passed back
        // unchanged.
        textPosition = barcodeView.getTextPosition();
        textPositionGroup.check(positionToRadioId(textPosition));
        // Any button other than above or none, including the bottom one, maps to Gravity.BOTTOM.
        textPositionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_above: {
                    textPosition = Gravity.TOP;
                    break;
                }
                case R.id.rb_none: {
                    textPosition = Gravity.NO_GRAVITY;
                    break;
                }
                default:
                    textPosition = Gravity.BOTTOM;
            }
        });

        // Because the existing content is set above, the initial focus selects all of it for
        // replacement.
        contentEdit.setSelectAllOnFocus(true);
        focusAndShowKeyboard(contentEdit);
    }

    /**
     * Any value other than TOP or NO_GRAVITY selects the bottom button, so unexpected stored values
     * show as bottom.
     */
    private int positionToRadioId(int position) {
        if (Gravity.TOP == position) {
            return R.id.rb_above;
        } else if (position == Gravity.NO_GRAVITY) {
            return R.id.rb_none;
        }
        return R.id.rb_bottom;
    }

    private void focusAndShowKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service, neither focus nor the keyboard is requested.
        if (inputMethodManager != null) {
            v.requestFocus();
            inputMethodManager.showSoftInput(v, 0);
        }
    }


    // A maxLength of -1 means the content length is not fixed
    private void updateBarcodeType(int position) {
        // Positions 0 to 5 must match indexToType, indexToTypeName and toTypeIndex. For any other
        // position, maxLength and hint keep their previous values while barcodeType becomes null.
        BarcodeFormat barcodeType = null;
        switch (position) {
            case 0: {
                maxLength = 7;
                hint = context.getString(R.string.str_ean8_limit);
                barcodeType = BarcodeFormat.EAN_8;
                break;
            }
            case 1: {
                maxLength = 12;
                hint = context.getString(R.string.str_ean13_limit);
                barcodeType = BarcodeFormat.EAN_13;
                break;
            }
            case 2: {
                maxLength = 11;
                hint = context.getString(R.string.str_upca_limit);
                barcodeType = BarcodeFormat.UPC_A;
                break;
            }
            case 3: {
                maxLength = -1;
                hint = "";
                barcodeType = BarcodeFormat.ITF;
                break;
            }
            case 4: {
                maxLength = -1;
                hint = "";
                barcodeType = BarcodeFormat.CODE_39;
                break;
            }
            case 5: {
                maxLength = -1;
                hint = "";
                barcodeType = BarcodeFormat.CODE_128;
                break;
            }
            default:
        }
        this.barcodeType = barcodeType;
    }

    /**
     * Returns 0 to 4 for EAN8, EAN13, UPCA, ITF and CODE39; CODE128 and any unknown name both give
     * 5, via -1 in the first switch. A null format throws NullPointerException from the string
     * switch.
     */
    public int toTypeIndex(String format) {
        int index;
        switch (format) {
            case "EAN8": {
                index = 0;
                break;
            }
            case "EAN13": {
                index = 1;
                break;
            }
            case "UPCA": {
                index = 2;
                break;
            }
            case "ITF": {
                index = 3;
                break;
            }
            case "CODE39": {
                index = 4;
                break;
            }
            default:
                index = -1;
        }
        switch (index) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 4;
            }
            default:
                return 5;
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Any index outside 0 to 4, including -1, yields CODE_128.
     */
    public BarcodeFormat indexToType(int index) {
        switch (index) {
            case 0: {
                return BarcodeFormat.EAN_8;
            }
            case 1: {
                return BarcodeFormat.EAN_13;
            }
            case 2: {
                return BarcodeFormat.UPC_A;
            }
            case 3: {
                return BarcodeFormat.ITF;
            }
            case 4: {
                return BarcodeFormat.CODE_39;
            }
            default:
                return BarcodeFormat.CODE_128;
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * The names match those accepted by toTypeIndex, so the two methods round-trip for 0 to 5; any
     * other index falls back to CODE128.
     */
    public String indexToTypeName(int index) {
        switch (index) {
            case 0: {
                return "EAN8";
            }
            case 1: {
                return "EAN13";
            }
            case 2: {
                return "UPCA";
            }
            case 3: {
                return "ITF";
            }
            case 4: {
                return "CODE39";
            }
            case 5:
            default:
                return "CODE128";
        }
    }

    @FunctionalInterface
    public interface OnConfirmListener {
        /**
         * textPosition is Gravity.TOP for above, BOTTOM for below and NO_GRAVITY for no text.
         */
        void onConfirm(String content, String typeName, BarcodeFormat type, int textPosition);
    }
}
