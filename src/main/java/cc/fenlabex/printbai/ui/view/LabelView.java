/*
 * Hosts the label editor's elements (text, time, barcode, QR code, line, rectangle, circle, asset
 * and file pictures) as absolutely positioned children, and can draw a tiled border behind them.
 * Public addDefault* methods pick a spot with findFreePoint, then private add*View methods build a
 * child, attach it through initTextView or initDragDropView (both go through the overridden
 * addView), and wire a double-click editor dialog. The focus listener installed by addView fills
 * selectedViews, which the align, center, enlarge, shrink, delete and paste operations read.
 * collectUnits and buildLabel turn children into dp-based Unit records, and
 * setLabel/buildFromUnits turn them back into pixels. paperDirection, nextX/nextY and the
 * executors are shared across these paths, and onDraw both paints the border and moves the default
 * insertion point inside it.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.common.BitmapFilters;
import app.util.common.DensityUtil;
import app.util.common.FileUtils;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Border;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;
import cc.fenlabex.printbai.exception.AppException;
import cc.fenlabex.printbai.exception.MessageException;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.BarcodeUtils;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.excelinput.ExcelInputPanel;
import cc.fenlabex.printbai.ui.home.scan.barcode.BarcodeDialog;
import cc.fenlabex.printbai.ui.home.scan.qrcode.QrCodeDialog;
import cc.fenlabex.printbai.ui.home.text.view.DragTextView;
import cc.fenlabex.printbai.ui.home.time.view.TimeTextView;
import cc.fenlabex.printbai.ui.home.timeedit.TimeEditPanel;
import cc.fenlabex.printbai.widget.BaseDialog;
import cc.fenlabex.printbai.widget.BaseDialog2;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LabelView extends AbsoluteLayout {
    private static final String TAG = LabelView.class.getSimpleName();
    /**
     * Created by the first buildLabel call and reused by later calls, which rename it and
     * overwrite its fields; setLabel does not assign it.
     */
    private Label label;
    /**
     * When true, each focus change toggles a child in or out of selectedViews, and ACTION_MOVE
     * events drag every selected child together instead of being dispatched normally.
     */
    private boolean selectMode;
    /**
     * Raw screen coordinates of the previous touch in select mode; dispatchTouchEvent hands them
     * to each selected child as its previous position before forwarding a move.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Keys come from selectionKey, one new key for each view added to the selection, so no two
     * views share a key. Lookups by value (containsValue, values()) are what the rest of the
     * class relies on.
     */
    private HashMap<Integer, View> selectedViews = new HashMap<>();
    /**
     * Counter that supplies the next selectedViews key; only addToSelection changes it, by
     * incrementing after each use.
     */
    private int selectionKey;
    /**
     * Default insertion point for new elements: resetBorder sets both to 8dp, and onDraw moves
     * them inside the drawn border; findFreePoint also falls back to them when a shifted point
     * runs off the view.
     */
    private float nextX;
    private float nextY;

    /**
     * Lower bounds for the border insets: onDraw uses the larger of each of these and 8dp.
     */
    private float minVerticalInset;
    private float minHorizontalInset;

    /**
     * Black, anti-aliased, bitmap-filtering paint, used by onDraw for every border bitmap it
     * draws.
     */
    private Paint paint;
    /**
     * Supplies the disk IO executor that runs picture filters and the main-thread executor that
     * applies their results to views.
     */
    private AppExecutors executors;
    /**
     * Border whose images onDraw tiles around the edges; null means no border, and onDraw then
     * resets the parent's padding and minimum sizes.
     */
    private Border border;
    /**
     * Starts at 1 from initPaint; a value of 0 selects the rotated branches in onDraw and the
     * alignment methods, and any non-zero value makes getBitmap rotate its output by 90 degrees.
     */
    private int paperDirection;

    public LabelView(@NonNull Context context) {
        this(context, null);
    }

    public LabelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so initPaint always runs, creating the executors and setting
     * paperDirection to 1 whichever constructor the inflater or caller used.
     */
    public LabelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Returns (x, y) unless some child sits exactly there, in which case it steps 10px down and
     * right and restarts the scan. Example: children at (20,20) and (30,30), request (20,20): the
     * first match gives (30,30), the recursive scan matches again and gives (40,40), which is free
     * and returned.
     */
    private Point findFreePoint(int x, int y) {
        Point point = new Point(x, y);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Exact float comparison against the int point, so only a child placed on that very
            // pixel counts as occupying it.
            if (child.getX() == point.x && child.getY() == point.y) {
                x += 10;
                y += 10;
                // Only while both shifted coordinates stay under the measured size does the search
                // go on; otherwise it stops and returns at once, without checking the clamped
                // point against the children again.
                if (x < getMeasuredWidth() && y < getMeasuredHeight()) {
                    return findFreePoint(x, y);
                } else {
                    // A coordinate that passed the measured bound falls back to the default
                    // insertion point. For example, with height 300 and y shifted to 310, y
                    // becomes nextY while x keeps its shifted value.
                    if (y > getMeasuredHeight()) {
                        y = (int) nextY;
                    }
                    if (x > getMeasuredWidth()) {
                        x = (int) nextX;
                    }
                    point.set(x, y);
                    return point;
                }
            }
        }
        return point;
    }

    /**
     * Creates a "TEXT" element, attaches it to this layout through initTextView, and returns it so
     * callers such as addExcelTextView can set serial-number or Excel options on it afterwards.
     */
    private DragTextView createTextView(Context context, String str, String fontName, float width, float textSize, float degree, float initX, float initY,
                                        boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrike, boolean show, boolean startCenter, int textGravity) {
        DragTextView dragTextView = new DragTextView(context, "TEXT");
        initTextView(dragTextView, str, fontName, width, textSize, degree, initX, initY, isBold, isItalic, isUnderline, isStrike);
        dragTextView.setHorizontalAlign(textGravity);
        dragTextView.setContent(str);
        dragTextView.setSingleLine(false);
        // With no width and paperDirection 0, the text is given a width of one text size plus the
        // horizontal padding, which makes a narrow column. Example: text size 60px with 10px
        // padding on each side gives 80px.
        if (width == 0 && paperDirection == 0) {
            dragTextView.setWidth((int) (dragTextView.getTextSize() + dragTextView.getPaddingRight() + dragTextView.getPaddingLeft()));
        }
        dragTextView.requestLayout();
        dragTextView.setOnDoubleClickListener(childView -> editExcelData(childView));
        if (startCenter) {
            // Measured sizes are still 0 until the first layout, so centering waits for a global
            // layout pass, and the listener removes itself so the element is centered only once,
            // not on every later layout.
            dragTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    dragTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int w = dragTextView.getMeasuredWidth();
                    // A text wider than the label is left at its initial position rather than
                    // placed at a negative x.
                    if (w <= getMeasuredWidth()) {
                        // The int subtraction is halved with integer division before widening to
                        // float, so odd gaps lose half a pixel. Example: 301 - 100 = 201, giving x
                        // = 100.
                        float x = (getMeasuredWidth() - w) / 2;
                        float y = (getMeasuredHeight() - dragTextView.getMeasuredHeight()) / 2;
                        dragTextView.setX(x);
                        dragTextView.setY(y);
                    }
                }
            });
        }

        // Opens the text editor right away for new elements; buildFromUnits passes false so that
        // loading a label opens no dialogs.
        if (show) {
            editExcelData(dragTextView);
        }
        return dragTextView;
    }

    /**
     * Maps a picture show type to the radio button id for it in the image-control dialog (0
     * original, 1 gray, 2 binarization, 3 shake, 4 stroke); any other value selects the original
     * button.
     */
    private int radioIdForType(int showType) {
        switch (showType) {
            case 0:
            default:
                return R.id.rb_original;
            case 1:
                return R.id.rb_gray;
            case 2:
                return R.id.rb_binarization;
            case 3:
                return R.id.rb_shake;
            case 4:
                return R.id.rb_stroke;
        }
    }


    /**
     * Adds a circle element of the given pixel size. initDragDropView places it at (1,1) with
     * rotation 0, and the final position and rotation are applied afterwards. Line width and dash
     * spacing are set even when 0.
     */
    private void addCircularView(Context context, int viewWidth, int viewHeight, int lineWidth, int degree, boolean hasFilled, boolean isDottedLine, int dottedLineSpacing, int initX, int initY) {
        CircularDragDropView dragDropView = new CircularDragDropView(context);
        initDragDropView(dragDropView, "GRAPH", "", 1.0f, 1.0f, 0, 1, 1);
        // ViewGroup.addView(View) generates default layout params when a child has none, so the
        // params read here already exist and only their size is replaced.
        ViewGroup.LayoutParams layoutParams = dragDropView.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        dragDropView.setLayoutParams(layoutParams);
        dragDropView.setOnDoubleClickListener(dragDropView1 -> showShapeEditor(dragDropView1));
        dragDropView.setLineWidth(lineWidth);
        dragDropView.setFill(hasFilled);
        dragDropView.setDottedLine(isDottedLine);
        dragDropView.setDottedLineSpacing(dottedLineSpacing);
        dragDropView.setX(initX);
        dragDropView.setY(initY);
        dragDropView.setRotation(degree);
    }

    /**
     * Adds a rectangle element the same way as addCircularView, except that a zero line width or
     * dash spacing skips the setter so the view keeps its own default. The radius argument is not
     * read here.
     */
    private void addRectangleView(Context context, int viewWidth, int viewHeight, int radius, int lineWidth, int degree, boolean hasFilled,
                                  boolean isDottedLine, int dottedLineSpacing, int initX, int initY) {
        RectangleDragDropView dragDropView = new RectangleDragDropView(context);
        initDragDropView(dragDropView, "GRAPH", "", 1.0f, 1.0f, 0, 1, 1);
        ViewGroup.LayoutParams layoutParams = dragDropView.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        dragDropView.setLayoutParams(layoutParams);
        dragDropView.setOnDoubleClickListener(dragDropView1 -> showShapeEditor(dragDropView1));
        if (lineWidth != 0) {
            dragDropView.setLineWidth(lineWidth);
        }
        dragDropView.setFill(hasFilled);
        dragDropView.setDottedLine(isDottedLine);
        if (dottedLineSpacing != 0) {
            dragDropView.setDottedLineSpacing(dottedLineSpacing);
        }
        dragDropView.setX(initX);
        dragDropView.setY(initY);
        dragDropView.setRotation(degree);
    }

    /**
     * Adds a line element. The requested width and height are added on top of the view's minimum
     * size, and saveDragDropUnit subtracts those minimums again when saving, so a saved line comes
     * back at the same length. Example: minimum 40px plus width 400 gives a 440px-wide view, which
     * is saved as 400px worth of dp.
     */
    private void addLineView(Context context, int width, int height, int lineWidth, boolean isDottedLine, int dottedLineSpacing, int degree, int initX, int initY) {
        LineDragDropView lineDragDropView = new LineDragDropView(context);
        initDragDropView(lineDragDropView, "GRAPH", "", 1.0f, 1.0f, degree, initX, initY);

        // The line offers only a right-side handle, unlike pictures and QR codes, which use the
        // right-bottom handle.
        lineDragDropView.setMode(DragDropView.HandleMode.RIGHT);

        ViewGroup.LayoutParams layoutParams = lineDragDropView.getLayoutParams();
        layoutParams.width = lineDragDropView.getMinimumWidth() + width;
        layoutParams.height = lineDragDropView.getMinimumHeight() + height;
        lineDragDropView.setLayoutParams(layoutParams);
        lineDragDropView.setOnDoubleClickListener(dragDropView1 -> showShapeEditor(dragDropView1));
        if (lineWidth != 0) {
            lineDragDropView.setLineWidth(lineWidth);
        }
        lineDragDropView.setDottedLine(isDottedLine);
        if (dottedLineSpacing != 0) {
            lineDragDropView.setDottedLineSpacing(dottedLineSpacing);
        }
    }

    /**
     * Rebuilds a saved shape from Unit fields. value holds the numeric shape type as a string, and
     * the sizes and position arrive in pixels and are truncated to int.
     */
    private void addGraphView(Context context, int lineWidth, String value, float dragDropViewWidth, float dragDropViewHeight, int radius, boolean filled, boolean isDottedLine, int dottedLineSpacing, float initX, float initY, float degree) {
        // A value that is not a number leaves type at 0, so an unparsable shape type, like an
        // explicit "0", adds no element.
        int type = 0;
        try {
            type = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type == 0) {
            return;
        }
        // 100 is a line, 101 a rectangle, anything else a circle
        if (type == 100) {
            addLineView(context, (int) dragDropViewWidth, (int) dragDropViewHeight, lineWidth, isDottedLine, dottedLineSpacing, (int) degree, (int) initX, (int) initY);
        }
        else if (type == 101) {
            addRectangleView(context, (int) dragDropViewWidth, (int) dragDropViewHeight, radius, lineWidth, (int) degree, filled, isDottedLine, dottedLineSpacing, (int) initX, (int) initY);
        } else {
            addCircularView(context, (int) dragDropViewWidth, (int) dragDropViewHeight, lineWidth, (int) degree, filled, isDottedLine, dottedLineSpacing, (int) initX, (int) initY);
        }
    }

    /**
     * Adds a QR code element. The code is generated at 200px with the rotation applied; if
     * generation returns null, nothing is added.
     */
    private void addQrCodeView(Context context, String str, int level, float dragDropViewWidth, float dragDropViewHeight, float scaleX, float scaleY, float rotation, float initX, float initY, boolean show) {
        Bitmap bitmap = BarcodeUtils.generateQrCode(str, level, 200, rotation);

        if (bitmap == null) {
            return;
        }

        DragDropView dragDropView = new DragDropView(context);
        dragDropView.setMode(DragDropView.HandleMode.RIGHT_BOTTOM);

        dragDropView.setLevel(level);

        // The bitmap is set before initDragDropView attaches the view, so the view has its image
        // from its first layout.
        dragDropView.setBitmap(bitmap);
        initDragDropView(dragDropView, "QRCODE", str, 1, 1, rotation, initX, initY);

        // A saved scale other than 1 is folded into the pixel size, with room added for the resize
        // handle. Example: width 150, scaleX 1.2, handleWidth 20 gives 150 * 1.2 + 20 + 2 = 202.
        // With scale 1 the stored size is used as it is.
        dragDropView.setWidth(scaleX != 1 ? (dragDropViewWidth * scaleX + dragDropView.handleWidth + 2) : dragDropViewWidth);
        // The height follows the same rule but also adds the bottom handle and the view's top and
        // bottom offsets, so a scaled code keeps its handles outside the image.
        dragDropViewHeight = scaleY != 1 ? (dragDropViewHeight * scaleY + dragDropView.handleBottomSize + 2) + dragDropView.getOffsetTop() + dragDropView.getOffsetBottom() : dragDropViewHeight;
        dragDropView.setHeight(dragDropViewHeight);

        dragDropView.setOnDoubleClickListener(dragDropView1 -> showQrEditor(dragDropView1));
        if (show) {
            showQrEditor(dragDropView);
        }
    }

    /**
     * Adds a file or embedded picture. resource may be null, in which case the file at path is
     * decoded; if that also fails, no element is added. The displayed bitmap is produced later by
     * processPictureAsync from the original.
     */
    private void addPictureView(Context context, String name, Bitmap resource, String path, float initX, float initY, float dragDropViewWidth, float dragDropViewHeight,
                                float degree, float scaleX, float scaleY, int thresholdValue, int imageShowType, boolean startCenter, boolean reverse) {

        if (resource == null) {
            resource = BitmapFactory.decodeFile(path);
            if (resource == null) {
                return;
            }
        }
        PictureDragDropView dragDropView = new PictureDragDropView(context);
        dragDropView.setMode(DragDropView.HandleMode.RIGHT_BOTTOM);

        initDragDropView(dragDropView, name, path, scaleX, scaleY, degree, initX, initY);

        dragDropViewWidth = scaleX != 1 ? dragDropViewWidth * scaleX : dragDropViewWidth;
        dragDropViewHeight = scaleY != 1 ? dragDropViewHeight * scaleY : dragDropViewHeight;
        // The scale comes from the width when one is given, otherwise from the height. Example:
        // width 0, height 100dp = 300px at density 3, and an original 600px high gives scale 0.5.
        float scale = dragDropViewWidth != 0 ? dragDropViewWidth / resource.getWidth() : dragDropViewHeight / resource.getHeight();
        dragDropView.setScale(scale);
        dragDropView.setOriginalBitmap(resource);
        dragDropView.setOnDoubleClickListener(dragDropView1 -> showImageControls(dragDropView));

        // Threshold, show type and reverse are stored on the view before filtering starts, so
        // saveDragDropUnit and showImageControls read these values even while the filtered bitmap
        // is still being computed.
        dragDropView.setThresholdValue(thresholdValue);
        dragDropView.setImageShowType(imageShowType);
        dragDropView.setReverse(reverse);
        processPictureAsync(dragDropView, imageShowType, thresholdValue, startCenter, reverse);
    }

    /**
     * Adds a picture from the app's assets. It uses the same scale rule as addPictureView, but the
     * decoded bitmap is shown directly with no filtering. A failed open or read is logged, and no
     * element is added.
     */
    private void addAssetImageView(Context context, String name, String assetPath, float initX, float initY, float dragDropViewWidth, float dragDropViewHeight, float degree, float scaleX, float scaleY) {
        try {
            InputStream stream = getContext().getAssets().open(assetPath);
            Bitmap resource = BitmapFactory.decodeStream(stream);
            stream.close();
            // An asset that opens but does not decode as an image also adds nothing, because the
            // view is only created after this check.
            if (resource == null) {
                return;
            }
            PictureDragDropView dragDropView = new PictureDragDropView(context);
            dragDropView.setBitmap(resource);
            dragDropView.setMode(DragDropView.HandleMode.RIGHT_BOTTOM);


            initDragDropView(dragDropView, name, assetPath, scaleX, scaleY, degree, initX, initY);

            dragDropViewWidth = scaleX != 1 ? dragDropViewWidth * scaleX : dragDropViewWidth;
            dragDropViewHeight = scaleY != 1 ? dragDropViewHeight * scaleY : dragDropViewHeight;
            float scale = dragDropViewWidth != 0 ? dragDropViewWidth / resource.getWidth() : dragDropViewHeight / resource.getHeight();
            dragDropView.setScale(scale);

            Log.i(TAG, "x - " + dragDropView.getX() + "\ty - " + dragDropView.getY());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a picture from a file path by passing a null bitmap, so addPictureView decodes the file
     * itself.
     */
    private void addPictureFromPath(Context context, String name, String path, float initX, float initY, float dragDropViewWidth, float dragDropViewHeight, float degree,
                                    float scaleX, float scaleY, int thresholdValue, int imageShowType, boolean startCenter, boolean reverse) {
        addPictureView(context, name, null, path, initX, initY, dragDropViewWidth, dragDropViewHeight, degree, scaleX, scaleY, thresholdValue, imageShowType, startCenter, reverse);
    }

    /**
     * Adds a "TIME" element using the shared text setup, then records the date and time format
     * indexes and the auto-update flag.
     */
    private void addTimeView(Context context, String str, String fontName, float width, float textSize, float degree, float initX, float initY, boolean isBold, boolean isItalic,
                             boolean isUnderline, boolean isStrike, boolean autoUpdate, int dateType, int timeType) {

        TimeTextView timeTextView = new TimeTextView(context, "TIME");
        initTextView(timeTextView, str, fontName, width, textSize, degree, initX, initY, isBold, isItalic, isUnderline, isStrike);
        timeTextView.setSelectDate(dateType);
        timeTextView.setSelectTime(timeType);
        timeTextView.setAutoUpdate(autoUpdate);
        // For a fixed time, the saved string is set again after the auto-update flag, so it is the
        // last text applied to the view.
        if (!autoUpdate) {
            timeTextView.setText(str);
        }
        timeTextView.setOnDoubleClickListener(
                dragDropView -> showTimeEditor((TimeTextView) dragDropView));
    }

    /**
     * Adds a text element and marks it as a serial number or an Excel-driven text. isCount takes
     * priority over isExcel, and an Excel object is attached whenever one is given, whichever flag
     * is set.
     */
    private void addExcelTextView(Context context, String str, String fontName, float width, float textSize, float degree, float initX, float initY, boolean isBold, boolean isItalic,
                                  boolean isUnderline, boolean isStrike, boolean show, boolean startCenter, boolean isCount, String currentNumber, boolean isExcel, Excel excel, int textGravity) {
        DragTextView textView = createTextView(context, str, fontName, width, textSize, degree, initX, initY, isBold, isItalic, isUnderline, isStrike, show, startCenter, textGravity);
        if (isCount) {
            textView.setSerialNumber(isCount);
            textView.setIncrement(currentNumber);
        } else if (isExcel) {
            textView.setIsExcel(isExcel);
        }
        if (excel != null) {
            textView.setExcel(excel);
        }
    }

    /**
     * Adds a barcode element, or nothing when the barcode type is empty. Saved scales are
     * multiplied into the pixel size before the barcode is generated, because initDragDropView
     * does not apply the scale arguments to the view.
     */
    private void addBarcodeView(Context context, String str, String barcodeType, float width, float dragDropViewHeight, float degree, int textGravity, float initX, float initY, float scaleX, float scaleY, boolean show) {
        if (barcodeType.isEmpty()) {
            return;
        }

        BarcodeView barcodeView = new BarcodeView(context);
        width = scaleX != 1 ? width * scaleX : width;
        dragDropViewHeight = scaleY != 1 ? dragDropViewHeight * scaleY : dragDropViewHeight;
        // Sizes are truncated to int here. Example: width 301.6 * scaleX 1 gives 301px.
        barcodeView.setBarcode(str, barcodeType, textGravity, (int) width, (int) dragDropViewHeight);

        initDragDropView(barcodeView, "BARCODE", str, scaleX, scaleY, degree, initX, initY);

        barcodeView.setOnDoubleClickListener(dragDropView -> showBarcodeEditor((BarcodeView) dragDropView));
        if (show) {
            showBarcodeEditor(barcodeView);
        }
    }

    /**
     * Records a view in the selection under a fresh key. Views that are not children of this
     * layout are ignored.
     */
    private void addToSelection(View child) {
        int index = findChildIndex(child);
        if (index == -1) {
            return;
        }
        // Post-increment, so keys run 0, 1, 2, ... and each added view gets a key of its own.
        selectedViews.put(selectionKey++, child);
    }

    /**
     * Fills the image- or shape-specific fields of a Unit from a drag-drop child. The name checks
     * run before the instanceof checks, so a view named PICTURE or QRCODE is handled by its name
     * branch. Any child that matches nothing stores its bitmap as Base64 data.
     */
    private void saveDragDropUnit(DragDropView child, Unit unit) {
        unit.setName(child.getName());
        if (child.getName().equals("RESIMAGE")) {
            unit.setContent(child.getContent());
            unit.setType(child.getName());
        }
        else if (child.getName().equals("PICTURE")) {
            unit.setContent(child.getContent());
            unit.setType(child.getName());
            PictureDragDropView dragDropView = (PictureDragDropView) child;
            unit.setImageShowType(dragDropView.getImageShowType());
            unit.setThresholdValue(dragDropView.getThresholdValue());
            unit.setReverse(dragDropView.isReverse());
        } else if (child.getName().equals("QRCODE")) {
            unit.setContent(child.getContent());
            unit.setErrorLevel(child.getLevel());
        } else if (child instanceof BarcodeView) {
            BarcodeView barcodeView = (BarcodeView) child;
            unit.setType(barcodeView.getFormat());
            unit.setGravity(barcodeView.getTextPosition());
        } else if (child instanceof LineDragDropView) {
            LineDragDropView lineDragDropView = (LineDragDropView) child;
            unit.setType(String.valueOf(lineDragDropView.getType()));
            unit.setDottedLine(lineDragDropView.isDottedLine());
            unit.setFill(lineDragDropView.isFill());
            unit.setLineWidth(lineDragDropView.getLineWidth());
            unit.setSpacing(lineDragDropView.getDottedLineSpacing());
        } else if (child instanceof RectangleDragDropView) {
            RectangleDragDropView rectangleDragDropView = (RectangleDragDropView) child;
            unit.setType(String.valueOf(rectangleDragDropView.getType()));
            unit.setLineWidth(rectangleDragDropView.getLineWidth());
            unit.setDottedLine(rectangleDragDropView.isDottedLine());
            unit.setFill(rectangleDragDropView.isFill());
            unit.setSpacing(rectangleDragDropView.getDottedLineSpacing());
        } else if (child instanceof CircularDragDropView) {
            CircularDragDropView circularDragDropView = (CircularDragDropView) child;
            unit.setType(String.valueOf(circularDragDropView.getType()));
            unit.setLineWidth(circularDragDropView.getLineWidth());
            unit.setDottedLine(circularDragDropView.isDottedLine());
            unit.setFill(circularDragDropView.isFill());
            unit.setSpacing(circularDragDropView.getDottedLineSpacing());
        } else {
            unit.setData(FileUtils.bitmapToBase64(child.getBitmap()));
        }

        // These values replace the view-size width and height that collectUnits wrote.
        // Bitmap-backed views save the bitmap's own size, lines save their size minus the minimum
        // that addLineView adds, and other views save their view size.
        float widthPx, heightPx;

        if (child.getBitmap() != null) {
            widthPx = child.getBitmap().getWidth();
            heightPx = child.getBitmap().getHeight();
        } else if (child instanceof LineDragDropView) {
            widthPx = child.getWidth() - child.getMinimumWidth();
            heightPx = child.getHeight() - child.getMinimumHeight();
        } else {
            widthPx = child.getWidth();
            heightPx = child.getHeight();
        }
        // Pixels are stored as dp, so a label reloads at the same physical size on another
        // density. Example: a 400px bitmap at density 2 is saved as 200dp.
        unit.setWidth(DensityUtil.pxToDp(getContext(), widthPx));
        unit.setHeight(DensityUtil.pxToDp(getContext(), heightPx));

        unit.setDegree(child.getRotation());
        // Runs for every type, so the content saved is always the view's current content, whatever
        // the branches above wrote.
        unit.setContent(child.getContent());
        unit.setScaleX(child.getScaleX());
        unit.setScaleY(child.getScaleY());
    }

    /**
     * Fills the text-specific fields of a Unit from a text child. TIME stores its auto-update flag
     * and format indexes, and TEXT stores serial-number and Excel state.
     */
    private void saveTextUnit(DragTextView child, Unit unit) {
        if (child.getType().equals("TIME")) {
            TimeTextView timeTextView = (TimeTextView) child;
            unit.setAuto(timeTextView.isAutoUpdate());
            unit.setSelectDateIndex(timeTextView.getSelectDate());
            unit.setSelectTimeIndex(timeTextView.getSelectTime());
        } else if (child.getType().equals("TEXT")) {
            unit.setSerialNumber(child.isSerialNumber());
            unit.setIncrement(child.getIncrement());
            Excel excel = child.getExcel();
            // With an Excel source, the flag and the Excel config are saved, and the whole
            // spreadsheet file is read and embedded as Base64 data so the saved label carries its
            // source.
            if (excel != null) {
                unit.setExcel(child.isExcel());
                unit.setExcel(excel);
                String data = FileUtils.fileToBase64(new File(excel.getPath()));
                unit.setData(data);
            } else {
                unit.setExcel(false);
            }
        }
        // The name is taken from the view type ("TIME" or "TEXT"), which is the key buildFromUnits
        // dispatches on when the label is loaded.
        unit.setName(child.getType());
        unit.setContent(child.getText().toString());
        unit.setDegree(child.getRotate());
        unit.setBold(child.isBold());
        unit.setTilt(child.isItalic());
        unit.setFont(child.getFont());
        unit.setUnderline(child.isUnderline());
        unit.setDeleteLine(child.isStrike());
        // setHorizontalAlign adds CENTER_VERTICAL: right is stored as 2, centre as 1, anything
        // else as 0.
        unit.setGravity(child.getGravity() == (Gravity.CENTER_VERTICAL | Gravity.RIGHT) ? 2 : child.getGravity() == Gravity.CENTER ? 1 : 0);
        // The pixel text size goes through DensityUtil.convertTextSize before saving, the same
        // conversion enlargeSelected and shrinkSelected apply before calling setTextSize.
        unit.setTextSize(DensityUtil.convertTextSize(getContext(), child.getTextSize()));
    }

    /**
     * Returns the offset that would center this view inside its parent, using integer division of
     * the measured sizes. The parent must be a ViewGroup that has already been measured.
     */
    private PointF getCenterPoint() {
        ViewGroup parent = (ViewGroup) getParent();
        PointF point = new PointF();
        point.set((parent.getMeasuredWidth() - getMeasuredWidth()) / 2,
                (parent.getMeasuredHeight() - getMeasuredHeight()) / 2);
        return point;
    }

    /**
     * Current time formatted with seconds, used for label timestamps.
     */
    private String getTime() {
        return FileUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Clears the selected flag on every child except selectedView. Passing this layout, which is
     * never its own child, deselects them all.
     */
    private void setChildSelected(View selectedView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != selectedView) {
                child.setSelected(false);
            }
        }
    }

    /**
     * Shared setup for text and time elements. Text and styling are applied, the view is attached,
     * and then it is positioned. A width of 0 or less leaves the width to the view's own
     * measurement.
     */
    private void initTextView(DragTextView dragTextView, String str, String fontName, float width, float textSize, float degree, float initX, float initY, boolean isBold, boolean isItalic, boolean isUnderline, boolean isStrike) {
        dragTextView.setText(str);
        dragTextView.setBoldItalic(isBold, isItalic);
        dragTextView.setUnderline(isUnderline);
        dragTextView.setStrike(isStrike);
        dragTextView.setRotate(degree);
        dragTextView.setTextSize(textSize);
        dragTextView.setFont(fontName);
        dragTextView.setPaperDirection(paperDirection);
        // The continuity flag is copied from the parent, which must be an MImageView, and only
        // when this layout is already attached.
        if (getParent() != null) {
            dragTextView.setContinuity(((MImageView) getParent()).isContinuity());
        }
        if (width > 0) {
            dragTextView.setWidth((int) width);
        }
        // Goes through the overridden addView, which installs the selection focus listener and
        // asks the parent to recenter.
        addView(dragTextView);
        Log.i(TAG, "dragTextViewWidth - " + dragTextView.getMeasuredWidth() + "\theight - " + dragTextView.getMeasuredHeight());
        dragTextView.setX(initX);
        dragTextView.setY(initY);
    }

    /**
     * Duplicates every selected text element and selects the copies together with the originals.
     * Other element types are skipped. Returns true whenever there was a selection, even if
     * nothing was copied.
     */
    public boolean pasteSelection() {
        if (selectedViews.size() > 0) {
            // Iterates over a copy because addToSelection inserts into selectedViews during the
            // loop, and changing a HashMap while iterating its values would throw
            // ConcurrentModificationException.
            for (View child : new ArrayList<>(selectedViews.values())) {
                if (child instanceof DragTextView) {
                    DragTextView newTextView = ((DragTextView) child).clone();
                    addView(newTextView);
                    addToSelection(newTextView);
                }
            }
            postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * Opens the time editor for a time element. Toggling the dialog's full-screen state aligns the
     * parent to the top, and toggling back recenters it, the same as the other editor dialogs
     * here.
     */
    private void showTimeEditor(TimeTextView targetView) {
        BaseDialog2 dialog = new BaseDialog2(Objects.requireNonNull(getContext()));
        TimeEditPanel dialogView = new TimeEditPanel(getContext(), targetView);
        dialog.setContentView(dialogView.getRootView());
        dialog.show();
        dialog.setOnToggleListener(itemsFullScreen -> {
            if (itemsFullScreen) {
                ((MImageView) getParent()).alignTop();
            } else {
                ((MImageView) getParent()).gravityCenter();
            }
        });
        dialogView.setCloseListener(dialog::dismiss);
    }

    /**
     * Opens the barcode editor. Confirming regenerates the barcode in place and closes the dialog,
     * and a cancelled dialog leaves the view unchanged.
     */
    private void showBarcodeEditor(BarcodeView targetView) {
        BaseDialog2 dialog = new BaseDialog2(Objects.requireNonNull(getContext()));
        BarcodeDialog dialogView = new BarcodeDialog(getContext(), targetView);
        dialog.setCancelable(true);
        dialog.setContentView(dialogView.getView());
        // The listener receives the new content, format and text position, and applies them with
        // setBarcode.
        dialogView.setListener((content, barcodeFormat, options, textPosition) -> {
            // Keep the current bitmap size when regenerating the barcode
            targetView.setBarcode(content, barcodeFormat, textPosition, targetView.getBitmap().getWidth(), targetView.getBitmap().getHeight());
            dialog.dismiss();
        });
        dialog.setOnToggleListener(itemsFullScreen -> {
            if (itemsFullScreen) {
                ((MImageView) getParent()).alignTop();
            } else {
                ((MImageView) getParent()).gravityCenter();
            }
        });
        dialog.show();
    }

    /**
     * Gives a drag-drop element its name, content and rotation, attaches it, then positions it.
     * The scale arguments are not applied to the view.
     */
    private void initDragDropView(DragDropView dragDropView, String name, String content, float scaleX, float scaleY, float degree, float initX, float initY) {
        dragDropView.setName(name);
        dragDropView.setContent(content);
        dragDropView.setRotation(degree);
        addView(dragDropView);
        dragDropView.setX(initX);
        dragDropView.setY(initY);
    }

    /**
     * Re-filters a picture from a dialog control, never re-centering it.
     */
    private void processPicture(PictureDragDropView imageView, int showType, int thresholdValue, boolean isReverse) {
        processPictureAsync(imageView, showType, thresholdValue, false, isReverse);
    }

    /**
     * Computes the displayed bitmap from the view's original on the disk IO thread, then sets it
     * on the main thread. Show type 1 is grayscale, 2 is threshold binarization, 3 is shake and 4
     * is stroke; any other type gets a mutable copy of the original.
     */
    private void processPictureAsync(PictureDragDropView imageView, int showType, int thresholdValue, boolean startCenter, boolean isReverse) {
        executors.getDiskIO().execute(() -> {
            Bitmap source;
            if (1 == showType) {
                source = BitmapFilters.grayscale(imageView.getOriginalBitmap());
            } else if (2 == showType) {
                // Only binarization and stroke read the reverse flag, and only binarization reads
                // the threshold.
                source = BitmapFilters.binarize(thresholdValue, imageView.getOriginalBitmap(), isReverse);
            } else if (4 == showType) {
                // The stroke filter works on pixel arrays: applyStroke reads the untouched copy
                // and writes into pixels, which are then rebuilt into a bitmap of the stroked
                // size.
                Bitmap stroke = BitmapFilters.stroke(imageView.getOriginalBitmap());
                int[] pixels = BitmapFilters.toPixels(stroke);
                int[] pixelsCopy = BitmapFilters.copyPixels(pixels);
                BitmapFilters.applyStroke(pixelsCopy, pixels, isReverse);
                source = BitmapFilters.toBitmap(pixels, stroke.getWidth(), stroke.getHeight());
            } else if (3 == showType) {
                source = BitmapFilters.shake(imageView.getOriginalBitmap());
            } else {
                // The copy keeps the displayed bitmap separate from the original, so later filters
                // always start from the unfiltered image.
                source = imageView.getOriginalBitmap().copy(imageView.getOriginalBitmap().getConfig(), true);
            }
            imageView.setImageShowType(showType);
            executors.getMainThread().execute(() -> {
                imageView.setBitmap(source);
                if (startCenter) {
                    // Centering needs the new bitmap's measured size, so it is deferred to the
                    // next layout pass through PictureCenterListener.
                    imageView.getViewTreeObserver().addOnGlobalLayoutListener(new PictureCenterListener(this, imageView));
                }
            });
        });
    }

    /**
     * Opens the style editor for line, rectangle and circle elements: solid, dotted or filled
     * style, line width, and dash spacing. Every control writes straight to the view.
     */
    @SuppressLint("DefaultLocale")
    private void showShapeEditor(DragDropView view) {
        BaseDialog2 dialog = new BaseDialog2(getContext());
        dialog.setContentView(R.layout.dialog_shape);

        RadioGroup radioGroup = dialog.findViewById(R.id.sg_type);
        LinearLayout llDottedLine = dialog.findViewById(R.id.ll_dotted_line);
        // This listener is attached before the initial radioGroup.check calls below, so checking
        // the current style also runs it, rewriting the same flags on the view and setting the
        // dash-spacing row's visibility.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_solid_line:
                    if (view instanceof LineDragDropView) {
                        ((LineDragDropView) view).setDottedLine(false);
                        ((LineDragDropView) view).setFill(false);
                    } else if (view instanceof RectangleDragDropView) {
                        ((RectangleDragDropView) view).setFill(false);
                        ((RectangleDragDropView) view).setDottedLine(false);
                    } else if (view instanceof CircularDragDropView) {
                        ((CircularDragDropView) view).setFill(false);
                        ((CircularDragDropView) view).setDottedLine(false);
                    }
                    llDottedLine.setVisibility(GONE);
                    break;
                case R.id.rb_dotted_line:
                    if (view instanceof LineDragDropView) {
                        ((LineDragDropView) view).setFill(false);
                        ((LineDragDropView) view).setDottedLine(true);
                    } else if (view instanceof RectangleDragDropView) {
                        ((RectangleDragDropView) view).setFill(false);
                        ((RectangleDragDropView) view).setDottedLine(true);
                    } else if (view instanceof CircularDragDropView) {
                        ((CircularDragDropView) view).setFill(false);
                        ((CircularDragDropView) view).setDottedLine(true);
                    }
                    llDottedLine.setVisibility(VISIBLE);
                    break;
                // Fill keeps the current dotted flag and only hides the spacing row.
                case R.id.rb_fill:
                    if (view instanceof LineDragDropView) {
                        ((LineDragDropView) view).setFill(true);
                    } else if (view instanceof RectangleDragDropView) {
                        ((RectangleDragDropView) view).setFill(true);
                    } else if (view instanceof CircularDragDropView) {
                        ((CircularDragDropView) view).setFill(true);
                    }
                    llDottedLine.setVisibility(GONE);
                    break;
            }
        });

        ImageView lineWidthSub = dialog.findViewById(R.id.iv_line_width_sub);
        TextView lineWidthText = dialog.findViewById(R.id.tv_line_width);
        ImageView lineWidthAdd = dialog.findViewById(R.id.iv_line_width_add);

        if (view instanceof LineDragDropView) {
            lineWidthText.setText(String.format("%d", ((LineDragDropView) view).getLineWidth()));
            // Lines cannot be filled, so the fill option is hidden for them.
            radioGroup.findViewById(R.id.rb_fill).setVisibility(GONE);
            if (((LineDragDropView) view).isDottedLine()) {
                radioGroup.check(R.id.rb_dotted_line);
            } else {
                radioGroup.check(R.id.rb_solid_line);
                llDottedLine.setVisibility(GONE);
            }
        } else if (view instanceof RectangleDragDropView) {
            RectangleDragDropView rectangleDragDropView = (RectangleDragDropView) view;
            lineWidthText.setText(String.format("%d", rectangleDragDropView.getLineWidth()));
            if (rectangleDragDropView.isFill()) {
                radioGroup.check(R.id.rb_fill);
            } else {
                if (rectangleDragDropView.isDottedLine()) {
                    radioGroup.check(R.id.rb_dotted_line);
                } else {
                    radioGroup.check(R.id.rb_solid_line);
                    llDottedLine.setVisibility(GONE);
                }
            }
        } else if (view instanceof CircularDragDropView) {
            CircularDragDropView circularDragDropView = (CircularDragDropView) view;
            lineWidthText.setText(String.format("%d", circularDragDropView.getLineWidth()));
            if (circularDragDropView.isFill()) {
                radioGroup.check(R.id.rb_fill);
            } else {
                if (circularDragDropView.isDottedLine()) {
                    radioGroup.check(R.id.rb_dotted_line);
                } else {
                    radioGroup.check(R.id.rb_solid_line);
                    llDottedLine.setVisibility(GONE);
                }
            }
        }

        ImageView lineSpacingSub = dialog.findViewById(R.id.iv_dotted_line_width_sub);
        TextView lineSpacingText = dialog.findViewById(R.id.tv_dotted_line_width);

        if (view instanceof LineDragDropView) {
            lineSpacingText.setText(String.format("%d", ((LineDragDropView) view).getDottedLineSpacing()));
        } else if (view instanceof RectangleDragDropView) {
            lineSpacingText.setText(String.format("%d", ((RectangleDragDropView) view).getDottedLineSpacing()));
        } else if (view instanceof CircularDragDropView) {
            lineSpacingText.setText(String.format("%d", ((CircularDragDropView) view).getDottedLineSpacing()));
        }
        ImageView lineSpacingAdd = dialog.findViewById(R.id.iv_dotted_line_width_add);

        // The number shown in the dialog is the source of truth, parsed on every click, and the
        // width never goes below 1. Example: 1 minus 1 gives 0, which is raised back to 1.
        lineWidthSub.setOnClickListener(v -> {
            int w = Integer.parseInt(lineWidthText.getText().toString()) - 1 < 1 ? 1 : Integer.parseInt(lineWidthText.getText().toString()) - 1;
            lineWidthText.setText(String.format("%d", w));
            if (view instanceof LineDragDropView) {
                ((LineDragDropView) view).setLineWidth(w);
            } else if (view instanceof RectangleDragDropView) {
                ((RectangleDragDropView) view).setLineWidth(w);
            } else if (view instanceof CircularDragDropView) {
                ((CircularDragDropView) view).setLineWidth(w);
            }
        });

        // Lines are capped at 20: from 20 the click computes 21 and returns before updating the
        // view or the text. Rectangles and circles have no cap.
        lineWidthAdd.setOnClickListener(v -> {
            int w = Integer.parseInt(lineWidthText.getText().toString()) + 1;
            if (view instanceof LineDragDropView) {
                if (w > 20) {
                    return;
                }
                ((LineDragDropView) view).setLineWidth(w);
            } else if (view instanceof RectangleDragDropView) {
                ((RectangleDragDropView) view).setLineWidth(w);
            } else if (view instanceof CircularDragDropView) {
                ((CircularDragDropView) view).setLineWidth(w);
            }
            lineWidthText.setText(String.format("%d", w));
        });

        // Dash spacing stops at 0, since clicks at 0 or below return without changing anything.
        lineSpacingSub.setOnClickListener(v -> {
            int w = Integer.parseInt(lineSpacingText.getText().toString());
            if (w <= 0) {
                return;
            }
            w -= 1;
            lineSpacingText.setText(String.format("%d", w));
            if (view instanceof LineDragDropView) {
                ((LineDragDropView) view).setDottedLineSpacing(w);
            } else if (view instanceof RectangleDragDropView) {
                ((RectangleDragDropView) view).setDottedLineSpacing(w);
            } else if (view instanceof CircularDragDropView) {
                ((CircularDragDropView) view).setDottedLineSpacing(w);
            }
        });

        // Spacing has no upper limit.
        lineSpacingAdd.setOnClickListener(v -> {
            int w = Integer.parseInt(lineSpacingText.getText().toString()) + 1;
            lineSpacingText.setText(String.format("%d", w));
            if (view instanceof LineDragDropView) {
                ((LineDragDropView) view).setDottedLineSpacing(w);
            } else if (view instanceof RectangleDragDropView) {
                ((RectangleDragDropView) view).setDottedLineSpacing(w);
            } else if (view instanceof CircularDragDropView) {
                ((CircularDragDropView) view).setDottedLineSpacing(w);
            }
        });

        dialog.show();
    }

    /**
     * Besides the border paint, creates the executors and sets the default paperDirection of 1, so
     * every constructor leaves these fields set.
     */
    private void initPaint() {
        executors = new AppExecutors();
        paperDirection = 1;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
    }

    /**
     * Recycles each border bitmap that is not recycled yet, so the previous Border's images cannot
     * be drawn afterwards. It also drops the border and moves the default insertion point to 8dp
     * on both axes.
     */
    private void resetBorder() {
        if (border != null && border.getImages().size() > 0) {
            for (Border.ImagesBean imagesBean : border.getImages().values()) {
                if (imagesBean.getBitmap() != null && !imagesBean.getBitmap().isRecycled()) {
                    imagesBean.getBitmap().recycle();
                }
            }
        }
        nextY = DensityUtil.dpToPx(getContext(), 8);
        nextX = nextY;

        border = null;
    }

    private void refreshLayout() {
    }

    /**
     * Returns the index of the child that is exactly this view (compared by reference), or -1 if
     * it is not a child of this layout.
     */
    private int findChildIndex(View childView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == childView) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the text and Excel editor for a text element. It casts the context to Activity, so the
     * layout must live in an Activity context.
     */
    @SuppressLint("ResourceAsColor")
    private void editExcelData(DragTextView textView) {
        BaseDialog2 dialog = new BaseDialog2(Objects.requireNonNull(getContext()));
        ExcelInputPanel dialogView = new ExcelInputPanel((Activity) getContext(), null, textView);
        // Saved Excel settings are loaded into the panel only when the text is in Excel mode and
        // has an Excel config.
        if (textView.isExcel()) {
            Excel excel = textView.getExcel();
            if (excel != null) {
                dialogView.setExcelConfig(excel.getPath(), excel.getSheet(),
                        excel.getRow(), excel.getStartCol(), excel.getEnd(), excel.getDirection());
            }
        }
        dialogView.setOnCloseListener(() -> {
            // On close, an Excel text whose new config has no cells drops Excel mode; otherwise
            // the new config replaces the old one. Non-Excel texts are not changed here.
            if (textView.isExcel()) {
                Excel updateExcel = dialogView.getExcel();
                if (updateExcel.getCells().size() > 0) {
                    textView.setExcel(updateExcel);
                } else {
                    textView.setIsExcel(false);
                }
            }
            dialog.dismiss();
        });
        dialog.setCancelable(true);
        dialog.setContentView(dialogView.getRootView());
        dialog.setOnToggleListener(itemsFullScreen -> {
            if (itemsFullScreen) {
                ((MImageView) getParent()).alignTop();
            } else {
                ((MImageView) getParent()).gravityCenter();
            }
        });
        dialog.show();
    }

    /**
     * Opens the picture controls: show type, threshold and reverse. The initial check, progress
     * and switch state are all set before their listeners are attached, so opening the dialog does
     * not re-filter the picture.
     */
    private void showImageControls(final PictureDragDropView pictureDragDropView) {
        Dialog dialog = new BaseDialog(getContext());
        dialog.setContentView(R.layout.dialog_image_control);
        SeekBar seekBar = dialog.findViewById(R.id.sb_threshold);
        Switch swReverse = dialog.findViewById(R.id.sw_reverse);
        TextView tvThreshold = dialog.findViewById(R.id.tv_threshold);
        tvThreshold.setText(String.valueOf(pictureDragDropView.getThresholdValue()));
        RadioGroup rgImageProcessing = dialog.findViewById(R.id.sg_image_processing);
        rgImageProcessing.check(radioIdForType(pictureDragDropView.getImageShowType()));
        // Show types: 0 original, 1 gray, 2 binarization, 3 shake, 4 stroke
        if (pictureDragDropView.getImageShowType() != 2) {
            seekBar.setEnabled(false);
        }
        if (pictureDragDropView.getImageShowType() == 0
                || pictureDragDropView.getImageShowType() == 1) {
            swReverse.setClickable(false);
        }
        // Each choice enables only the controls that type uses and re-filters from the original.
        // The gray option passes the reverse flag, but processPictureAsync does not read it for
        // type 1.
        rgImageProcessing.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_original:default:
                    seekBar.setEnabled(false);
                    swReverse.setClickable(false);
                    processPicture(pictureDragDropView, 0, 0, false);
                    break;
                case R.id.rb_gray:
                    seekBar.setEnabled(false);
                    swReverse.setClickable(false);
                    processPicture(pictureDragDropView, 1, 0, swReverse.isChecked());
                    break;
                case R.id.rb_binarization:
                    seekBar.setEnabled(true);
                    swReverse.setClickable(true);
                    processPicture(pictureDragDropView, 2, seekBar.getProgress(), swReverse.isChecked());
                    break;
                case R.id.rb_shake:
                    seekBar.setEnabled(false);
                    swReverse.setClickable(true);
                    processPicture(pictureDragDropView, 3, 0, swReverse.isChecked());
                    break;
                case R.id.rb_stroke:
                    seekBar.setEnabled(false);
                    swReverse.setClickable(true);
                    processPicture(pictureDragDropView, 4, 0, swReverse.isChecked());
                    break;
            }
        });
        seekBar.setMax(255);
        seekBar.setProgress(pictureDragDropView.getThresholdValue());
        swReverse.setChecked(pictureDragDropView.isReverse());
        // Only binarization and stroke react to the switch. They invert the displayed bitmap
        // directly instead of re-filtering, and record the flag so that saving and later
        // re-filters use it.
        swReverse.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (pictureDragDropView.getImageShowType() == 2 || pictureDragDropView.getImageShowType() == 4) {
                pictureDragDropView.setReverse(isChecked);
                executors.getDiskIO().execute(() -> {
                    Bitmap bitmap = BitmapFilters.invert(pictureDragDropView.getBitmap());
                    executors.getMainThread().execute(() -> pictureDragDropView.setBitmap(bitmap));
                });
            }
        });
        // The label text follows the slider live, but the picture is re-filtered as binarization
        // only when the slider is released.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvThreshold.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pictureDragDropView.setThresholdValue(seekBar.getProgress());
                processPicture(pictureDragDropView, 2, seekBar.getProgress(), swReverse.isChecked());
            }
        });
        dialog.show();
    }


    /**
     * Recreates children from saved units. Sizes and positions are converted from dp to pixels,
     * text sizes are passed as stored, and units with an unknown name are skipped. The show and
     * startCenter flags are false throughout, so loading opens no dialogs and keeps the saved
     * positions.
     */
    private void buildFromUnits(List<Unit> units) {
        for (Unit unit : units) {
            if ("TEXT".equals(unit.getName())) {
                addExcelTextView(getContext(), unit.getContent(), unit.getFont(), DensityUtil.dpToPx(getContext(), unit.getWidth()),
                        unit.getTextSize(), unit.getDegree(),
                        DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()),
                        unit.isBold(), unit.isTilt(), unit.isUnderline(), unit.isDeleteLine(), false, false,
                        unit.isSerialNumber(), unit.getIncrement(),
                        unit.isExcel(), unit.getExcel(), unit.getGravity());
            } else if ("TIME".equals(unit.getName())) {
                addTimeView(getContext(), unit.getContent(), unit.getFont(), DensityUtil.dpToPx(getContext(), unit.getWidth()),
                        unit.getTextSize(), unit.getDegree(),
                        DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()),
                        unit.isBold(), unit.isTilt(), unit.isUnderline(), unit.isDeleteLine(),
                        unit.isAuto(), unit.getSelectDateIndex(), unit.getSelectTimeIndex());
            } else if ("BARCODE".equals(unit.getName())) {
                addBarcodeView(getContext(), unit.getContent(), unit.getType(), DensityUtil.dpToPx(getContext(), unit.getWidth()),
                        DensityUtil.dpToPx(getContext(), unit.getHeight()), unit.getDegree(), unit.getGravity(),
                        DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()),
                        unit.getScaleX(), unit.getScaleY(), false);
            } else if ("QRCODE".equals(unit.getName())) {
                addQrCodeView(getContext(), unit.getContent(), unit.getErrorLevel(), DensityUtil.dpToPx(getContext(), unit.getWidth()),
                        DensityUtil.dpToPx(getContext(), unit.getHeight()), unit.getScaleX(), unit.getScaleY(), unit.getDegree(),
                        DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()), false);
            } else if ("GRAPH".equals(unit.getName())) {
                addGraphView(getContext(), unit.getLineWidth(), unit.getType(), DensityUtil.dpToPx(getContext(), unit.getWidth()), DensityUtil.dpToPx(getContext(), unit.getHeight()),
                        unit.getRadius(), unit.isFill(), unit.isDottedLine(), unit.getSpacing(), DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()), unit.getDegree());
            } else if ("RESIMAGE".equals(unit.getName())) {
                addAssetImageView(getContext(), unit.getName(), unit.getContent(), DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()), DensityUtil.dpToPx(getContext(), unit.getWidth()),
                        DensityUtil.dpToPx(getContext(), unit.getHeight()), unit.getDegree(), unit.getScaleX(), unit.getScaleY());
            } else if ("PICTURE".equals(unit.getName())) {
                // Embedded Base64 data takes priority; with no data, addPictureView decodes the
                // file path stored in content.
                Bitmap bitmap = null;
                if (unit.getData() != null && !unit.getData().isEmpty()) {
                    bitmap = FileUtils.base64ToBitmap(unit.getData());
                }
                addPictureView(getContext(), unit.getName(), bitmap, unit.getContent(), DensityUtil.dpToPx(getContext(), unit.getX()), DensityUtil.dpToPx(getContext(), unit.getY()),
                        DensityUtil.dpToPx(getContext(), unit.getWidth()), DensityUtil.dpToPx(getContext(), unit.getHeight()), unit.getDegree(),
                        unit.getScaleX(), unit.getScaleY(), unit.getThresholdValue(), unit.getImageShowType(), false, unit.isReverse());
            }
        }
    }

    /**
     * Opens the QR editor. Confirming regenerates the code at the current bitmap width and
     * rotation, and updates content, level and bitmap together only when generation succeeds. The
     * dialog closes either way, so empty content just closes it.
     */
    private void showQrEditor(DragDropView targetView) {
        BaseDialog2 dialog = new BaseDialog2(Objects.requireNonNull(getContext()));
        QrCodeDialog dialogView = new QrCodeDialog(getContext(), null, targetView);
        dialogView.setListener((content, level) -> {
            if (content != null && content.length() > 0) {
                Bitmap bitmap = BarcodeUtils.generateQrCode(content, level, targetView.getBitmap().getWidth(), targetView.getRotation());
                if (bitmap != null) {
                    targetView.setContent(content);
                    targetView.setLevel(level);
                    targetView.setBitmap(bitmap);
                }
            }
            dialog.dismiss();
        });
        dialog.setCancelable(true);
        dialog.setContentView(dialogView.getView());
        dialog.setOnToggleListener(itemsFullScreen -> {
            if (itemsFullScreen) {
                ((MImageView) getParent()).alignTop();
            } else {
                ((MImageView) getParent()).gravityCenter();
            }
        });
        dialog.show();
    }

    /**
     * Builds or updates the Label from the current children, size, consumable, continuity and
     * border. Example: width 40 and height 30 place the preview under a "40x30" subfolder of the
     * preview directory. It throws MessageException when there are no children and no border.
     */
    public Label buildLabel(String loadName, int width, int height, String consumable, boolean continuity) throws MessageException {

        String folder = width + "x" + height;
        String labelPicPath = AppPaths.SubDirs.getPreviewDir(getContext()) + File.separator + folder;
        String now = getTime();

        if (label == null) {
            label = new Label(loadName, now, labelPicPath);
        } else {
            label.setName(loadName);
        }

        label.setModification(now);
        label.setWidth(width);
        label.setHeight(height);
        ArrayList<Unit> units = new ArrayList<>();
        // Units are collected before the rest of the label is updated, so a false result returns
        // null with only the name, timestamps and size changed.
        if (!collectUnits(units)) {
            return null;
        }
        label.setConsumable(consumable);
        // A continuous label gets gap 0, and any other label gets gap 2.
        label.setGap(continuity ? 0 : 2);
        label.setContinuity(continuity);
        label.setPaperDirection(paperDirection);
        label.setPicture(FileUtils.md5(loadName + ".png"));
        // The previous units list is cleared in place before being replaced, so any list a caller
        // obtained earlier from getUnits ends up empty.
        if (label.getUnits() != null && label.getUnits().size() > 0) {
            label.getUnits().clear();
        }
        label.setUnits(units);

        if (border != null) {
            label.setBorderPath(border.getParent());
        } else {
            label.setBorderPath("");
        }
        return label;
    }

    /**
     * Adds a 300 by 300 px outlined circle with line width 5 at the next free point.
     */
    public void addDefaultCircle() {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addCircularView(getContext(), 300, 300, 5, 0, false, false, 0, point.x, point.y);
    }

    /**
     * Adds a barcode using the type stored in shared preferences (EAN8 if none), 60dp high, with
     * its text at the bottom, and opens its editor.
     */
    public void addDefaultBarcode(String barcodeData) {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addBarcodeView(getContext(), barcodeData, (String) SharedPrefsUtils.get(getContext(), "barcode_type_key", "EAN8"), 0, DensityUtil.dpToPx(getContext(), 60), 0, Gravity.BOTTOM, point.x, point.y, 1, 1, true);
    }

    /**
     * Adds an asset picture 100dp high. A width of 0 makes the height set the scale.
     */
    public void addDefaultAssetImage(String name, String assetPath) {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addAssetImageView(getContext(), name, assetPath, point.x, point.y, 0, DensityUtil.dpToPx(getContext(), 100), 0, 1, 1);
    }

    /**
     * Appends one Unit per child to units without clearing the list first. Position and size are
     * stored in dp, and the type-specific savers may override width and height. A label that has a
     * border but no children yields no units and does not throw.
     */
    public boolean collectUnits(@NonNull List<Unit> units) throws MessageException {
        if (getChildCount() == 0 && border == null) {
            throw new MessageException("Label view child is zero.");
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Unit unit = new Unit();
            unit.setX(DensityUtil.pxToDp(getContext(), child.getX()));
            unit.setY(DensityUtil.pxToDp(getContext(), child.getY()));
            unit.setWidth(DensityUtil.pxToDp(getContext(), child.getWidth()));
            unit.setHeight(DensityUtil.pxToDp(getContext(), child.getHeight()));
            unit.setScaleX(child.getScaleX());
            unit.setScaleY(child.getScaleY());
            if (child instanceof DragTextView) {
                saveTextUnit((DragTextView) child, unit);
            } else if (child instanceof DragDropView) {
                saveDragDropUnit((DragDropView) child, unit);
            }
            units.add(unit);
        }
        return true;
    }

    /**
     * Moves each selected child to the far edge and centers it on the other axis. With
     * paperDirection 0 that is the bottom edge, centered horizontally; otherwise it is the right
     * edge, centered vertically, with the half-size taken from the measured height. Example:
     * height 400 and child height 100 give y = 150. Views that are no longer children are skipped.
     */
    public void alignSelectedEnd() throws AppException {
        if (selectedViews.size() < 1) {
            throw new AppException();
        }
        // Both ternary branches are int, so the halving is integer division before widening.
        float centerWidth = (paperDirection == 0 ? getMeasuredWidth() : getMeasuredHeight()) / 2;

        for (View child : selectedViews.values()) {
            if (findChildIndex(child) != -1) {
                float y = 0;
                if (paperDirection == 0) {
                    child.setX(centerWidth - child.getMeasuredWidth() / 2);
                    y = getMeasuredHeight() - child.getMeasuredHeight();
                } else {
                    child.setX(getMeasuredWidth() - child.getMeasuredWidth());
                    y = centerWidth - child.getMeasuredHeight() / 2;
                }
                child.setY(y);
            }
        }
    }

    /**
     * Refreshes only serial-number and Excel texts; plain text and other elements are left as they
     * are.
     */
    public void finishTextEditing() {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (!(childView instanceof DragTextView)) {
                continue;
            }
            DragTextView textView = (DragTextView) childView;
            if (textView.isSerialNumber() || textView.isExcel()) {
                textView.refresh();
            }
        }
    }

    /**
     * Attaches a child and makes it selectable. The parent must already be an MImageView, because
     * it is cast without a check to request a recenter.
     */
    @Override
    public void addView(View child) {
        super.addView(child);

        ((MImageView) getParent()).requestRecenter();
        // The listener runs on both gaining and losing focus. In select mode each call toggles the
        // view in or out of selectedViews and syncs its selected flag. Otherwise it makes this
        // view the single selection, brings it to the front, passes hasFocus to the parent's edit
        // mode, and deselects the other children.
        child.setOnFocusChangeListener((v, hasFocus) -> {
            if (selectMode) {
                if (selectedViews.containsValue(v)) {
                    selectedViews.values().remove(v);
                } else {
                    addToSelection(v);
                }
                v.setSelected(selectedViews.containsValue(v));
            } else {
                selectedViews.clear();
                // moveChildTo re-adds the view through ViewGroup.addView(View, int), not this
                // override, so the focus listener is not installed a second time.
                moveChildTo(v, getChildCount() - 1);
                addToSelection(v);
                v.setSelected(true);
                if (getParent() != null) {
                    ((MImageView) getParent()).setEditMode(hasFocus);
                }
                setChildSelected(v);
            }
        });
        requestLayout();
    }

    /**
     * Moves a child to the given index in draw order; a negative index does nothing. Example: with
     * 5 children and index 4, the view is removed and re-inserted at 4, which is now the end, so
     * it is drawn last and sits on top.
     */
    private void moveChildTo(View childView, int index) {
        ViewGroup parent = (ViewGroup) childView.getParent();
        if (index >= 0) {
            parent.removeView(childView);
            parent.addView(childView, index);
            parent.requestLayout();
            parent.invalidate();
        }
    }

    /**
     * Draws the border, if one is set, from its 2, 4 or 8 tile images, then sizes the parent to
     * fit it and moves the default insertion point inside it. All the local bitmaps are rebuilt on
     * every draw.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (border != null && border.getImages().size() > 0) {
            HashMap<Integer, Border.ImagesBean> images = border.getImages();
            // The inset on each axis is the larger of 8dp and the matching min*Inset field, and
            // base*Inset keeps that value after the offsets below change left, right, top and
            // bottom.
            float left = DensityUtil.dpToPx(getContext(), 8.0F);
            float bottom = minVerticalInset;
            if (!(left < bottom)) {
                bottom = left;
            }
            float baseVerticalInset = bottom;
            float right = minHorizontalInset;
            float baseHorizontalInset;
            if (left < right) {
                left = right;
                baseHorizontalInset = left;
            } else {
                right = left;
                baseHorizontalInset = right;
            }

            // Corner pieces and the tiles of each border edge; rotated when the paper is horizontal
            Bitmap topEdge = null;
            Bitmap topLeft;
            Bitmap bottomEdge;
            Bitmap bottomRight;
            Bitmap leftEdge;
            Bitmap rightEdge;
            Bitmap topRight;
            Bitmap bottomLeft;
            if (paperDirection == 0) {
                // Matrix.setRotate replaces the whole matrix, so the earlier setScale has no
                // effect and the matrix is a pure 90-degree rotation.
                Matrix matrix = new Matrix();
                matrix.setScale(1.0F, 1.0F);
                matrix.setRotate(90.0F);
                // With eight images, keys 1, 3, 5 and 7 hold the corners and the even keys hold
                // the edges. With paperDirection 0 each image is rotated, and the keys are read
                // one position further round for each slot.
                if (images.size() == 8) {
                    topLeft = Bitmap.createBitmap(images.get(7).getBitmap(), 0, 0, images.get(7).getBitmap().getWidth(), images.get(7).getBitmap().getHeight(), matrix, false);
                    topRight = Bitmap.createBitmap(images.get(1).getBitmap(), 0, 0, images.get(1).getBitmap().getWidth(), images.get(1).getBitmap().getHeight(), matrix, false);
                    bottomRight = Bitmap.createBitmap(images.get(3).getBitmap(), 0, 0, images.get(3).getBitmap().getWidth(), images.get(3).getBitmap().getHeight(), matrix, false);
                    bottomLeft = Bitmap.createBitmap(images.get(5).getBitmap(), 0, 0, images.get(5).getBitmap().getWidth(), images.get(5).getBitmap().getHeight(), matrix, false);
                } else {
                    bottomRight = null;
                    topLeft = null;
                    topRight = null;
                    bottomLeft = null;
                }
                rightEdge = Bitmap.createBitmap(images.get(2).getBitmap(), 0, 0, images.get(2).getBitmap().getWidth(), images.get(2).getBitmap().getHeight(), matrix, false);
                leftEdge = Bitmap.createBitmap(images.get(6).getBitmap(), 0, 0, images.get(6).getBitmap().getWidth(), images.get(6).getBitmap().getHeight(), matrix, false);
                // Sets with more than two images also have keys 4 and 8. Two-image sets use only
                // keys 2 and 6, which end up as the left and right pieces here and as the top and
                // bottom pieces in the other branch.
                if (images.size() > 2) {
                    topEdge = Bitmap.createBitmap(images.get(8).getBitmap(), 0, 0, images.get(8).getBitmap().getWidth(), images.get(8).getBitmap().getHeight(), matrix, false);
                    bottomEdge = Bitmap.createBitmap(images.get(4).getBitmap(), 0, 0, images.get(4).getBitmap().getWidth(), images.get(4).getBitmap().getHeight(), matrix, false);
                } else {
                    bottomEdge = null;
                }
            } else {
                if (images.size() == 8) {
                    topLeft = images.get(1).getBitmap();
                    topRight = images.get(3).getBitmap();
                    bottomRight = images.get(5).getBitmap();
                    bottomLeft = images.get(7).getBitmap();
                } else {
                    bottomRight = null;
                    topLeft = null;
                    topRight = null;
                    bottomLeft = null;
                }
                topEdge = images.get(2).getBitmap();
                bottomEdge = images.get(6).getBitmap();
                if (images.size() > 2) {
                    rightEdge = images.get(4).getBitmap();
                    leftEdge = images.get(8).getBitmap();
                } else {
                    leftEdge = null;
                    rightEdge = null;
                }
            }

            // The border area inside the insets. Example: width 600 and 16px insets on each side
            // give innerWidth 568.
            float innerWidth = getMeasuredWidth() - left - right;
            float innerHeight = getMeasuredHeight() - bottom - bottom;
            float top = bottom;
            Matrix matrix = new Matrix();
            float edgeScale;
            // Four-image borders stretch one pair of edges to span the inner length and scale the
            // crossing pair by the same factor, with filtering. Example: innerWidth 568 and a
            // 284px top edge give scale 2.
            if (images.size() == 4) {
                if (paperDirection == 0) {
                    edgeScale = innerWidth / topEdge.getWidth();
                    matrix.setScale(edgeScale, edgeScale);
                    topEdge = Bitmap.createBitmap(topEdge, 0, 0, topEdge.getWidth(), topEdge.getHeight(), matrix, false);
                    bottomEdge = Bitmap.createBitmap(bottomEdge, 0, 0, bottomEdge.getWidth(), bottomEdge.getHeight(), matrix, false);
                    rightEdge = Bitmap.createBitmap(rightEdge, 0, 0, rightEdge.getWidth(), rightEdge.getHeight(), matrix, true);
                    leftEdge = Bitmap.createBitmap(leftEdge, 0, 0, leftEdge.getWidth(), leftEdge.getHeight(), matrix, true);
                } else {
                    edgeScale = innerHeight / leftEdge.getHeight();
                    matrix.setScale(edgeScale, edgeScale);
                    leftEdge = Bitmap.createBitmap(leftEdge, 0, 0, leftEdge.getWidth(), leftEdge.getHeight(), matrix, false);
                    rightEdge = Bitmap.createBitmap(rightEdge, 0, 0, rightEdge.getWidth(), rightEdge.getHeight(), matrix, false);
                    topEdge = Bitmap.createBitmap(topEdge, 0, 0, topEdge.getWidth(), topEdge.getHeight(), matrix, true);
                    bottomEdge = Bitmap.createBitmap(bottomEdge, 0, 0, bottomEdge.getWidth(), bottomEdge.getHeight(), matrix, true);
                }
            } else {
                edgeScale = 1.0F;
            }

            // sideCount is how many tiles fit along the second pair of edges: the inner length
            // minus the corners (8 images) or minus the crossing edges (4 images), divided by the
            // tile size. Example: 568 - 40 - 40 = 488 over a 30px tile gives 16.27, truncated to
            // 16 below.
            float sideCount;
            if (images.size() == 2) {
                sideCount = paperDirection == 0 ? innerHeight / leftEdge.getHeight() : innerWidth / topEdge.getWidth();
            } else {
                float available;
                int tileSize;
                if (images.size() == 8) {
                    if (paperDirection != 0) {
                        available = innerWidth - topLeft.getWidth() - topRight.getWidth();
                        tileSize = topEdge.getWidth();
                    } else {
                        available = innerHeight - topRight.getHeight() - bottomRight.getHeight();
                        tileSize = rightEdge.getHeight();
                    }
                } else if (paperDirection != 0) {
                    available = innerWidth - leftEdge.getWidth() - rightEdge.getWidth();
                    tileSize = topEdge.getWidth();
                } else {
                    available = innerHeight - topEdge.getHeight() - bottomEdge.getHeight();
                    tileSize = rightEdge.getHeight();
                }
                sideCount = available / tileSize;
            }
            int sideTileCount = (int) sideCount;

            float cornerRemainder;
            int edgeTileCount;
            // For 8 images, edgeTileCount repeats the fit along the first pair of edges. The
            // remainder the tiles and corners leave is split evenly into the opposite insets.
            // Example: 400 - 40 - 40 = 320, 320 / 30 = 10 tiles, 40 + 300 + 40 = 380 used,
            // remainder 20, so each inset becomes 10 + base.
            if (images.size() == 8) {
                if (paperDirection == 0) {
                    edgeTileCount = (int) ((innerWidth - topLeft.getWidth() - topRight.getWidth()) / topEdge.getWidth());
                    cornerRemainder = innerWidth % (topLeft.getWidth() + topEdge.getWidth() * edgeTileCount + topRight.getWidth());
                } else {
                    edgeTileCount = (int) ((innerHeight - topLeft.getHeight() - bottomLeft.getHeight()) / leftEdge.getHeight());
                    cornerRemainder = innerHeight % (topLeft.getHeight() + leftEdge.getHeight() * edgeTileCount + bottomLeft.getHeight());
                }
            } else {
                // Other sets draw a single piece per edge, so they have no remainder to spread.
                edgeTileCount = 1;
                cornerRemainder = 0.0F;
            }
            if (cornerRemainder > 0.0F) {
                float inset = cornerRemainder / 2.0F + baseVerticalInset;
                if (paperDirection == 0) {
                    left = inset;
                    right = left;
                } else {
                    top = inset;
                    bottom = top;
                }
            }
            Log.e(TAG, "topAndBottomCenterCount - " + sideTileCount + "\tleftAndRightCenterCount - " + edgeTileCount);

            // Residual is the same leftover along the second pair of edges, and half of it is
            // added to the base horizontal inset to center those tiles.
            float residual;
            if (images.size() == 8) {
                if (paperDirection != 0) {
                    Log.i(TAG, "bmp1 >>> " + topLeft.getWidth() + "\tbmp2 >>> " + topEdge.getWidth() + "\tbmp3 >>> "
                            + topRight.getWidth() + "\twidth >>> " + innerWidth + "\ttopAndBottomCenterCount >>> " + sideTileCount);
                    residual = innerWidth % (topLeft.getWidth() + topEdge.getWidth() * sideTileCount + topRight.getWidth());
                } else {
                    residual = innerHeight % (topRight.getHeight() + rightEdge.getHeight() * sideTileCount + bottomRight.getHeight());
                }
            } else if (images.size() == 2) {
                if (paperDirection == 0) {
                    // With zero tiles the divisor is 0, the float remainder is NaN, and the
                    // residual > 0 test below is false, so no centering shift is applied.
                    residual = innerHeight % (leftEdge.getHeight() * sideTileCount);
                } else {
                    residual = innerWidth % (topEdge.getWidth() * sideTileCount);
                }
            } else if (paperDirection != 0) {
                residual = innerWidth % (leftEdge.getWidth() + topEdge.getWidth() * sideTileCount + rightEdge.getWidth());
            } else {
                residual = innerHeight % (topEdge.getHeight() + rightEdge.getHeight() * sideTileCount + bottomEdge.getHeight());
            }

            Log.i(TAG, "residual width - " + residual);

            if (residual > 0.0F) {
                float half = residual / 2.0F;
                if (paperDirection == 0) {
                    top = baseHorizontalInset + half;
                    bottom = top;
                } else {
                    left = baseHorizontalInset + half;
                    right = left;
                }
            }

            // Corners are drawn only for eight-image borders, the two on the right and the two at
            // the bottom measured back from the far edges.
            if (images.size() == 8) {
                canvas.drawBitmap(topLeft, left, top, paint);
                canvas.drawBitmap(topRight, getMeasuredWidth() - (topRight.getWidth() + right + 4.0F), top, paint);
                canvas.drawBitmap(bottomRight, getMeasuredWidth() - (bottomRight.getWidth() + right + 4.0F), getMeasuredHeight() - top - 4.0F - bottomRight.getHeight(), paint);
                canvas.drawBitmap(bottomLeft, left, getMeasuredHeight() - bottom - 1.0F - bottomLeft.getHeight(), paint);
            }

            // Sets other than eight images always land here with edgeTileCount 1, drawing one
            // (possibly scaled) piece on each of the first pair of edges.
            if (edgeTileCount <= 1) {
                if (paperDirection == 0) {
                    if (topEdge != null) {
                        canvas.drawBitmap(topEdge, left, top, paint);
                    }
                    if (bottomEdge != null) {
                        canvas.drawBitmap(bottomEdge, left, getMeasuredHeight() - bottom - 2.0F - bottomEdge.getHeight(), paint);
                    }
                } else {
                    if (leftEdge != null) {
                        canvas.drawBitmap(leftEdge, left, top, paint);
                    }
                    if (rightEdge != null) {
                        canvas.drawBitmap(rightEdge, getMeasuredWidth() - right - 2.0F - rightEdge.getWidth(), top, paint);
                    }
                }
            } else {
                // Tiles start just after the top-left corner and advance one tile size each step.
                // Example: left 20, corner 40, tile 30 gives x = 60, 90, 120 and so on.
                int step;
                float start;
                if (paperDirection == 0) {
                    step = topEdge.getWidth();
                    start = topLeft.getWidth() + left;
                } else {
                    step = leftEdge.getHeight();
                    start = topLeft.getHeight() + top;
                }
                for (int i = 0; i < edgeTileCount; i++) {
                    int offset = (int) (i * step + start);
                    if (paperDirection == 0) {
                        float position = offset;
                        canvas.drawBitmap(topEdge, position, top, paint);
                        canvas.drawBitmap(bottomEdge, position, getMeasuredHeight() - bottom - bottomEdge.getHeight(), paint);
                    } else {
                        float position = offset;
                        canvas.drawBitmap(leftEdge, left, position, paint);
                        canvas.drawBitmap(rightEdge, getMeasuredWidth() - left - rightEdge.getWidth(), position, paint);
                    }
                }
            }

            // The insets move past the first pair of edges so that the second pair of tiles starts
            // inside them. Four-image borders skip this when their scale works out to exactly 1.
            if (images.size() == 4 && edgeScale != 1.0F) {
                if (paperDirection == 0) {
                    top += topEdge.getHeight();
                    bottom += bottomEdge.getHeight();
                } else {
                    left += leftEdge.getWidth();
                    right += rightEdge.getWidth();
                }
            } else if (images.size() == 8) {
                if (paperDirection == 0) {
                    top += topEdge.getHeight();
                    bottom += bottomEdge.getHeight();
                    Log.i(TAG, "width - " + rightEdge.getWidth() + "\theight - " + rightEdge.getHeight());
                } else {
                    left += leftEdge.getWidth();
                    right += rightEdge.getWidth();
                    Log.i(TAG, "width - " + topEdge.getWidth() + "\theight - " + topEdge.getHeight());
                }
            }

            // Draws the sideCount tiles of the second pair of edges, truncating each offset to a
            // whole pixel.
            for (int i = 0; i < sideTileCount; i++) {
                if (paperDirection == 0) {
                    float offsetTop = (int) (rightEdge.getHeight() * i + top);
                    canvas.drawBitmap(leftEdge, left, offsetTop, paint);
                    canvas.drawBitmap(rightEdge, getMeasuredWidth() - right - rightEdge.getWidth(), offsetTop, paint);
                } else {
                    float offsetLeft = (int) (topEdge.getWidth() * i + left);
                    canvas.drawBitmap(topEdge, offsetLeft, top, paint);
                    canvas.drawBitmap(bottomEdge, offsetLeft, getMeasuredHeight() - top - bottomEdge.getHeight(), paint);
                }
            }

            // New elements will be placed just inside the drawn border. Because this happens
            // during drawing, the insertion point changes only after the next draw.
            nextX = (leftEdge != null ? leftEdge.getWidth() : 0) + baseHorizontalInset;
            nextY = top;

            float measuredWidth = getMeasuredWidth();
            float rightEdgeWidth = rightEdge != null ? rightEdge.getWidth() : 0;

            // The parent's end padding and its minimum size along the border's edge direction
            // follow the total thickness of the border images plus both base insets. A total of 0
            // falls back to 160dp.
            if (getParent() != null) {
                if (paperDirection == 0) {
                    ((MImageView) getParent()).setPaddingEnd(bottomEdge != null ? bottomEdge.getHeight() - (int) DensityUtil.convertLength(getContext(), bottomEdge.getHeight()) : 0);
                    int borderThickness;
                    if (images.size() == 4) {
                        borderThickness = topEdge.getHeight() + bottomEdge.getHeight() + leftEdge.getHeight();
                    } else if (images.size() == 2) {
                        borderThickness = topEdge != null ? topEdge.getHeight() + bottomEdge.getHeight() : rightEdge.getHeight() + leftEdge.getHeight();
                    } else if (images.size() != 8) {
                        borderThickness = 0;
                    } else {
                        borderThickness = topLeft.getHeight() + topEdge.getHeight() + topRight.getHeight() + rightEdge.getHeight()
                                + bottomRight.getHeight() + bottomEdge.getHeight() + bottomLeft.getHeight() + leftEdge.getHeight();
                    }
                    int minHeight = (int) (borderThickness + baseVerticalInset * 2.0F);
                    ((MImageView) getParent()).setMinimumHeight(minHeight == 0 ? (int) DensityUtil.dpToPx(getContext(), 160) : minHeight);
                } else {
                    ((MImageView) getParent()).setPaddingEnd(rightEdge != null ? rightEdge.getWidth() : 0);
                    int borderThickness;
                    if (images.size() == 4) {
                        borderThickness = bottomEdge.getWidth() + rightEdge.getWidth() + leftEdge.getWidth();
                    } else if (images.size() == 2) {
                        borderThickness = rightEdge != null ? rightEdge.getWidth() + leftEdge.getWidth() : topEdge.getWidth() + bottomEdge.getWidth();
                    } else if (images.size() != 8) {
                        borderThickness = 0;
                    } else {
                        borderThickness = topLeft.getWidth() + topEdge.getWidth() + topRight.getWidth() + rightEdge.getWidth()
                                + bottomRight.getWidth() + bottomEdge.getWidth() + bottomLeft.getWidth() + leftEdge.getWidth();
                    }
                    int minWidth = (int) (borderThickness + baseHorizontalInset * 2.0F);
                    ((MImageView) getParent()).setMinimumWidth(minWidth == 0 ? (int) DensityUtil.dpToPx(getContext(), 160) : minWidth);
                }
            }
        } else {
            // With no border, the parent's end padding is reset to 0 and its minimum width and
            // height to 160dp.
            if (getParent() != null) {
                ((MImageView) getParent()).setPaddingEnd(0);
                ((MImageView) getParent()).setMinimumWidth((int) DensityUtil.dpToPx(getContext(), 160));
                ((MImageView) getParent()).setMinimumHeight((int) DensityUtil.dpToPx(getContext(), 160));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getParent() != null) {
            refreshLayout();
        }
    }

    /**
     * In select mode, ACTION_DOWN records the raw position and is then dispatched normally.
     * ACTION_MOVE is consumed here: each selected child receives the last position as its previous
     * point and then the event, so all of them move by the same delta. Raw coordinates keep that
     * delta independent of the moving views. Other actions dispatch normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (selectMode) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = ev.getRawX();
                    lastTouchY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < getChildCount(); i++) {
                        View childView = getChildAt(i);
                        if (!childView.isSelected()) {
                            continue;
                        }
                        if (childView instanceof DragDropView) {
                            ((DragDropView) childView).setPreX(lastTouchX);
                            ((DragDropView) childView).setPreY(lastTouchY);
                        } else if (childView instanceof DragTextView) {
                            ((DragTextView) childView).setPreX(lastTouchX);
                            ((DragTextView) childView).setPreY(lastTouchY);
                        }
                        childView.onTouchEvent(ev);
                    }
                    lastTouchX = ev.getRawX();
                    lastTouchY = ev.getRawY();
                    return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Empties the selection map in either mode, and passes this layout to setChildSelected so that
     * every child loses its selected flag.
     */
    public void clearSelection() {
        if (selectMode) {
            selectedViews.clear();
        }
        selectedViews.clear();
        setChildSelected(this);
    }

    /**
     * A border with the same parent path as the current one is ignored, keeping its bitmaps. A
     * different one first recycles the old bitmaps and resets the insertion point, then is stored
     * and redrawn.
     */
    public void setBorder(Border border) {
        if (this.border != null) {
            if (this.border.getParent().equals(border.getParent())) {
                return;
            }
            resetBorder();
        }
        this.border = border;
        postInvalidate();
    }

    /**
     * Only text elements take the continuity flag; other children are not changed.
     */
    public void setContinuity(boolean continuity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DragTextView) {
                ((DragTextView) child).setContinuity(continuity);
            }
        }
    }

    /**
     * Adds the label's units as new children on top of any existing ones. Nothing is removed, and
     * the label is not stored in the field that buildLabel reuses.
     */
    public void setLabel(Label label) {
        List<Unit> units = label.getUnits();
        if (units != null && units.size() > 0) {
            buildFromUnits(units);
        }
    }

    /**
     * Transposes every child: x and y are swapped, shapes swap measured width and height, and
     * texts take their old measured height as their width. This happens on every call, whatever
     * the previous value, so two calls with the same value restore the earlier layout. Measured
     * sizes are used, so children must have been laid out first.
     */
    public void setPaperDirection(int paperDirection) {
        this.paperDirection = paperDirection;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            float x = childView.getX();
            childView.setX(childView.getY());
            childView.setY(x);
            if (childView instanceof RectangleDragDropView ||
                    childView instanceof CircularDragDropView) {
                ViewGroup.LayoutParams lp = childView.getLayoutParams();
                lp.width = childView.getMeasuredHeight();
                lp.height = childView.getMeasuredWidth();
                childView.setLayoutParams(lp);
            } else if (childView instanceof DragTextView) {
                DragTextView textView = (DragTextView) childView;
                textView.setPaperDirection(paperDirection);
                textView.setWidth(childView.getMeasuredHeight());
            }
        }
    }

    /**
     * Leaving select mode deselects and forgets the whole selection; entering it keeps the current
     * selection.
     */
    public void setSelects(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode && selectedViews.size() > 0) {
            for (View view : selectedViews.values()) {
                view.setSelected(false);
            }
            selectedViews.clear();
        }
    }

    /**
     * Mirror of alignSelectedEnd: with paperDirection 0, children move to the top and are centered
     * horizontally; otherwise they move to x = 0 and are centered vertically.
     */
    public void alignSelectedStart() throws AppException {
        if (selectedViews.size() < 1) {
            throw new AppException();
        }
        float centerWidth = (paperDirection == 0 ? getMeasuredWidth() : getMeasuredHeight()) / 2;

        for (View child : selectedViews.values()) {
            if (findChildIndex(child) != -1) {
                if (paperDirection == 0) {
                    child.setX(centerWidth - child.getMeasuredWidth() / 2);
                    child.setY(0);
                } else {
                    child.setX(0);
                    child.setY(centerWidth - child.getMeasuredHeight() / 2);
                }
            }
        }
    }

    /**
     * Removes every child whose selected flag is set, which the focus listener keeps in step with
     * the map. Children are collected first because removing while indexing would shift later ones
     * past the loop. Throws AppException when nothing is selected.
     */
    public void deleteSelected() throws AppException {
        if (selectedViews.size() <= 0) {
            throw new AppException();
        }
        List<View> removeViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                removeViews.add(child);
            }
        }
        for (View removeView : removeViews) {
            removeView(removeView);
        }
        selectedViews.clear();
    }

    /**
     * Adds a 300 by 200 px outlined rectangle with line width 5 at the next free point.
     */
    public void addDefaultRectangle() {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addRectangleView(getContext(), 300, 200, 0, 5, 0, false, false, 0, point.x, point.y);
    }

    /**
     * Adds a 60px text with width 0, so with paperDirection 0 it becomes a narrow column. It is
     * centered after layout and its editor opens immediately.
     */
    public void addDefaultText(String text) {
        Point point = findFreePoint((int) nextX, (int) nextY);
        createTextView(getContext(), text, "", 0, 60, 0, point.x, point.y, false, false, false, false, true, true, 0);
    }

    public void addDefaultLine() {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addLineView(getContext(), (int) DensityUtil.dpToPx(getContext(), 200), (int) DensityUtil.dpToPx(getContext(), 10), 5, false, 1, 0, point.x, point.y);
    }

    /**
     * Adds a 150dp square QR code at the lowest error correction level and opens its editor.
     */
    public void addDefaultQrCode(String qrCodeData) {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addQrCodeView(getContext(), qrCodeData, ErrorCorrectionLevel.L.getBits(), DensityUtil.dpToPx(getContext(), 150), DensityUtil.dpToPx(getContext(), 150), 1, 1, 0, point.x, point.y, true);
    }

    /**
     * Adds a file picture 100dp high, shown binarized at threshold 127 without reversal, and
     * centered once filtered.
     */
    public void addDefaultImage(String name, String path) {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addPictureFromPath(getContext(), name, path, point.x, point.y, 0, DensityUtil.dpToPx(getContext(), 100), 0, 1, 1, 127, 2, true, false);
    }

    /**
     * Adds a fixed time text of size 36 with format indexes 1 and 1. With paperDirection 0 it
     * spans the measured width; otherwise width 0 leaves it to measure itself.
     */
    public void addCurrentTime() {
        Point point = findFreePoint((int) nextX, (int) nextY);
        addTimeView(getContext(), FileUtils.getCurrentTime(getTime()), "", paperDirection == 0 ? getMeasuredWidth() : 0, 36,
                0, point.x, point.y, false, false, false, false, false, 1, 1);
    }

    /**
     * resetBorder runs after the zeroing and sets nextX and nextY back to 8dp, so the insertion
     * point ends at 8dp, not 0.
     */
    public void clearAll() {
        nextX = 0;
        nextY = 0;
        resetBorder();
        removeAllViews();
        requestLayout();
    }

    /**
     * Grows each selected child one step by type: texts by 2px of text size, lines by 1 of line
     * width, shapes by 2px per side (only while above their minimum size), and other drag-drop
     * views by 0.01 of scale (example: 1.00 becomes 1.01). Throws AppException when the selection
     * map is empty.
     */
    public void enlargeSelected() throws AppException {
        if (selectedViews.size() < 1) {
            throw new AppException();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!child.isSelected()) {
                continue;
            }
            if (child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                textView.setTextSize(DensityUtil.convertTextSize(getContext(), textView.getTextSize() + 2));
            } else if (child instanceof LineDragDropView) {
                LineDragDropView lineDragDropView = (LineDragDropView) child;
                lineDragDropView.setLineWidth(lineDragDropView.getLineWidth() + 1);
            } else if (child instanceof CircularDragDropView || child instanceof RectangleDragDropView) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int w = lp.width + 2;
                int h = lp.height + 2;

                if (w > child.getMinimumWidth()) {
                    lp.width = w;
                }
                if (h > child.getMinimumHeight()) {
                    lp.height = h;
                }
                child.setLayoutParams(lp);
            } else if (child instanceof DragDropView) {
                child.setScaleX(child.getScaleX() + 0.01f);
                child.setScaleY(child.getScaleY() + 0.01f);
            }
        }
    }

    /**
     * Centers each selected child that is still attached, using integer halves of the measured
     * sizes. Example: width 401 gives a center of 200.
     */
    public void centerSelected() throws AppException {
        if (selectedViews.size() < 1) {
            throw new AppException();
        }
        float centerWidth = getMeasuredWidth() / 2;
        float centerHeight = getMeasuredHeight() / 2;
        for (View child : selectedViews.values()) {
            if (findChildIndex(child) != -1) {
                child.setX(centerWidth - child.getMeasuredWidth() / 2);
                child.setY(centerHeight - child.getMeasuredHeight() / 2);
            }
        }
    }

    /**
     * Shrinks each selected child one step, the inverse of enlargeSelected. A shape keeps its size
     * when the new value would not stay above its minimum (example: minimum 40 and width 42 give
     * 40, which is not above 40, so 42 stays). Any child not matched earlier loses 0.01 of scale.
     */
    public void shrinkSelected() throws AppException {
        if (selectedViews.size() < 1) {
            throw new AppException();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!child.isSelected()) {
                continue;
            }
            if (child instanceof DragTextView) {
                DragTextView textView = (DragTextView) child;
                textView.setTextSize(DensityUtil.convertTextSize(getContext(), textView.getTextSize() - 2));
            } else if (child instanceof LineDragDropView) {
                LineDragDropView lineDragDropView = (LineDragDropView) child;
                lineDragDropView.setLineWidth(lineDragDropView.getLineWidth() - 1);
            } else if (child instanceof CircularDragDropView || child instanceof RectangleDragDropView) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int w = lp.width - 2;
                int h = lp.height - 2;

                if (w > child.getMinimumWidth()) {
                    lp.width = w;
                }
                if (h > child.getMinimumHeight()) {
                    lp.height = h;
                }
                child.setLayoutParams(lp);

            } else {
                child.setScaleX(child.getScaleX()-0.01f);
                child.setScaleY(child.getScaleY()-0.01f);
            }
        }
    }

    /**
     * Renders the whole layout, border and children, into a new ARGB_8888 bitmap at its laid-out
     * size. For any paperDirection other than 0 the result is rotated 90 degrees, so a 400 by 300
     * view yields a 300 by 400 bitmap.
     */
    public Bitmap getBitmap() {

        prepareDrawingCache();
        int width = getWidth();
        int height = getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        draw(canvas);
        if (paperDirection != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        Log.e(TAG, "width - " + width + "\theight - " + height + "\tbitmap width - " + bmp.getWidth() + "\tbitmap height - " + bmp.getHeight());
        return bmp;
    }

    /**
     * Turns off drawing caches on this layout and its children before getBitmap draws them into
     * its own canvas.
     */
    void prepareDrawingCache() {
        int n = getChildCount();
        setDrawingCacheEnabled(false);
        buildDrawingCache();
        for (int i = 0; i < n; i++) {
            View childView = getChildAt(i);
            childView.setDrawingCacheEnabled(false);
        }
    }

    public Border getBorder() {
        return border;
    }
}
