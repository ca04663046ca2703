/*
 * Builds the bottom editing sheet for one DragTextView and pushes each user change straight into
 * that view. The constructor inflates view_input_panel, wires three sub-panels (typed text and
 * style, font choice, spreadsheet source), then calls bindTextView to seed the controls from the
 * view's current state. The SubMenuView buttons switch panelMode and animate the chosen sub-panel
 * in. In spreadsheet mode a picker dialog gathers .xls/.xlsx paths on the disk thread. A chosen
 * file is loaded into the shared SheetManager, and the refresh methods rebuild the spinner lists
 * from its reader. The excel field collects sheet, row, start column, direction and end index, and
 * getExcel adds the chosen cell values.
 */
package cc.fenlabex.printbai.ui.home.excelinput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.TextLimitWatcher;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.SheetManager;
import cc.fenlabex.printbai.ui.home.text.view.DragTextView;
import cc.fenlabex.printbai.ui.view.MCheckBox;
import cc.fenlabex.printbai.ui.view.SubMenuView;
import cc.fenlabex.printbai.widget.BaseDialog;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import app.util.common.FileUtils;

/**
 * Serves as the TextWatcher for contentEdit only; bindTextView registers it, and afterTextChanged
 * forwards every edit of the content field to the text view.
 */
public class ExcelInputPanel implements TextWatcher {

    private static final String TAG = ExcelInputPanel.class.getSimpleName();
    /**
     * Working copies of the text view's line spacing, font size and letter spacing. bindTextView
     * seeds them, the +/- buttons and typed values change them, and each change is sent to the
     * text view at once.
     */
    private float lineSpacingExtra;
    private int fontSize;
    private float letterSpacing;
    /**
     * Run by animatePanel when its animation set ends; HideLayoutListener, HideButtonsListener and
     * the lambda in switchToExcelMode are passed as this type.
     */
    interface AnimationEndCallback {
        void onAnimationFinished();
    }

    /**
     * Only the constants themselves are compared against panelMode; the index argument is not
     * kept.
     */
    private enum PanelMode {
        TEXT(0),
        FONT(1),
        EXCEL(2);

        PanelMode(int index) {
        }
    }

    /**
     * Starts null even though editModeButton starts checked, so the first tap on any of the three
     * mode buttons runs its switch instead of returning early.
     */
    private PanelMode panelMode;

    /**
     * Set when a row in the picker dialog is tapped; the path comes from excelFiles at that row's
     * position.
     */
    private File selectedFile;
    final ViewGroup editPanel;
    final ViewGroup fontPanel;
    final View excelPanel;
    private final DragTextView textView;
    private View rootView;
    private float lineSpacingMultiplier;

    private OnCloseListener closeListener;

    /**
     * These lists are the live backing data of the spinner and picker adapters, so they are only
     * cleared and refilled in place, never reassigned. rowIndexes feeds startRowSpinner,
     * columnValues feeds startColSpinner, cellValues feeds endIndexSpinner and sheetNames feeds
     * sheetSpinner.
     */
    private List<Integer> rowIndexes = new ArrayList<>();
    private List<String> cellValues = new ArrayList<>();
    private List<String> columnValues = new ArrayList<>();
    private List<String> sheetNames = new ArrayList<>();
    /**
     * Holds the picker dialog's rows; it is replaced on the main thread after each background
     * scan.
     */
    private List<ExcelFile> excelFiles = new LinkedList<>();

    private Activity activity;
    private final MCheckBox serialCheck;
    private final LinearLayout serialControl;
    private final ImageView fontSizeSubButton;
    private final EditText fontSizeEdit;
    private final ImageView fontSizeAddButton;
    private final ImageView rowSpacingSubButton;
    private final EditText rowSpacingEdit;
    private final ImageView rowSpacingAddButton;
    private final ImageView charSpaceSubButton;
    private final TextView charSpaceText;
    private final ImageView charSpaceAddButton;
    private final SubMenuView editModeButton;
    private final SubMenuView fontModeButton;
    private final SubMenuView excelModeButton;
    private EditText contentEdit;
    private MCheckBox boldCheck;
    private MCheckBox tiltCheck;
    private MCheckBox underlineCheck;
    private MCheckBox deleteCheck;
    private MCheckBox leftAlignCheck;
    private MCheckBox centerAlignCheck;
    private MCheckBox rightAlignCheck;
    private List<FontBean> fontBeans;
    private final RecyclerView fontList;
    private final TextView selectExcelText;
    private final Spinner sheetSpinner;
    private final Spinner startRowSpinner;
    private final Spinner startColSpinner;
    private final Spinner endIndexSpinner;
    private final Spinner directionSpinner;
    private final ArrayAdapter sheetAdapter;
    private final ArrayAdapter rowAdapter;
    private final ArrayAdapter columnAdapter;
    private final ArrayAdapter cellAdapter;
    private LinearLayout noContentView;
    private RelativeLayout loadingView;
    private final EditText incrementEdit;
    /**
     * Supplies the disk-IO executor for the font query and the file scan, and the main-thread
     * executor for posting results back to views.
     */
    private AppExecutors executors = new AppExecutors();
    /**
     * Accumulates the spreadsheet choice made in this panel; each spinner listener writes one
     * index into it, and getExcel returns this same instance.
     */
    private Excel excel = new Excel();
    /**
     * Shared singleton; the file loaded here is read back through getReader() by every refresh
     * method.
     */
    private SheetManager excelLoader = SheetManager.getInstance();

