/*
 * Builds an editing panel for a TimeTextView and applies every change to that view straight away.
 * The constructor runs three steps in order: initViews inflates the layout, reads the starting
 * size and spacing from timeView and attaches the size, spacing and font controls; bindListeners
 * wires the style toggles, the format pickers, the auto-update switch and the date and time
 * pickers; refreshFromModel copies the style flags and format lists back from timeView. Four
 * toggles act as tabs, and showPanel slides the chosen sub-layout in while the home layout hides.
 * The font list starts with built-in entries and has database fonts appended after a background
 * load.
 */
package cc.fenlabex.printbai.ui.home.timeedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.TextLimitWatcher;
import cc.fenlabex.printbai.ui.home.time.view.TimeTextView;
import cc.fenlabex.printbai.ui.view.MCheckBox;
import cc.fenlabex.printbai.ui.view.PickerView;

import app.util.common.DensityUtil;
import app.util.common.FileUtils;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TimeEditPanel {

	/**
	 * Tag for the Log.i calls made by the two format pickers.
	 */
	private static final String logTag = "\u300780o";
	/**
	 * Duration in milliseconds given to every AnimationSet built by animateTransition.
	 */
	private final static int animTime = 500;

	private Context context;
	private View rootView, fontPanelLayout;
	private RecyclerView fontRecycler;
	private View dateLayout, timeLayout, timeFormatLayout;

	private TimeTextView timeView;

	private CloseListener closeListener;
	private MCheckBox boldCheck, fontCheck, tiltCheck, timeCheck,
	deleteCheck, formatCheck, dateCheck, underlineCheck;
	private ImageView sizeSubButton, sizeAddButton, rowSpacingSubButton, rowSpacingAddButton, charSpaceSubButton, charSpaceAddButton;
	private TextView charSpaceText;
	private EditText sizeEdit, rowSpacingEdit;
	/**
	 * Working copies of timeView's settings. The buttons keep fontSize within 10..100 and
	 * lineSpacing within -60..60, and step letterSpacing by 0.1.
	 */
	private int fontSize;
	private float lineSpacing, lineSpacingMultiplier, letterSpacing;

	private PickerView dateFormatPicker, timeFormatPicker;
	private ArrayList<FontBean> fontList;

	private final AppExecutors executor = new AppExecutors();

	/**
	 * initViews must run first because bindListeners and refreshFromModel use the views it looks
	 * up.
	 */
	public TimeEditPanel(Context context, TimeTextView timeView) {
		this.context = context;
		this.timeView = timeView;

		initViews();

		bindListeners();

		refreshFromModel();
	}

	/**
	 * The two halves that updateDateTime joins. bindListeners fills them from timeView's date, and
	 * each picker callback replaces one of them.
	 */
	private String dateText, timeText;
	private TimePicker timePicker;
	private DatePicker datePicker;

	/**
	 * Parses the joined text. If parsing returns null, timeView keeps its old date and a snackbar
	 * reports the error.
	 */
	private void updateDateTime() {
		Date date = FileUtils.parseDate(dateText + " " + timeText, "yyyy-MM-dd HH:mm:ss");
		if (date != null) {
			timeView.setDate(date);
		} else {
			MessageUtils.showSnackbar(timeView, "date格式出错");
		}
	}

	private TextView previewText;

	private SwitchCompat autoUpdateSwitch;

	/**
	 * The preview shows timeView's rendered text, so it must be refreshed after any change to the
	 * date or time format.
	 */
	private void refreshPreviewText() {
		previewText.setText(timeView.getText());
	}

	/**
	 * Hides only the four sub-layouts; homeTimeLayout is shown and hidden separately in showPanel.
	 */
	private void hideAllLayouts() {
		fontPanelLayout.setVisibility(View.GONE);
		timeFormatLayout.setVisibility(View.GONE);
		timeLayout.setVisibility(View.GONE);
		dateLayout.setVisibility(View.GONE);
	}

	private View homeTimeLayout;

	private void initViews() {
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_time, null);

		boldCheck = rootView.findViewById(R.id.cb_bold);
		tiltCheck = rootView.findViewById(R.id.cb_tilt);
		underlineCheck = rootView.findViewById(R.id.cb_underline);
		deleteCheck = rootView.findViewById(R.id.cb_delete);
		formatCheck = rootView.findViewById(R.id.cb_format);
		fontCheck = rootView.findViewById(R.id.cb_font);
		timeCheck = rootView.findViewById(R.id.cb_time);
		dateCheck = rootView.findViewById(R.id.cb_date);
		sizeSubButton = rootView.findViewById(R.id.btn_size_sub);
		sizeEdit = rootView.findViewById(R.id.et_size);
		// Built with 10 and 100, the same bounds the size buttons enforce.
		TextLimitWatcher sizeWatcher = new TextLimitWatcher(10, 100);
		sizeWatcher.setEditableListener(s -> {
			// Only two- or three-character text is applied, so typing "1" on the way to "12" does
			// not set size 1 for a moment.
			if (s.toString().length() <= 3 && s.toString().length() >= 2) {
				fontSize = Integer.parseInt(s.toString());
				timeView.setTextSize(fontSize);
			}
		});
		// Input above the maximum is replaced by the result the watcher supplies.
		sizeWatcher.setRangeListener((result, less) -> {
			if (!less) {
				sizeEdit.setText(result);
			}
		});
		sizeEdit.addTextChangedListener(sizeWatcher);
		sizeAddButton = rootView.findViewById(R.id.btn_size_add);
		rowSpacingSubButton = rootView.findViewById(R.id.btn_row_spacing_sub);
		rowSpacingEdit = rootView.findViewById(R.id.et_row_spacing);
		rowSpacingEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Out-of-range values are clamped to ±60. The setText call runs this watcher again
				// with the clamped text; for example, typing "75" leaves "60" in the field and
				// lineSpacing at 60.
				if (FileUtils.isNumeric(s.toString())) {
					int temp = Integer.parseInt(s.toString());
					if (temp > 60) {
						rowSpacingEdit.setText(String.valueOf(60));
						temp = 60;
					} else if (temp < -60) {
						rowSpacingEdit.setText(String.valueOf(-60));
						temp = -60;
					}
					lineSpacing = temp;
					timeView.setLineSpacing(lineSpacing, lineSpacingMultiplier);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		rowSpacingAddButton = rootView.findViewById(R.id.btn_row_spacing_add);
		charSpaceSubButton = rootView.findViewById(R.id.btn_char_space_sub);
		charSpaceText = rootView.findViewById(R.id.tv_char_space);
		charSpaceAddButton = rootView.findViewById(R.id.btn_char_space_add);

		// The size and spacing watchers are already attached, so the setText calls below pass
		// through them and apply the same values to timeView again.
		fontSize = (int) timeView.getFontSize();
		sizeEdit.setText("" + fontSize);
		lineSpacing = timeView.getLineSpacingExtra();
		lineSpacingMultiplier = timeView.getLineSpacingMultiplier();
		rowSpacingEdit.setText("" + (int)lineSpacing);
		letterSpacing = timeView.getLetterSpacing();
		// Letter spacing is shown in tenths: 0.3 is displayed as "3".
		charSpaceText.setText("" + (int)(letterSpacing*10));

		// Steps down to no lower than 10. The field is refilled from timeView's actual text size,
		// converted from px to sp, rather than from fontSize.
		sizeSubButton.setOnClickListener(view -> {
			if (fontSize > 10) {
				fontSize--;
			}
			timeView.setTextSize(fontSize);
			sizeEdit.setText("" + DensityUtil.pxToSp(context, timeView.getTextSize()));
		});
		// Steps up to no higher than 100, then updates the field and timeView.
		sizeAddButton.setOnClickListener(view -> {
			if (fontSize < 100) {
				fontSize++;
			}
			sizeEdit.setText("" + fontSize);
			timeView.setTextSize(fontSize);
		});
		rowSpacingSubButton.setOnClickListener(view -> {
			if (lineSpacing > -60) {
				lineSpacing--;
			}
			rowSpacingEdit.setText("" + (int)lineSpacing);
			timeView.setLineSpacing(lineSpacing, lineSpacingMultiplier);
		});
		rowSpacingAddButton.setOnClickListener(view -> {
			if (lineSpacing < 60) {
				lineSpacing++;
			}
			rowSpacingEdit.setText("" + (int)lineSpacing);
			timeView.setLineSpacing(lineSpacing, lineSpacingMultiplier);
		});
		// Lowers spacing by 0.1 while it is above 0; for example, 0.3 becomes 0.2 and is shown as
		// "2".
		charSpaceSubButton.setOnClickListener(view -> {
			if (letterSpacing > 0) {
				letterSpacing -= 0.1f;
			}
			charSpaceText.setText("" + (int)(letterSpacing*10));
			timeView.setLetterSpacing(letterSpacing);
		});
		charSpaceAddButton.setOnClickListener(view -> {
			// The limit is checked on the truncated tenths value: 0.4 gives 4, which is below 5,
			// so it rises to 0.5; after that 5 blocks any further increase.
			if ((int)(letterSpacing*10) < 5) {
				letterSpacing += 0.1f;
			}
			charSpaceText.setText("" + (int)(letterSpacing*10));
			timeView.setLetterSpacing(letterSpacing);
		});

		datePicker = rootView.findViewById(R.id.dp_date);
		timePicker = rootView.findViewById(R.id.tp_time);

		ImageView closeView = rootView.findViewById(R.id.iv_close);
		closeView.setOnClickListener(view -> {
			if (closeListener != null) {
				closeListener.onClose();
			}
		});

		ViewGroup fontContent = rootView.findViewById(R.id.fl_content);
		// The first entry is the default font with an empty path. The other entries use relative
		// paths under "font/", which are not expected to exist on disk.
		fontList = new ArrayList<FontBean>() {
			{
				add(new FontBean.Builder().setFontName(context.getString(R.string.str_font_default)).setFontPath("").build());
				add(new FontBean.Builder().setFontName("伯乐俏皮体").setFontPath("font/伯乐俏皮体.ttf").build());
				add(new FontBean.Builder().setFontName("伯乐学渣体").setFontPath("font/伯乐学渣体.ttf").build());
				add(new FontBean.Builder().setFontName("伯乐童年体").setFontPath("font/伯乐童年体.ttf").build());
				add(new FontBean.Builder().setFontName("傲娇体").setFontPath("font/傲娇体.ttf").build());
				add(new FontBean.Builder().setFontName("Digital").setFontPath("font/Digital.ttf").build());
			}
		};
		fontRecycler = rootView.findViewById(R.id.rv_font);
		fontRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		fontRecycler.setAdapter(new CommonAdapter<FontBean>(context, R.layout.dialog_item_font, fontList) {
			@SuppressLint("ResourceAsColor")
			@Override
			protected void convert(ViewHolder viewHolder, final FontBean model, int position) {
				LinearLayout parent = viewHolder.itemView.findViewById(R.id.ll_control);
				parent.setVerticalGravity(Gravity.CENTER_VERTICAL);
				TextView textView = viewHolder.itemView.findViewById(R.id.tv_name);
				textView.setText(model.getFontName());
				Drawable drawable;
				// Item 0 is highlighted when timeView's font is empty or contains one of the three
				// default names. Any other item is highlighted when the font string contains that
				// item's name.
				if ((timeView.getFont() != null && (timeView.getFont().isEmpty() ||
				                                    timeView.getFont().contains("思源宋体") ||
				                                    timeView.getFont().contains("思源黑体") ||
				                                    timeView.getFont().contains("默认字体")) && position == 0) ||
					timeView.getFont().contains(model.getFontName())) {
					textView.setTextColor(fontPanelLayout.getResources().getColor(R.color.colorCheckedFontTextColor));
					drawable = fontPanelLayout.getResources().getDrawable(R.drawable.border_check);
				} else {
					textView.setTextColor(fontPanelLayout.getResources().getColor(R.color.colorNormalFontTextColor));
					drawable = fontPanelLayout.getResources().getDrawable(R.drawable.border);
				}
				parent.setBackground(drawable);
				// A path that exists on disk is passed as its file name only; any other path is
				// passed unchanged. The adapter then redraws every item so the highlight moves to
				// the new font.
				viewHolder.itemView.setOnClickListener(view -> {
					File file = new File(model.getFontPath());
					if (file.exists()) {
						// 外部字体
						timeView.setFont(file.getName());
					} else {
						// 系统自带字体
						timeView.setFont(model.getFontPath());
					}
					fontRecycler.getAdapter().notifyDataSetChanged();
				});
			}
		});
		// 在非主线程加载
		executor.getDiskIO().execute(() -> {
			// Database fonts are appended after the built-in entries. The list is changed and the
			// adapter notified on the main thread because RecyclerView must be updated there.
			List<FontBean> fontBeanList = FontDatabase.getInstance(context).getFontDao().getAllFonts();
			// When the database has no fonts, nothing is posted and the list keeps only the
			// built-in entries.
			if (fontBeanList.size() > 0) {
				executor.getMainThread().execute(() -> {
					fontList.addAll(fontBeanList);
					fontRecycler.getAdapter().notifyDataSetChanged();
				});
			}
		});
		homeTimeLayout = rootView.findViewById(R.id.layout_home_time);
		fontPanelLayout = rootView.findViewById(R.id.layout_edit_font_panel);
		timeFormatLayout = rootView.findViewById(R.id.layout_time_format);
		timeLayout = rootView.findViewById(R.id.layout_time);
		dateLayout = rootView.findViewById(R.id.layout_date);
		// The preview text and the auto-update switch live inside the home layout, not the root.
		previewText = homeTimeLayout.findViewById(R.id.tv_time);
		autoUpdateSwitch = homeTimeLayout.findViewById(R.id.sc_update);

		dateFormatPicker = timeFormatLayout.findViewById(R.id.pv_date_format);
		timeFormatPicker = timeFormatLayout.findViewById(R.id.pv_time_format);

		// All sub-layouts start hidden, so only the home layout can be visible at first.
		hideAllLayouts();
	}

	private void bindListeners() {

		// Bold and italic both go through setBoldItalic, so each toggle passes the other's current
		// state to keep it unchanged. The preview then copies timeView's typeface.
		boldCheck.setOnCheckedChangeListener((isChecked -> {
			timeView.setBoldItalic(isChecked, tiltCheck.isChecked());
			previewText.setTypeface(timeView.getTypeface());
			previewText.postInvalidate();
		}));

		tiltCheck.setOnCheckedChangeListener((isChecked -> {
			timeView.setBoldItalic(boldCheck.isChecked(), isChecked);
			previewText.setTypeface(timeView.getTypeface());
			previewText.postInvalidate();
		}));

		// Underline and strike-through copy timeView's whole paint flag set onto the preview, so
		// the two effects stay in step.
		underlineCheck.setOnCheckedChangeListener((isChecked -> {
			timeView.setUnderline(isChecked);
			previewText.getPaint().setFlags(timeView.getPaintFlags());
			previewText.postInvalidate();
		}));

		deleteCheck.setOnCheckedChangeListener((isChecked -> {
			timeView.setStrike(isChecked);
			previewText.getPaint().setFlags(timeView.getPaintFlags());
			previewText.postInvalidate();
		}));

		// Each tab toggle unchecks the other three before showing or hiding its own layout, so the
		// four toggles act as exclusive tabs.
		timeCheck.setOnCheckedChangeListener(isChecked -> {
			fontCheck.setChecked(false);
			formatCheck.setChecked(false);
			dateCheck.setChecked(false);
			showPanel(isChecked, timeLayout);
		});

		dateCheck.setOnCheckedChangeListener((isChecked -> {
			fontCheck.setChecked(false);
			formatCheck.setChecked(false);
			timeCheck.setChecked(false);
			showPanel(isChecked, dateLayout);
		}));

		formatCheck.setOnCheckedChangeListener((isChecked -> {
			fontCheck.setChecked(false);
			timeCheck.setChecked(false);
			dateCheck.setChecked(false);
			showPanel(isChecked, timeFormatLayout);
		}));

		fontCheck.setOnCheckedChangeListener((isChecked -> {
			formatCheck.setChecked(false);
			timeCheck.setChecked(false);
			dateCheck.setChecked(false);
			showPanel(isChecked, fontPanelLayout);
		}));

		// The picker index is stored on timeView as the selected format, and the preview is
		// rebuilt because its text depends on that format.
		dateFormatPicker.setOnSelectListener(index -> {
			Log.i(logTag, "selected - " + index);
			timeView.setSelectDate(index);
			refreshPreviewText();
		});

		timeFormatPicker.setOnSelectListener(index -> {
			Log.i(logTag, "selected - " + index);
			timeView.setSelectTime(index);
			refreshPreviewText();
		});

		autoUpdateSwitch.setOnCheckedChangeListener(((compoundButton, isChecked) -> {
			timeView.setAutoUpdate(isChecked);
		}));
		// Set after the listener is attached, so any change of state writes timeView's own value
		// back to it.
		autoUpdateSwitch.setChecked(timeView.isAutoUpdate());

		dateText = FileUtils.formatDate(timeView.getDate(), "yyyy-MM-dd");
		timeText = FileUtils.formatDate(timeView.getDate(), "HH:mm:ss");
		// Splits the "yyyy-MM-dd" text into numbers. The month is reduced by one because
		// DatePicker counts months from zero: "03" becomes 2.
		int year = 0, month = 0, day = 0;
		String[] dateTexts = dateText.split("-");
		if (dateTexts.length > 0) {
			year = Integer.parseInt(dateTexts[0]);
			month = Integer.parseInt(dateTexts[1]) - 1;
			day = Integer.parseInt(dateTexts[2]);
		}
		// The callback adds 1 back to the month and builds the date text without zero padding.
		datePicker.init(year, month, day, (view, year1, month1, dayOfMonth) -> {
			dateText = year1 + "-" +
					   (month1 + 1) + "-" +
					   dayOfMonth;
			updateDateTime();
		});
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
			// Seconds are always written as "00", so choosing a time drops any seconds the
			// previous date had.
			timeText = hourOfDay + ":" +
			                  minute + ":" +
			                  "00";
			updateDateTime();
		});

		refreshPreviewText();
	}

	public View getRootView() {
		return rootView;
	}

	public void setCloseListener(@Nullable CloseListener l) {
		closeListener = l;
	}

	/**
	 * Copies bold, italic, underline and strike states and both format lists with their selected
	 * indexes from timeView. Each format array is copied into a new ArrayList before being handed
	 * to its picker.
	 */
	public void refreshFromModel() {
		boldCheck.setChecked(timeView.isBold());
		tiltCheck.setChecked(timeView.isItalic());
		underlineCheck.setChecked(timeView.isUnderline());
		deleteCheck.setChecked(timeView.isStrike());
		dateFormatPicker.setData(new ArrayList<>(Arrays.asList(timeView.getDateFormatStr())));
		dateFormatPicker.setSelected(timeView.getSelectDate());
		timeFormatPicker.setData(new ArrayList<>(Arrays.asList(timeView.getTimeFormatStr())));
		timeFormatPicker.setSelected(timeView.getSelectTime());
	}


	/**
	 * Showing makes the view visible, slides it from the bottom of the root to its place and hides
	 * the home layout when the slide ends. Hiding makes the home layout visible, fades it in and
	 * slides the view down by its own height.
	 */
	private void showPanel(boolean show, View view) {
		hideAllLayouts();

		final AnimationEndCallback callback;
		float fromY;
		float toY;
		if (show) {
			view.setVisibility(View.VISIBLE);
			// TranslateAnimation built from plain floats measures in pixels, so starting at the
			// root's height places the panel below the visible area.
			fromY = rootView.getHeight();
			toY = 0.5f;
			callback = () -> homeTimeLayout.setVisibility(View.GONE);
		} else {
			homeTimeLayout.setVisibility(View.VISIBLE);
			fromY = 0f;
			animateTransition(0, 0, 0, 0, 0, 1f, homeTimeLayout, () -> {});
			toY = view.getHeight();
			callback = () -> timeLayout.setVisibility(View.GONE);
		}
		animateTransition(0, 0, fromY, toY, 1f, 1f, view, callback);

	}

	/**
	 * Runs a translation and an alpha change together for animTime milliseconds, then calls the
	 * callback when the set ends. Because AnimationSet(true) is used, both parts share one
	 * interpolator.
	 */
	private void animateTransition(float x, float toX, float y, float toY, float alpha, float toAlpha,
								   final View view, final AnimationEndCallback callback) {
		AnimationSet animation = new AnimationSet(true);
		animation.setDuration(animTime);
		animation.setRepeatMode(Animation.INFINITE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				callback.onFinished();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		TranslateAnimation translateAnimation = new TranslateAnimation(x, toX, y, toY);
		AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, toAlpha);
		animation.addAnimation(translateAnimation);
		animation.addAnimation(alphaAnimation);
		view.startAnimation(animation);
	}

	/**
	 * Action run once a panel animation ends, usually to hide the view that was animated out.
	 */
	private interface AnimationEndCallback {
		void onFinished();
	}

	/**
	 * Called when the close icon is tapped. If no listener has been set, the tap does nothing.
	 */
	public interface CloseListener {
		void onClose();
	}

}
