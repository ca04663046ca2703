/*
 * A text element for a label editor that the user can select, move, resize and delete by touch,
 * and whose shown text comes from one of three sources. The editable source text lives in
 * `content` and is what getText returns, while super.setText holds what is displayed: `content` as
 * is, `content` with serial brackets stripped, or the current cell of an `Excel` list. A touch
 * goes through onTouchEvent: down picks a hit area from the handle bounds set by the last
 * drawHandles and posts a 200 ms long-press task, move resizes or drags, and up handles double
 * click, click and delete. refresh() advances serials through updateSerialNumbers and then
 * refreshText rewrites the display; in Excel mode each refreshText shows one cell and moves the
 * cursor on.
 */
package cc.fenlabex.printbai.ui.home.text.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import app.util.common.DensityUtil;
import app.util.common.FileUtils;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.ui.home.excelinput.ViewCallback;

import java.io.File;
import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class DragTextView extends TextView implements Cloneable, ViewCallback {

	private String type;

	/**
	 * Right edge handle; the bounds set in drawHandles are reused by getTouchArea to start a width
	 * drag, so they stay empty (never hit) until the view is first drawn selected.
	 */
	private Drawable rightIcon;

	private Drawable deleteIcon;

	private Drawable bottomIcon;

	/**
	 * Asset path or file name of the typeface; setFont stores "" when the default font is used.
	 */
	private String font;

	/**
	 * Only stored and copied by clone; nothing in this class applies it.
	 */
	private int fontStyle;

	/**
	 * Width of the side handles, 30dp; half of it is the left and right padding, so handles sit
	 * inside the padding.
	 */
	private int handleSize;

	/**
	 * 滚动柄高度
	 */
	private int handleHeight;

	private int bottomHandleWidth;

	private int bottomHandleHeight;

	/**
	 * Raw screen coordinates of the previous touch point; each move resets it, so every move delta
	 * is incremental.
	 */
	private PointF downPoint = new PointF();
	private PointF movePoint = new PointF();
	
	private boolean underline;

	private boolean strike;

	private boolean bold;

	private boolean italic;


	public DragTextView(Context context, String type) {
		// Builds the view with no attributes and no default style, which still runs initView.
		this(context, null, 0);
		this.type = type;
	}

	public DragTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * Source text including any serial brackets; it can differ from what TextView displays.
	 */
	protected volatile CharSequence content;

	@Override
	public DragTextView clone() {
		// Copies the display state into a fresh view with the same context and type; the
		// double-click listener is shared, not copied.
		DragTextView textView = new DragTextView(getContext(), this.type);
		textView.setText(this.getText());
		// setText comes first because the new view's getText returns its content, which is still
		// null at that point.
		textView.setContent(this.getText());
		textView.setFontStyle(this.getFontStyle());
		textView.setGravity(this.getGravity());
		textView.setSelected(this.isSelected());
		textView.setStrike(this.strike);
		textView.setBoldItalic(this.bold, this.italic);
		textView.setUnderline(this.underline);
		// getTextSize is in pixels while the one-argument setTextSize takes sp, so the size goes
		// through DensityUtil.convertTextSize first.
		textView.setTextSize(DensityUtil.convertTextSize(getContext(), getTextSize()));
		// setFont keeps the bold and italic set above.
		textView.setFont(this.font);
		textView.setIncrement(this.increment);
		textView.setSerialNumber(this.serialNumber);
		textView.setRotate(this.rotate);
		textView.setOnDoubleClickListener(this.doubleClickListener);
		return textView;
	}

	private Paint fillPaint;

	private Paint borderPaint;

	/**
	 * Touch mode for the current gesture: 0 none, 1 body, 2 right handle, 3 bottom handle, 4
	 * delete icon.
	 */
	private int dragMode;

	private Handler handler = new Handler();

	/**
	 * Its timedOut flag is the only gate for dragging the view's position.
	 */
	private final LongPressTask longPressTask = new LongPressTask();

	/**
	 * Time of the latest ACTION_UP; paired with previousUpTime to detect a double tap within 300
	 * ms.
	 */
	private long lastUpTime;

	private long previousUpTime;


	private boolean serialNumber;

	private int paperDirection;

	/**
	 * Index of the cell refreshText shows next in Excel mode; it wraps back to 0 after the last
	 * cell.
	 */
	private int cursor;

	private Excel excel;

	private boolean excelMode;

	/**
	 * Decimal digit string added to each serial on refresh; "1" by default.
	 */
	private String increment = "1";

	/**
	 * Only stored and copied by clone; no drawing in this class rotates the view.
	 */
	private float rotate;

	private OnDoubleClickListener doubleClickListener;

	public int getCursor() {
		return this.cursor;
	}


	public Excel getExcel() {
		return this.excel;
	}

	public String getFont() {
		return this.font;
	}

	public float getFontSize() {
		// Converts the pixel text size back to sp for callers.
		return DensityUtil.pxToSp(this.getContext(), this.getTextSize());
	}

	public int getFontStyle() {
		return this.fontStyle;
	}

	public String getIncrement() {
		return this.increment;
	}

	public float getRotate() {
		return this.rotate;
	}

	/**
	 * 累加序列号
	 */
	private String incrementSerial(String input, boolean upper) {
		char[] incrementArray = this.increment.toCharArray();

		char[] result = input.toCharArray();

		// 从后向前遍历
		int carry = 0;// 保存进位

		// Adds the decimal digits of increment to the letters, right-aligned, with missing
		// increment digits counted as '0'. Increment digits left of the first letter and a final
		// carry are dropped, so the length never grows. With increment "1", "AZ" becomes "BA" and
		// "Z" becomes "A"; with "12", "A" becomes "C".
		for (int i = input.length() - 1; i >= 0; i--) {

			// The carry from the position to the right is added before this position's increment
			// digit.
			char digit = (char) (input.charAt(i) + carry);

			char num;
			// Pairs input positions with increment digits counted from the right end of each; for
			// input "AZ" and increment "1", i=1 reads index 0 ('1') and i=0 reads index -1, so '0'
			// is used.
			if ((incrementArray.length - (input.length() - 1 - i) - 1) >= 0
					&& (incrementArray.length - (input.length() - 1 - i) - 1) < incrementArray.length) {
				num = incrementArray[incrementArray.length - (input.length() - 1 - i) - 1];
			} else {
				num = '0';
			}

			digit += num - '0';

			if (upper) {
				// 大写
				if (digit > 'Z') {
					// 进位
					carry = (digit - 'Z') % 26;
					// The overflow past 'Z' is at most 10 (digit up to 9 plus carry), so 'Z'+1
					// gives excess 1, carry 0, letter 'A'; 'Y'+3 gives excess 2, letter 'B'; the
					// next position then gets carry 1.
					if (carry > 0) {
						carry -= 1;
					}
					digit = (char) ('A' + carry);

					carry = 1;
				} else {
					carry = 0;
				}
			} else {
				// 小写
				if (digit > 'z') {
					// 进位
					carry = (digit - 'z') % 26;
					if (carry > 0) {
						carry -= 1;
					}
					digit = (char) ('a' + carry);

					carry = 1;
				} else {
					carry = 0;
				}
			}
			result[i] = digit;

		}

		// The result always has the same length as the input.
		return String.valueOf(result);

	}

	@Override
	public CharSequence getText() {
		// Returns the source content, not the displayed text, and is null until content is set.
		return this.content;
	}

	public String getType() {
		return this.type;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.isSelected()) {
			drawBorder(canvas);
			drawHandles(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec | MeasureSpec.EXACTLY, heightMeasureSpec | MeasureSpec.EXACTLY);
	}


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 调用回调
			if (getOnFocusChangeListener() != null) {
				// The focus listener is told the view gained focus on every touch down, whatever
				// the actual focus state.
				getOnFocusChangeListener().onFocusChange(this, true);
			}
			this.downPoint.set(event.getRawX(), event.getRawY());
			// Keeps the parent from intercepting the following moves; released again on the
			// long-press up path.
			getParent().requestDisallowInterceptTouchEvent(true);
			postLongPress();
			// Hit testing uses view-local coordinates, while deltas use raw screen coordinates
			// because the view moves under the finger during a drag.
			this.dragMode = getTouchArea(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// 是否选中，没有选中，不监听move事件
			if (!isSelected()) {
				// Unselected views ignore moves and leave downPoint untouched.
				return false;
			}

			float curX = event.getRawX();
			float curY = event.getRawY();

			this.movePoint.set(curX, curY);

			if (this.dragMode == 2) {
				// 拖拽行宽
				float dx = this.movePoint.x - this.downPoint.x;
				int width = (int) (getMeasuredWidth() + dx);
				// Width never drops below text size plus one handle width, e.g. 40px text with a
				// 90px handle gives at least 130px.
				if (width < getTextSize() + this.handleSize) {
					// 最小值为字体大小+行柄大小
					width = (int) (this.handleSize + getTextSize());
				}

				setPadding(this.handleSize / 2, this.handleHeight / 2, this.handleSize / 2,
						this.bottomHandleHeight / 2);

				setWidth(width);

			} else if (this.dragMode == 3) {
				// 拖拽字体大小
				float dy = this.movePoint.y - this.downPoint.y;
				// The new height only decides whether to resize; the new size is the current pixel
				// size plus dy, converted to sp and clamped to 10..100.
				int newHeight = (int) (getMeasuredHeight() + dy);

				if (newHeight > getTextSize() + this.bottomHandleHeight / 2) {
					// 调整字体大小
					int size = DensityUtil.pxToSp(this.getContext(), getPaint().getTextSize() + dy);

					if (size < 10) {
						size = 10;
					}
					if (size > 100) {
						size = 100;
					}

					setTextSize(size);

					setPadding(this.handleSize / 2, this.handleHeight / 2, this.handleSize / 2,
							this.bottomHandleHeight / 2);
				}

			} else if (this.longPressTask.timedOut && (this.dragMode == 1)) {
				// 拖动位置
				int dx = (int) (this.movePoint.x - this.downPoint.x);
				int dy = (int) (this.movePoint.y - this.downPoint.y);

				int left = getLeft() + dx;
				int top = getTop() + dy;

				int right = getRight() + dx;
				int bottom = getBottom() + dy;

				// Moves the view at once; the AbsoluteLayout params are updated too so the
				// requestLayout below keeps the new position.
				this.layout(left, top, right, bottom);

				// 根据layout修改xml参数
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
				params.x = left;
				params.y = top;
			}
			this.downPoint.set(this.movePoint);
			requestLayout();
			break;
		case MotionEvent.ACTION_UP:

			this.lastUpTime = System.currentTimeMillis();
			long interval = this.lastUpTime - this.previousUpTime;

			// Two ups less than 300 ms apart count as a double tap; resetting previousUpTime to 0
			// keeps a third quick tap from counting again.
			if (interval < 300) {
				// 双击事件
				if(this.doubleClickListener!=null){
					this.doubleClickListener.onDoubleClick(this);
					this.previousUpTime = 0;
				}
			} else {
				this.previousUpTime = this.lastUpTime;
			}

			// After a long press the up only ends the drag: no click and no delete.
			if (this.longPressTask.timedOut) {
				cancelLongPressTask();
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
			// A short tap drops its pending task, so it cannot time out during the next touch.
			cancelLongPressTask();
			performClick();
			// Delete needs the down on the delete icon and a release before the 200 ms long press
			// fires.
			if (this.dragMode == 4) {
				// 删除
				((ViewGroup) getParent()).removeView(this);
			}
			this.dragMode = 0;
			break;
		}
		return true;
	}

	private float measureWidth(Paint paint, String text) {
		// Sums per-character advances; an empty string measures 0.
		float width = 0.0F;
		float[] widths = new float[text.length()];
		paint.getTextWidths(text, widths);
		for (float temp : widths) {
			width += temp;
		}
		return width;
	}


	public void setRotate(float rotate) {
		this.rotate = rotate;

	}

	public void setHorizontalAlign(int mode) {
		// Maps 0, 1 and 2 to left, center and right; any other value is used as raw gravity bits,
		// and vertical centering is always added.
		int m = mode;
		switch (mode) {
		case 0:
			m = Gravity.LEFT;
			break;
		case 1:
			m = Gravity.CENTER_HORIZONTAL;
			break;
		case 2:
			m = Gravity.RIGHT;
			break;
		}
		this.setGravity(Gravity.CENTER_VERTICAL | m);
	}

	public void setFont(String font) {
		this.font = font;

		Typeface tf;
		// Null, empty or the default font name all load the bundled default and store "".
		if (this.font == null || this.font.isEmpty()
				|| this.font.contains("思源黑体")) {// 默认无字符串
			this.font = "";
			tf = Typeface.createFromAsset(getContext().getAssets(), "font/思源黑体.otf");
		} else {
			try {
				// An asset load that throws falls back to a file of that name in the app's font
				// folder, then to the default font; `font` keeps the requested name either way.
				tf = Typeface.createFromAsset(getContext().getAssets(), this.font);
			} catch (Exception e) {
				// 从文件系统获取字体文件
				File fontFile = new File(
						AppPaths.getFilesDirPath(this.getContext()) + AppPaths.fontDir + File.separator + font);
				if (fontFile.exists()) {
					tf = Typeface.createFromFile(fontFile);
				} else {
					tf = Typeface.createFromAsset(getContext().getAssets(), "font/思源黑体.otf");
				}
			}
		}

		setTypeface(tf);

		// 取消字体矫正
		this.setIncludeFontPadding(false);
		// setTypeface replaced the styled typeface, so bold and italic are applied again on the
		// new one.
		this.setBoldItalic(isBold(), isItalic());
		this.postInvalidate();
		if (getText() != null && getText().length() > 0) {
			this.refreshText();
		}
	}

	public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	public void setPaperDirection(int paperDirection) {
		this.paperDirection = paperDirection;
	}

	public void setPreX(float preX) {
		// Seeds the x of the point the next move delta is measured from.
		this.downPoint.set(preX, this.downPoint.y);
	}

	public void setPreY(float preY) {
		this.downPoint.set(this.downPoint.x, preY);
	}

	/*
	 * 重写setBackground
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}

	public void setContent(CharSequence text) {
		this.content = text;
	}

	public void setContinuity(boolean isContinuity) {
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public void setExcel(Excel excel) {
		// A null list is ignored and keeps the current one.
		if (excel == null) {
			return;
		}

		// Restarting at 0 means the refresh below shows the first cell (in Excel mode) and leaves
		// the cursor at 1.
		this.cursor = 0;
		this.excel = excel;
		this.refreshText();
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public void setIncrement(String increment) {
		this.increment = increment;
	}

	public void setIsExcel(boolean excel) {
		// Shows the cell at the current cursor, or the content, before the mode flag changes;
		// serial mode is switched off without a refresh.
		setText(excel && (this.excel != null) ? this.excel.getCells().get(this.cursor) : this.content);
		this.excelMode = excel;
		this.serialNumber = false;
	}

	@Override
	public void setLetterSpacing(float letterSpacing) {
		super.setLetterSpacing(letterSpacing);
		this.refreshText();
	}

	public void setSerialNumber(boolean serialNumber) {
		this.serialNumber = serialNumber;

		// Turning serial mode on makes refreshText append "[0]" when the content has no bracket.
		refreshText();
	}

	public void setStatus(int status) {
		// Sets the touch mode directly, outside a gesture.
		this.dragMode = status;
	}


	@Override
	public void setTextSize(float size) {
		// Clamps to 10..100 sp; only this one-argument overload clamps.
		if (size > 100F) {
			size = 100;
		}
		if (size < 10F) {
			size = 10;
		}
		super.setTextSize(size);
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 响应长按事件：允许拖动位置
	 *
	 */
	private static class LongPressTask implements Runnable {

		boolean timedOut = false;

		boolean pending = false;

		@Override
		public void run() {
			this.timedOut = true;
		}
	}

	public interface OnDoubleClickListener {
		/**
		 * 双击回调
		 *
		 * @param view
		 *            回调View
		 */
		void onDoubleClick(DragTextView view);
	}

	/**
	 * 获取指点触摸点，在TextView上的相对位置
	 */
	public int getTouchArea(float x, float y) {
		// 1：表示矩形体区域，2：表示右侧滚动区域，3：表示底部滚动区域，4：表示删除区域

		int tx = (int) x;
		int ty = (int) y;

		Rect bounds;
		// 右边滚动柄
		bounds = this.rightIcon.getBounds();
		if (bounds.contains(tx, ty)) {
			return 2;
		}
		// 底部滚动柄
		bounds = this.bottomIcon.getBounds();
		if (bounds.contains(tx, ty)) {
			return 3;
		}
		// 删除按钮
		bounds = this.deleteIcon.getBounds();
		if (bounds.contains(tx, ty)) {
			return 4;
		}

		return 1;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isExcel() {
		return excelMode;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isSerialNumber() {
		return serialNumber;
	}

	public boolean isStrike() {
		return strike;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void refresh() {
		updateSerialNumbers();
	}

	public void setBoldItalic(boolean bold, boolean italic) {
		this.bold = bold;
		this.italic = italic;
		// Typeface.create keeps the current family and swaps only the style; both false gives the
		// normal style.
		int style = 0;
		if (bold && italic) {
			style = Typeface.BOLD_ITALIC;
		} else if (bold && !italic) {
			style = Typeface.BOLD;
		} else if (!bold && italic) {
			style = Typeface.ITALIC;
		}
		setTypeface(Typeface.create(getTypeface(), style));
	}

	public void setContentAndRefresh(String content) {
		this.content = content;
		this.refreshText();
	}

	public void setStrike(boolean strike) {
		this.strike = strike;
		applyPaintFlags(this.underline, this.strike);

	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
		applyPaintFlags(this.underline, this.strike);
	}


	/**
	 * 绘制边框
	 */
	private void drawBorder(Canvas canvas) {

		// Borders are skipped for empty content.
		TextPaint textPaint = this.getPaint();

		if ((getText() == null) || (getText().length() <= 0)) {
			return;
		}

		// The layout width is the view width minus half a handle, so the border runs from the left
		// padding to the middle of the right handle: width 300 with a 90px handle gives x 45 to
		// 255.
		StaticLayout layout = new StaticLayout(getText(), textPaint, (this.getWidth() - this.handleSize / 2),
				Layout.Alignment.ALIGN_NORMAL, 1F, 0F, true);

		Rect rect = new Rect(this.handleSize / 2, this.handleHeight / 2, layout.getWidth(),
				this.getHeight() - this.getPaddingBottom());

		canvas.drawRect(rect, this.borderPaint);

	}

	private void initView() {

		Log.i("DragTextView", "text size - " + getPaint().getTextSize());

		if (this.rightIcon == null) {
			this.rightIcon = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_right);
		}
		if (this.bottomIcon == null) {
			this.bottomIcon = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_bottom);
		}
		if (this.deleteIcon == null) {
			this.deleteIcon = getContext().getResources().getDrawable(R.mipmap.ic_drag_drop_delete);
		}

		// All handle sizes are 30dp and the padding is half of each, so handles fill the padding
		// band around the text.
		this.handleSize = (int) DensityUtil.dpToPx(getContext(), 30);
		this.handleHeight = (int) DensityUtil.dpToPx(getContext(), 30);
		this.bottomHandleWidth = (int) DensityUtil.dpToPx(getContext(), 30);
		this.bottomHandleHeight = (int) DensityUtil.dpToPx(getContext(), 30);
		setPadding(this.handleSize / 2, this.handleHeight / 2, this.handleSize / 2, this.bottomHandleHeight / 2);
		setMaxHeight(Integer.MAX_VALUE);
		setMaxWidth(Integer.MAX_VALUE);
		setMinWidth(this.handleSize);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinHeight(this.handleHeight);

		this.fillPaint = new Paint();
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setAntiAlias(true);

		this.borderPaint = new Paint();
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
		this.borderPaint.setStrokeWidth(2.0F);

	}

	/**
	 * 取消长按事件
	 */
	private void cancelLongPressTask() {
		// Only a still-posted task is removed; timedOut is cleared in every case.
		if (this.longPressTask.pending) {
			this.handler.removeCallbacks(this.longPressTask);
			this.longPressTask.pending = false;
		}
		this.longPressTask.timedOut = false;
	}

	/**
	 * 延时200毫秒后标记为长按
	 */
	private void postLongPress() {
		// A second down while the task is pending does not restart the 200 ms delay.
		if (!this.longPressTask.pending) {
			this.longPressTask.timedOut = false;
			this.handler.postDelayed(this.longPressTask, 200L);
			this.longPressTask.pending = true;
		}
	}

	/**
	 * 获取流水号：标记为“[]”
	 */
	private HashMap<Integer, String> getSerialNumber() {
		// Scans the source content; keys are the index of '[' and values keep only ASCII letters
		// and digits, so "No.[A-01]" gives {3:"A01"}; an unclosed '[' gives no entry.
		String str = this.getText().toString();

		HashMap<Integer, String> result = new HashMap<>();

		StringBuilder serial = new StringBuilder();

		boolean inBrackets = false;

		int openIndex = 0;

		for (int k = 0; k < str.length(); k++) {
			if (str.charAt(k) == '[') {
				inBrackets = true;
				openIndex = k;
			} else if (str.charAt(k) == ']') {
				if (inBrackets) {
					result.put(openIndex, serial.toString());

					serial.delete(0, serial.length());

					inBrackets = false;
				}
			}
			if (inBrackets) {
				if (((str.charAt(k) >= '0') && (str.charAt(k) <= '9')) || (str.charAt(k) >= 'A' && str.charAt(k) <= 'Z')
						|| (str.charAt(k) >= 'a' && str.charAt(k) <= 'z')) {

					serial.append(str.charAt(k));
				}
			}
		}

		return result;
	}

	private String addDigitStrings(String num1) {
		// num1作为被加数，increment作为加数
		char[] increment = this.increment.toCharArray();
		char[] addend = num1.toCharArray();

		int maxLen = Math.max(increment.length, addend.length);// 补零后长度

		StringBuffer sb = new StringBuffer();// 用来保存结果

		// 从后往前相加，先对应相加，后进位相加
		int carry = 0;// 保存进位
		char a;
		char b;
		for (int i = maxLen - 1; i >= 0; i--) {
			int digit;
			if (maxLen > num1.length()) {
				// 在不足长度的数字前补 '0'
				digit = addend.length - (increment.length - 1 - i) - 1;
				b = digit >= 0 ? num1.charAt(digit) : '0';
			} else {
				b = num1.charAt(i);
			}

			if (maxLen > increment.length) {
				// 在不足长度的数字前补 '0'
				digit = increment.length - (num1.length() - 1 - i) - 1;
				a = digit >= 0 && digit < increment.length ? increment[digit] : '0';
			} else {
				a = increment[i];
			}
			// 1、字符变数字
			int sum = a - '0' + (b - '0') + carry;

			// 2、判断是否有进位
			if (sum > 9) {
				carry = 1;
				sum = sum % 10;
			} else {
				carry = 0;
			}
			// 3、数字变成字符，插入到当前位置
			sb.insert(0, (char) (sum + '0'));

		}

		// 判断是否最后还有进位，有需要向前补充1
		if (carry > 0) {
			sb.insert(0, '1');
		}

		return sb.toString();
	}

	/**
	 * 绘制控制柄
	 */

	private void drawHandles(Canvas canvas) {

		// 右侧控制柄
		this.rightIcon.setBounds(getMeasuredWidth() - this.handleSize,
				(getMeasuredHeight() - this.handleHeight) / 2, getMeasuredWidth(),
				(getMeasuredHeight() - this.handleHeight) / 2 + this.handleHeight);
		this.rightIcon.draw(canvas);

		// 底部控制柄
		this.bottomIcon.setBounds((getMeasuredWidth() - this.bottomHandleWidth) / 2,
				getMeasuredHeight() - this.bottomHandleHeight,
				(getMeasuredWidth() - this.bottomHandleWidth) / 2 + this.bottomHandleWidth, getMeasuredHeight());
		this.bottomIcon.draw(canvas);

		// 删除控制柄
		this.deleteIcon.setBounds(0, 0, this.handleSize, this.handleHeight);
		// The delete icon occupies the top-left corner, inside the padding.
		this.deleteIcon.draw(canvas);
	}

	/**
	 * 设置下划线与删除线
	 *
	 * @param showedUnderline
	 *            显示下划线
	 * @param showedStrike
	 *            显示删除线
	 */
	private void applyPaintFlags(boolean showedUnderline, boolean showedStrike) {
		// setFlags replaces every paint flag, so only anti-aliasing plus the chosen lines remain.
		int flags = Paint.ANTI_ALIAS_FLAG;
		flags = showedUnderline ? flags | Paint.UNDERLINE_TEXT_FLAG : flags;
		flags = showedStrike ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags;
		getPaint().setFlags(flags);
		postInvalidate();
	}

	/**
	 * 获取内容，换行数组
	 */
	private String[] splitLines(String str) {
		// String.split drops trailing empty strings, so "a\n\n" gives one line.
		return str.split("\n");
	}

	/**
	 * 刷新文本，成功完成流水号或Excel数列
	 */
	private void refreshText() {

		// Serial mode shows the content with every '[' and ']' removed; the brackets stay only in
		// content.
		if (this.serialNumber) {
			String temp = getText().toString();

			if (!getText().toString().contains("[")) {
				temp = String.format("%s[%d]", this.content.toString(), 0);
				setContent(temp);
			}

			// 此处将字符串内的[]清除
			temp = temp.replace("[", "").replace("]", "");

			// 根据文本长度，调整最低限度宽度
			setText(temp);

			// In paper direction 1 the width only grows, to fit the line with the most characters
			// plus a handle and letter spacing.
			if (this.paperDirection == 1) {

				String[] lines;
				lines = splitLines(temp);

				String maxLenStr = lines[0];
				for (int i = 1; i < lines.length; i++) {
					if (maxLenStr.length() < lines[i].length()) {
						maxLenStr = lines[i];
					}
				}

				float letterSpacing = getLetterSpacing() * this.getPaint().density;
				float calWidth = measureWidth(getPaint(), maxLenStr) + this.handleSize
						+ letterSpacing * maxLenStr.length();

				if (getWidth() < calWidth) {// 强制改变视图宽度
					setWidth((int) Math.ceil(calWidth));
				}
			}

		} else if (this.excelMode) {// Excel循环模式
			if ((this.excel != null) && (this.excel.getCells() != null)) {
				setText(this.excel.getCells().get(this.cursor));

				if (this.paperDirection == 1) {

					// Unlike serial mode, this width is always set and may shrink: text width, one
					// and a half handle widths, and letter spacing for each gap plus half a gap.
					float calWidth = measureWidth(getPaint(), this.excel.getCells().get(this.cursor));
					// 加上首字间距调整
					float letterSpacing = getLetterSpacing() * this.getPaint().density;
					calWidth += this.handleSize / 2;
					calWidth += this.handleSize + letterSpacing * (this.excel.getCells().get(this.cursor).length() - 1);
					calWidth += letterSpacing / 2.0F;
					setWidth((int) Math.ceil(calWidth));
				}

				// Each refreshText in Excel mode advances to the next row, so refreshing again
				// shows the following cell.
				this.cursor++;
				if (this.cursor >= this.excel.getCells().size()) {
					this.cursor = 0;
				}
			}

		} else {// 普通阅读
			setText(this.content);
		}
	}

	/**
	 * 更新流水号
	 */
	@SuppressLint("DefaultLocale")
	private void updateSerialNumbers() {
		// Each bracket group is stepped by kind: digits get a decimal add, all-uppercase or
		// all-lowercase letters a letter add, and anything else is left alone.
		if (isSerialNumber()) {

			HashMap<Integer, String> results = getSerialNumber();
			for (Integer key : results.keySet()) {
				String serialNumber = results.get(key);

				if (FileUtils.isNumeric(serialNumber)) {
					String num = addDigitStrings(serialNumber);

					Log.e("DragTextView", "serial - " + serialNumber);

					// The replacement matches the text "[old]" anywhere in the content, not the
					// key's position; getText() here is the same content.
					this.setContent(
							getText().toString().replace(String.format("[%s]", serialNumber), String.format("[%s]", num)));
				} else if (FileUtils.isUppercaseLetters(serialNumber)) {
					// 执行大写累加，若正好累加到Z返回A，并再累加
					String num = incrementSerial(serialNumber, true);
					this.setContent(
							this.content.toString().replace(String.format("[%s]", serialNumber), String.format("[%s]", num)));
				} else if (FileUtils.isLowercaseLetters(serialNumber)) {
					// 执行小写累加，若累加到z返回a，并再累加
					String num = incrementSerial(serialNumber, false);

					this.setContent(this.content.toString().replace(String.format("[%s]", serialNumber),
							String.format("[%s]", num)));
				}
			}
		} else {
			// Plain text has nothing to advance, so it returns without redrawing; serial and Excel
			// modes fall through to refreshText.
			if (!isExcel()) {// 普通字符串
				return;
			}
		}

		this.refreshText();
	}
}