    /**
     * textView must be non-null, because its increment and serial state are read before
     * bindTextView runs. The layout is inflated with attachToRoot false, so the caller has to add
     * getRootView() to a parent itself.
     */
    public ExcelInputPanel(Activity activity, ViewGroup editPanel, DragTextView textView) {
        this.activity = activity;
        this.textView = textView;
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_input_panel, editPanel, false);
        this.editPanel = rootView.findViewById(R.id.edit_text);
        this.fontPanel = rootView.findViewById(R.id.edit_font);
        this.excelPanel = rootView.findViewById(R.id.edit_excel);

        incrementEdit = rootView.findViewById(R.id.et_increment);

        incrementEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field falls back to "1", so the text view never receives an empty
                // increment.
                String increment = s.toString();
                if (s == null || s.length() == 0) {
                    increment = "1";
                }
                if (textView != null) {
                    textView.setIncrement(increment);
                }
            }
        });
        // Seeding the field fires the watcher above, which writes the same value back to the text
        // view.
        incrementEdit.setText(String.valueOf(textView.getIncrement()));
        // 输入文字
        contentEdit = rootView.findViewById(R.id.et_content);

        // bold tilt underline delete
        boldCheck = rootView.findViewById(R.id.cb_bold);
        tiltCheck = rootView.findViewById(R.id.cb_tilt);
        underlineCheck = rootView.findViewById(R.id.cb_underline);
        deleteCheck = rootView.findViewById(R.id.cb_delete);

        // 水平居左, 居中, 居右
        leftAlignCheck = rootView.findViewById(R.id.cb_left_alignment);
        centerAlignCheck = rootView.findViewById(R.id.cb_center_alignment);
        rightAlignCheck = rootView.findViewById(R.id.cb_right_alignment);

        serialCheck = rootView.findViewById(R.id.cb_serial);
        // The serial checkbox is always shown; its control row stays hidden unless the view is
        // already in serial-number mode.
        serialCheck.setVisibility(View.VISIBLE);
        serialControl = rootView.findViewById(R.id.ll_serial_control);
        if (!textView.isSerialNumber()) {
            serialControl.setVisibility(View.GONE);
        }

        //字体大小
        fontSizeSubButton = rootView.findViewById(R.id.btn_size_sub);
        fontSizeEdit = rootView.findViewById(R.id.et_size);
        fontSizeAddButton = rootView.findViewById(R.id.btn_size_add);

        // Accepts 10..100, the same bounds the +/- buttons enforce in bindTextView.
        TextLimitWatcher fontSizeWatcher = new TextLimitWatcher(10, 100);
        fontSizeWatcher.setEditableListener(editable -> {
            // Only two- or three-digit entries are applied. Typing "2" then "24" changes the size
            // once, at 24, and a lone digit never reaches setTextSize.
            if (editable.toString().length() > 3 || editable.toString().length() < 2) {
                return;
            }
            // Keeping the field in step lets the +/- buttons continue from a typed value.
            fontSize = Integer.parseInt(editable.toString());
            textView.setTextSize(fontSize);
        });

        // Above the maximum, the field is rewritten with the value the watcher supplies. Below the
        // minimum, the field is left unchanged.
        fontSizeWatcher.setRangeListener((s, less) -> {
            if (!less) {
                fontSizeEdit.setText(s);
            }
        });

        fontSizeEdit.addTextChangedListener(fontSizeWatcher);

        //行间距
        rowSpacingSubButton = rootView.findViewById(R.id.btn_row_spacing_sub);
        rowSpacingEdit = rootView.findViewById(R.id.et_row_spacing);
        rowSpacingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed spacing is clamped to -60..60, matching the buttons. The setText here
                // re-enters this watcher with the clamped value, which then passes unchanged.
                if (FileUtils.isNumeric(s.toString())) {
                    int spacing = Integer.parseInt(s.toString());
                    if (spacing > 60) {
                        rowSpacingEdit.setText(String.valueOf(60));
                        spacing = 60;
                    } else if (spacing < -60) {
                        rowSpacingEdit.setText(String.valueOf(-60));
                        spacing = -60;
                    }
                    // Storing the clamped value lets the +/- buttons continue from what was typed.
                    // The unchanged multiplier read in bindTextView is passed with it.
                    lineSpacingExtra = spacing;
                    textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rowSpacingAddButton = rootView.findViewById(R.id.btn_row_spacing_add);

        //字符间距
        charSpaceSubButton = rootView.findViewById(R.id.btn_char_space_sub);
        charSpaceText = rootView.findViewById(R.id.tv_char_space);
        charSpaceAddButton = rootView.findViewById(R.id.btn_char_space_add);

        TextView sureBtn = rootView.findViewById(R.id.tv_sure);
        // Closing only notifies the listener; the panel does not remove its own views.
        sureBtn.setOnClickListener(v -> {
            if (closeListener != null) {
                closeListener.onClose();
            }
        });
        // 输入框
        editModeButton = rootView.findViewById(R.id.smv_edit);
        // Only the button is marked; panelMode is still null at this point.
        editModeButton.setChecked(true);
        // 字体
        fontModeButton = rootView.findViewById(R.id.smv_font);
        // excel
        excelModeButton = rootView.findViewById(R.id.smv_excel);
        editModeButton.setOnClickListener(v -> {
            // Tapping the already active mode does nothing, so the animation is not restarted.
            if (panelMode == PanelMode.TEXT) {
                return;
            }
            panelMode = PanelMode.TEXT;
            fontModeButton.setChecked(false);
            excelModeButton.setChecked(false);
            this.editPanel.setVisibility(View.VISIBLE);
            // Switches the text view back to its typed content instead of spreadsheet cells.
            textView.setIsExcel(false);
            showKeyboard(contentEdit);
            // editPanel is made visible and then moved from its place down by the root's height
            // while alpha goes from 1 to 0. HideLayoutListener runs when that ends.
            animatePanel(this.editPanel, 0, 0, 0, rootView.getHeight(), 1, 0, new HideLayoutListener(this));
        });
        fontModeButton.setOnClickListener(v -> {
            if (panelMode == PanelMode.FONT) {
                return;
            }
            panelMode = PanelMode.FONT;
            editModeButton.setChecked(false);
            excelModeButton.setChecked(false);
            this.fontPanel.setVisibility(View.VISIBLE);
            hideKeyboard(contentEdit);
            // The font panel slides up from one root height below into place while fading from
            // half to full opacity, and HideButtonsListener runs at the end.
            animatePanel(this.fontPanel, 0, 0, rootView.getHeight(), 0, 0.5f, 1, new HideButtonsListener(this));
        });
        excelModeButton.setOnClickListener(v -> {
            switchToExcelMode();

            // When the text view already carries a spreadsheet path, setExcelConfig reloads that
            // file and restores its saved sheet, row, column, end and direction. Otherwise the
            // empty spreadsheet panel is simply shown.
            if (textView.getExcel() == null || textView.getExcel().getPath() == null || textView.getExcel().getPath().isEmpty()) {
                switchToExcelMode();
            } else {
                setExcelConfig(textView.getExcel().getPath(), textView.getExcel().getSheet(), textView.getExcel().getRow(), textView.getExcel().getStartCol(), textView.getExcel().getEnd(), textView.getExcel().getDirection());
            }

        });

        // Index 0 is the default font with an empty path; the highlight test in convert relies on
        // that position. Database fonts are appended after these five entries.
        fontBeans = new ArrayList<FontBean>() {
            {
                add(new FontBean.Builder().setFontName(activity.getString(R.string.str_font_default)).setFontPath("").build());
                add(new FontBean.Builder().setFontName("伯乐俏皮体").setFontPath("font/伯乐俏皮体.ttf").build());
                add(new FontBean.Builder().setFontName("伯乐学渣体").setFontPath("font/伯乐学渣体.ttf").build());
                add(new FontBean.Builder().setFontName("伯乐童年体").setFontPath("font/伯乐童年体.ttf").build());
                add(new FontBean.Builder().setFontName("傲娇体").setFontPath("font/傲娇体.ttf").build());
            }
        };

        fontList = rootView.findViewById(R.id.rv_font);
        fontList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        fontList.setAdapter(new CommonAdapter<FontBean>(activity, R.layout.dialog_item_font, fontBeans) {
            @SuppressLint("ResourceAsColor")
            @Override
            protected void convert(ViewHolder holder, FontBean fontBean, int position) {

                LinearLayout controlLayout = holder.itemView.findViewById(R.id.ll_control);
                controlLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
                TextView nameText = holder.itemView.findViewById(R.id.tv_name);
                nameText.setText(fontBean.getFontName());
                Drawable drawable;
                // Position 0 is highlighted when the view's font is empty or contains either of
                // the two default-font names tested here. Any entry is also highlighted when the
                // view's font string contains that entry's name.
                if ((textView.getFont() != null && (textView.getFont().isEmpty() || textView.getFont().contains("思源黑体") || textView.getFont().contains("默认字体")) && 0 == position) || textView.getFont().contains(fontBean.getFontName())) {
                    nameText.setTextColor(activity.getResources().getColor(R.color.colorCheckedFontTextColor));
                    drawable = activity.getResources().getDrawable(R.drawable.border_check);
                } else {
                    nameText.setTextColor(activity.getResources().getColor(R.color.colorNormalFontTextColor));
                    drawable = activity.getResources().getDrawable(R.drawable.border);
                }
                controlLayout.setBackground(drawable);

                holder.itemView.setOnClickListener(v -> {
                    // If the path names an existing file, only its file name is passed to the
                    // view. Otherwise the path is passed as it stands, for example "font/…ttf", or
                    // "" for the default entry.
                    File fontFile = new File(fontBean.getFontPath());
                    if (fontFile.exists()) {
                        textView.setFont(fontFile.getName());
                    } else {
                        textView.setFont(fontBean.getFontPath());
                    }

                    // Redraws every row so the highlight moves to the newly chosen font.
                    fontList.getAdapter().notifyDataSetChanged();
                });
            }

        });

        // Database fonts are appended after the five built-in entries on the main thread, where
        // the list is redrawn.
        executors.getDiskIO().execute(() -> {
            List<FontBean> fonts = FontDatabase.getInstance(activity).getFontDao().getAllFonts();
            if (fonts.size() > 0) {
                executors.getMainThread().execute(() -> {
                    fontBeans.addAll(fonts);
                    fontList.getAdapter().notifyDataSetChanged();
                });
            }
        });
        selectExcelText = excelPanel.findViewById(R.id.tv_select_excel);
        sheetSpinner = excelPanel.findViewById(R.id.sp_sheet);
        startRowSpinner = excelPanel.findViewById(R.id.sp_start_row);
        startColSpinner = excelPanel.findViewById(R.id.sp_start_column);
        endIndexSpinner = excelPanel.findViewById(R.id.sp_end_index);
        directionSpinner = excelPanel.findViewById(R.id.sp_direction);

        // Each adapter wraps its list directly, so the refresh methods update a spinner by
        // changing the list and calling notifyDataSetChanged.
        sheetAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, sheetNames);
        sheetSpinner.setAdapter(sheetAdapter);
        rowAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, rowIndexes);
        startRowSpinner.setAdapter(rowAdapter);
        columnAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, columnValues);
        startColSpinner.setAdapter(columnAdapter);
        cellAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_dropdown_item, cellValues);
        endIndexSpinner.setAdapter(cellAdapter);


        sheetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the sheet stores both its name and its position. It then rebuilds all
                // four lists in dependency order: sheets, rows of that sheet, cells of the chosen
                // row, and the range.
                excel.setSheetName(sheetNames.get(position));
                excel.setSheet(position);
                refreshSheets();
                refreshRows();
                refreshCells();
                refreshColumns();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startRowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored, not the displayed row number. With displayed
                // rows 1, 3 and 6, picking 3 stores 1, and readRow later receives that position.
                excel.setRow(position);
                refreshCells();
                refreshColumns();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startColSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The start column only affects the range, so only cellValues is rebuilt.
                excel.setStartCol(position);
                refreshColumns();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is passed unchanged as the direction argument of readRange.
                excel.setDirection(position);
                refreshColumns();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        endIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The end is an index into cellValues; collectCells takes every value from 0 up to
                // and including it.
                excel.setEnd(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        selectExcelText.setOnClickListener(v -> {
            // The picker fills in the background; a tapped file is then loaded through
            // selectExcelFile.
            showExcelPicker();
        });

        // Runs last, after every view field above has been assigned, because it reads and wires
        // nearly all of them.
        bindTextView(textView);
    }

    /**
     * 动画执行方法，实现移动、渐变效果
     */
    private void animatePanel(View layout, float fromX, float toX, float fromY, float toY, float fromAlpha, float toAlpha, AnimationEndCallback callback) {
        // The two animations share one interpolator and run together for 500 ms. callback must be
        // non-null, since onAnimationEnd calls it unconditionally.
        AnimationSet animationSet = new AnimationSet(true);

        animationSet.setDuration(500);
        animationSet.setRepeatMode(Animation.INFINITE);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // This constructor takes absolute pixel offsets, so rootView.getHeight() moves a panel by
        // exactly one root height.
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        layout.startAnimation(animationSet);
    }

    @SuppressLint({"RtlHardcoded", "SetTextI18n"})
    private void bindTextView(final DragTextView textView) {
        // The placeholder text is shown as an empty field. This is the reverse of
        // afterTextChanged, which writes the placeholder back when the field is emptied.
        if (!textView.getText().equals(activity.getString(R.string.str_double_click_to_edit_text))) {
            contentEdit.setText(textView.getText());
        } else {
            contentEdit.setText("");
        }

        // Puts the cursor after the existing text so typing appends to it.
        contentEdit.setSelection(contentEdit.getText().length());
        boldCheck.setChecked(textView.isBold());
        tiltCheck.setChecked(textView.isItalic());
        underlineCheck.setChecked(textView.isUnderline());
        deleteCheck.setChecked(textView.isStrike());

        // The size is truncated to int for the field. Setting the field also passes through
        // fontSizeWatcher, which does nothing here because the watcher is added only at a later
        // point.
        fontSize = (int) textView.getFontSize();
        fontSizeEdit.setText("" + fontSize);
        lineSpacingExtra = textView.getLineSpacingExtra();
        lineSpacingMultiplier = textView.getLineSpacingMultiplier();
        rowSpacingEdit.setText("" + (int) lineSpacingExtra);
        letterSpacing = textView.getLetterSpacing();
        // Letter spacing is shown in tenths, truncated: 0.3 shows as "3".
        charSpaceText.setText("" + (int) (letterSpacing * 10));

        // Both buttons clamp to 10..100. At a bound the value stays the same but is still written
        // back and sent.
        fontSizeSubButton.setOnClickListener(v -> {
            if (fontSize > 10) {
                fontSize--;
            }
            fontSizeEdit.setText("" + fontSize);
            textView.setTextSize(fontSize);
        });
        fontSizeAddButton.setOnClickListener(v -> {
            if (fontSize < 100) {
                fontSize++;
            }
            fontSizeEdit.setText("" + fontSize);
            textView.setTextSize(fontSize);
        });

        // The ±60 bounds match the clamp on typed spacing. Setting the field also runs that
        // watcher, which applies the same spacing a second time.
        rowSpacingSubButton.setOnClickListener(v -> {
            if (lineSpacingExtra > -60) {
                lineSpacingExtra--;
            }
            rowSpacingEdit.setText("" + (int) lineSpacingExtra);
            textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        });
        rowSpacingAddButton.setOnClickListener(v -> {
            if (lineSpacingExtra < 60) {
                lineSpacingExtra++;
            }
            rowSpacingEdit.setText("" + (int) lineSpacingExtra);
            textView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
        });
        // Steps down by 0.1 and floors at 0: from 0.05 the step gives -0.05, which is then set to
        // 0.
        charSpaceSubButton.setOnClickListener(v -> {
            if (letterSpacing > 0) {
                letterSpacing -= 0.1f;

                if (letterSpacing < 0) {
                    letterSpacing = 0;
                }
            }
            Log.e(TAG, "charSpace >>> " + letterSpacing);
            charSpaceText.setText("" + (int) (letterSpacing * 10));
            textView.setLetterSpacing(letterSpacing);
        });
        charSpaceAddButton.setOnClickListener(v -> {
            // Steps up only while the displayed tenths are below 5, so the value stops at about
            // 0.5. Float rounding of the repeated 0.1 additions decides the exact stopping point.
            if ((int) (letterSpacing * 10) < 5) {
                letterSpacing += 0.1f;
            }
            Log.e(TAG, "charSpace >>> " + letterSpacing);
            charSpaceText.setText("" + (int) (letterSpacing * 10));
            textView.setLetterSpacing(letterSpacing);
        });

        // Left is the default. Only a gravity of exactly CENTER selects center, and exactly
        // CENTER_VERTICAL|RIGHT selects right; any other combination shows left.
        int gravity = textView.getGravity();
        MCheckBox defaultCheckBox = leftAlignCheck;
        if (gravity == Gravity.CENTER) {
            defaultCheckBox = centerAlignCheck;
        } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {
            defaultCheckBox = rightAlignCheck;
        }
        defaultCheckBox.setChecked(true);

        // The listeners are registered only after the controls have been seeded above, so the
        // initial values are not sent back through them.
        contentEdit.addTextChangedListener(this);
        // Bold and italic are set together, each listener reading the other box's current state so
        // neither style is lost.
        boldCheck.setOnCheckedChangeListener(isChecked -> textView.setBoldItalic(isChecked, tiltCheck.isChecked()));
        tiltCheck.setOnCheckedChangeListener(isChecked -> textView.setBoldItalic(boldCheck.isChecked(), isChecked));
        underlineCheck.setOnCheckedChangeListener(isChecked -> textView.setUnderline(isChecked));
        deleteCheck.setOnCheckedChangeListener(isChecked -> textView.setStrike(isChecked));
        // isChecked is ignored: any change on an alignment box applies that alignment and unchecks
        // the other two.
        leftAlignCheck.setOnCheckedChangeListener(isChecked -> {
            this.textView.setHorizontalAlign(Gravity.LEFT);
            centerAlignCheck.setChecked(false);
            rightAlignCheck.setChecked(false);
        });
        centerAlignCheck.setOnCheckedChangeListener(isChecked -> {
            this.textView.setHorizontalAlign(Gravity.CENTER);
            leftAlignCheck.setChecked(false);
            rightAlignCheck.setChecked(false);
        });
        rightAlignCheck.setOnCheckedChangeListener(isChecked -> {
            this.textView.setHorizontalAlign(Gravity.RIGHT);
            leftAlignCheck.setChecked(false);
            centerAlignCheck.setChecked(false);
        });

        serialCheck.setChecked(textView.isSerialNumber());
        serialCheck.setOnCheckedChangeListener(isChecked -> {
            this.textView.setSerialNumber(isChecked);
            // Serial mode can change the view's text, so the field is reloaded from it. That fires
            // afterTextChanged, which sends the text back to the view.
            contentEdit.setText(textView.getText().toString());
            if (isChecked) {
                // Showing slides the control row in over 500 ms, while hiding removes it at once
                // without animation.
                animateSerialControl(true);
            } else {
                serialControl.setVisibility(View.GONE);
            }
        });

        // The keyboard is not raised when the view is showing spreadsheet cells.
        if (!textView.isExcel()) {
            showKeyboard(contentEdit);
        }
    }

    /**
     * Loads the file into the shared SheetManager, then rebuilds the lists in dependency order:
     * sheet names, rows of the current sheet, cells of the current row, and the range from the
     * start column.
     */
    private void setExcelFile(File file) {
        excelLoader.loadFile(file);
        refreshSheets();
        refreshRows();
        refreshCells();
        refreshColumns();
    }

    /**
     * Orders newest first. Files with the same time compare equal.
     */
    private class FileTimeComparator implements Comparator<ExcelFile> {

        @Override
        public int compare(ExcelFile o1, ExcelFile o2) {
            if (o1.lastModified > o2.lastModified) {
                return -1;
            }

            return o1.lastModified < o2.lastModified ? 1 : 0;
        }
    }

    /**
     * Walks the tree recursively. Any path containing ".xls" matches, which includes .xlsx. Paths
     * already in the map are skipped, so files found by the media query are not listed twice.
     * Found files go into the map only; queryExcelFiles lists them. listFiles() returns null for
     * unreadable directories.
     */
    private void scanExcelFiles(File path, HashMap<String, ExcelFile> excelFileHashMap, CommonAdapter adapter) {
        if (!path.exists()) {
            return;
        }
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                if (f.getPath().contains(".xls") && excelFileHashMap.get(f.getPath()) == null) {
                    ExcelFile excelFile = new ExcelFile(f.getName(), f.getPath());
                    excelFile.setLastModified(f.lastModified());
                    excelFileHashMap.put(f.getPath(), excelFile);
                }
            } else {
                scanExcelFiles(f, excelFileHashMap, adapter);
            }
        }
    }

    /**
     * A picker row: the name is shown, the path is reopened on tap, and lastModified is read
     * directly by FileTimeComparator for sorting.
     */
    private class ExcelFile {
        private String name;
        private String path;
        private long lastModified;

        public ExcelFile(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Runs on the disk thread. Media-store hits come first and the directory scans add only unseen
     * paths. The final sort uses each file's own lastModified, newest first. Indexed entries whose
     * file no longer exists are skipped. The files are gathered here and put in the shown list on
     * the main thread, which reads it.
     */
    private void queryExcelFiles(String input, CommonAdapter adapter) {
        // Only the DATA column (index 0) is read; the modification time from disk is used instead
        // of DATE_MODIFIED.
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
        };
        Uri uri = MediaStore.Files.getContentUri("external");

        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
        // The LIKE patterns match paths ending in .xls or .xlsx.
        Cursor cursor = activity.getContentResolver().query(uri, projection, "_data LIKE '%.xls' or _data LIKE '%.xlsx'",
                null, sortOrder);

        // Keyed by path, so the directory scans below can skip files the media query already
        // found.
        HashMap<String, ExcelFile> excelFileHashMap = new LinkedHashMap<>();
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);
                File file = new File(path);
                if (file.exists()) {
                    ExcelFile excelFile = new ExcelFile(file.getName(), file.getPath());
                    excelFile.setLastModified(file.lastModified());
                    excelFileHashMap.put(file.getPath(), excelFile);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each directory is scanned only if it exists. All four share the same map, so a file
        // reached from two roots appears once.
        File wechatDir = new File(AppPaths.wechatDownloadDir);
        File wechatMsgDir = new File(AppPaths.wechatMsgDownloadDir);
        File qqDir = new File(AppPaths.qqRecvDir);
        File downloadDir = new File(AppPaths.downloadDir);

        if (wechatDir.exists()) {
            scanExcelFiles(wechatDir, excelFileHashMap, adapter);
        }

        if (wechatMsgDir.exists()) {
            scanExcelFiles(wechatMsgDir, excelFileHashMap, adapter);
        }

        if (qqDir.exists()) {
            scanExcelFiles(qqDir, excelFileHashMap, adapter);
        }

        if (downloadDir.exists()) {
            scanExcelFiles(downloadDir, excelFileHashMap, adapter);
        }

        List<ExcelFile> found = new ArrayList<>(excelFileHashMap.values());
        Collections.sort(found, new FileTimeComparator());
        // The list is changed and the change announced on the main thread, because adapters must
        // be notified there.
        executors.getMainThread().execute(() -> {
            excelFiles.clear();
            excelFiles.addAll(found);
            adapter.notifyDataSetChanged();
        });

        // An empty result also shows the no-content view of the dialog that started this scan.
        if (found.size() < 1) {
            executors.getMainThread().execute(() -> noContentView.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Leaves the list empty when no file is loaded, but still notifies the adapter so the spinner
     * clears.
     */
    private void refreshSheets() {
        sheetNames.clear();
        if (excelLoader.getReader() != null) {
            sheetNames.addAll(excelLoader.getReader().readSheetNames());
        }
        sheetAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * loadingView and noContentView are reassigned to this dialog's views, so the background posts
     * below update the dialog opened here.
     */
    private void showExcelPicker() {
        excelFiles.clear();
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setContentView(R.layout.dialog_list);
        RecyclerView listView = dialog.findViewById(R.id.rv_list);
        loadingView = dialog.findViewById(R.id.loading);
        noContentView = dialog.findViewById(R.id.no_content);
        listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        CommonAdapter adapter = new CommonAdapter<ExcelFile>(activity, R.layout.item_excel, excelFiles) {


            @Override
            protected void convert(ViewHolder holder, ExcelFile excelFile, int position) {
                holder.setText(R.id.tv_name, excelFile.getName());

                holder.itemView.setOnClickListener(v -> {
                    selectedFile = new File(excelFiles.get(position).getPath());
                    // The dialog stays open when the file has disappeared since the scan.
                    if (selectedFile.exists()) {
                        selectExcelFile(selectedFile);
                        dialog.dismiss();
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        dialog.show();

        executors.getDiskIO().execute(() -> {
            // The loading view is hidden only after the whole scan, including every recursive
            // directory walk, has returned.
            queryExcelFiles(AppPaths.tencentDir, adapter);
            Log.e(TAG, "扫描结束");
            executors.getMainThread().execute(() -> loadingView.setVisibility(View.GONE));
        });
    }

    /**
     * Returns early when already in spreadsheet mode. The other two panels are hidden only when
     * the slide-in animation ends, so they stay visible beneath it while it runs.
     */
    private void switchToExcelMode() {
        if (panelMode == PanelMode.EXCEL) {
            return;
        }
        panelMode = PanelMode.EXCEL;
        editModeButton.setChecked(false);
        fontModeButton.setChecked(false);
        this.excelPanel.setVisibility(View.VISIBLE);
        hideKeyboard(contentEdit);
        // Tells the text view to show spreadsheet cells rather than typed text.
        textView.setIsExcel(true);
        animatePanel(this.excelPanel, 0, 0, rootView.getHeight(), 0, 0.5f, 1, () -> {
            editPanel.setVisibility(View.GONE);
            fontPanel.setVisibility(View.GONE);
        });
    }

    /**
     * Fills columnValues with the cells of the chosen row, which back startColSpinner; the start
     * column is therefore picked from that row's values.
     */
    private void refreshCells() {
        columnValues.clear();
        if (excelLoader.getReader() != null) {
            columnValues.addAll(excelLoader.getReader().readRow(excel.getSheet(), excel.getRow()));
        }

        columnAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the cell list in two parts: the value at the start column comes first, then
     * cellValues from index 0 through the end index inclusive. With end = 2 the result has four
     * entries. The start column must be within columnValues and the end below cellValues' size.
     */
    private List<String> collectCells() {
        List<String> selectedCells = new ArrayList<>();
        if (columnValues.size() > 0) {
            selectedCells.add(columnValues.get(excel.getStartCol()));
        }

        if (cellValues.size() > 0) {
            for (int i = 0; i <= excel.getEnd(); i++) {
                selectedCells.add(cellValues.get(i));
            }
        }
        return selectedCells;
    }

    private void showKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first so the keyboard attaches to this field.
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Picking the file already held returns early and keeps the current selections. A new path
     * resets sheet, start column, row and end to 0, keeps the direction, shows the file name and
     * loads the file.
     */
    private void selectExcelFile(File file) {
        if (file.getAbsolutePath().equals(excel.getPath())) {
            return;
        }
        excel.setSheet(0);
        excel.setStartCol(0);
        excel.setRow(0);
        excel.setEnd(0);
        excel.setPath(file.getAbsolutePath());
        selectExcelText.setText(file.getName());
        setExcelFile(file);
    }

    /**
     * Showing makes the row visible at the start and slides it in from 100 px to the left while
     * fading from half to full opacity. Hiding runs in reverse and removes the row at the end.
     */
    private void animateSerialControl(boolean visible) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation;
        AlphaAnimation alphaAnimation;
        if (visible) {
            translateAnimation = new TranslateAnimation(-100, 0, 0, 0);
            alphaAnimation = new AlphaAnimation(0.5f, 1);
        } else {
            translateAnimation = new TranslateAnimation(0, -100, 0, 0);
            alphaAnimation = new AlphaAnimation(1, 0.5f);
        }

        animationSet.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (visible) {
                    serialControl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    serialControl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        serialControl.startAnimation(animationSet);
    }

    /**
     * Fills cellValues from readRange using the direction, sheet, row and start column; this list
     * backs endIndexSpinner.
     */
    private void refreshColumns() {
        cellValues.clear();
        if (excelLoader.getReader() != null) {
            cellValues.addAll(excelLoader.getReader().readRange(excel.getDirection(),
                    excel.getSheet(), excel.getRow(), excel.getStartCol()));
        }
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * Fills rowIndexes with the sheet's row numbers from readNumbers, shifted by one for display.
     */
    private void refreshRows() {
        rowIndexes.clear();
        if (excelLoader.getReader() != null) {
            rowIndexes.addAll(excelLoader.getReader().readNumbers(excel.getSheet()));
            // shown to the user as 1-based row numbers
            for (int i = 0; i < rowIndexes.size(); i++) {
                rowIndexes.set(i, rowIndexes.get(i) + 1);
            }
        }
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the cell list on every call from the lists as they stand, and returns the shared
     * excel instance rather than a copy.
     */
    public Excel getExcel() {
        excel.setCells(collectCells());
        return excel;
    }

    /**
     * whichIndex is not written into excel directly; it reaches excel.setEnd only through the end
     * spinner's listener. Returns this so calls can be chained.
     */
    public ExcelInputPanel setExcelConfig(String sheetPath, int whichSheet, int whichRow, int startCol, int whichIndex, int direction) {
        excel.setSheet(whichSheet);
        excel.setStartCol(startCol);
        excel.setDirection(direction);

        excel.setRow(whichRow);
        excel.setDirection(direction);

        Log.i(TAG, "which sheet - " + whichSheet + "\twhich row - " + whichRow +
                "\tstart col - " + startCol + "\tend - " + whichIndex);

        // selectExcelFile zeroes the indexes when the path is new. The spinner selections below
        // come after it so the saved sheet, row, column, direction and end are written back into
        // excel through the spinner listeners.
        excelModeButton.setChecked(true);
        // Does nothing when spreadsheet mode is already active, as it is when called from the
        // spreadsheet button.
        switchToExcelMode();
        selectExcelFile(new File(sheetPath));
        sheetSpinner.setSelection(whichSheet);
        startRowSpinner.setSelection(whichRow);
        startColSpinner.setSelection(startCol);
        directionSpinner.setSelection(direction);
        endIndexSpinner.setSelection(whichIndex);

        // Called again because selecting spinners can leave the content field focused.
        hideKeyboard(contentEdit);
        return this;
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnCloseListener(@NonNull OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An emptied field puts the placeholder into the view. bindTextView turns that placeholder
        // back into an empty field the next time the panel is bound.
        if (s.toString().length() > 0) {
            textView.setContentAndRefresh(s.toString());
        } else {
            textView.setContentAndRefresh(activity.getString(R.string.str_double_click_to_edit_text));
        }
    }

    /**
     * The caller adds this to a parent, since inflation did not attach it.
     */
    public View getRootView() {
        return rootView;
    }
}
