/*
 * Builds the view for editing a QR code element's content and error-correction level. The
 * constructor copies content and level from the source view, puts the cursor at the end and opens
 * the keyboard. The segmented group keeps the level field updated as buttons are checked. Confirm
 * passes the current text and level to the listener registered with setListener, if one is set.
 */
package cc.fenlabex.printbai.ui.home.scan.qrcode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.view.DragDropView;

import info.hoang8f.android.segmented.SegmentedGroup;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class QrCodeDialog {
    private final View rootView;
    private final EditText contentEdit;
    private ContentListener listener;
    private Context context;

    public QrCodeDialog(Context context, ViewGroup container, DragDropView qrCodeView) {
        this.context = context;
        // Inflating with the container and attachToRoot false gives the root layout parameters
        // from the container without adding it; the caller places the view taken from getView.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_qrcode, container, false);
        contentEdit = rootView.findViewById(R.id.et_content);
        contentEdit.setText(qrCodeView.getContent());
        contentEdit.setSelection(contentEdit.getText().length());
        TextView confirm = rootView.findViewById(R.id.tv_sure);
        confirm.setOnClickListener(v -> {
            if (listener != null) {
                // Content is passed as typed, with no trimming and no empty check.
                listener.onConfirm(contentEdit.getText().toString(), level);
            }
        });

        SegmentedGroup levelGroup = rootView.findViewById(R.id.sg_barcode_level);
        // level holds zxing's getBits value, not an ordinal; forBits converts it back and throws
        // IllegalArgumentException for values outside 0 to 3.
        level = qrCodeView.getLevel();
        levelGroup.check(levelToRadioId(ErrorCorrectionLevel.forBits(level)));
        // An unknown button id falls back to L, the same default that levelToRadioId uses.
        levelGroup.setOnCheckedChangeListener((group, checkedId) -> {
            ErrorCorrectionLevel levelConfig;
            switch (checkedId) {
                case R.id.rb_level_m:
                    levelConfig = ErrorCorrectionLevel.M;
                    break;
                case R.id.rb_level_h:
                    levelConfig = ErrorCorrectionLevel.H;
                    break;
                case R.id.rb_level_q:
                    levelConfig = ErrorCorrectionLevel.Q;
                    break;
                case R.id.rb_level_l:
                default:
                    levelConfig = ErrorCorrectionLevel.L;
            }
            level = levelConfig.getBits();
        });
        focusAndShowKeyboard(contentEdit);
    }


    /**
     * QR 修正等级
     */
    private int level;

    /**
     * Any level other than M, H or Q, including L, checks the L button.
     */
    private int levelToRadioId(ErrorCorrectionLevel level) {
        if (ErrorCorrectionLevel.M == level) {
            return R.id.rb_level_m;
        } else if (ErrorCorrectionLevel.H == level) {
            return R.id.rb_level_h;
        } else if (ErrorCorrectionLevel.Q == level) {
            return R.id.rb_level_q;
        }
        return R.id.rb_level_l;
    }

    private void focusAndShowKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service is unavailable, focus is not requested either.
        if (inputMethodManager != null) {
            v.requestFocus();
            inputMethodManager.showSoftInput(v, 0);
        }
    }

    public View getView() {
        return rootView;
    }

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    @FunctionalInterface
    public interface ContentListener {
        void onConfirm(String content, int level);
    }
}
