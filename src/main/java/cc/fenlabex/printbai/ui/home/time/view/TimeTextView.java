/*
 * A draggable text view that shows a date, formatted with a date pattern and a time pattern chosen
 * by index from the date_format and time_format string arrays. Setting the date or either index
 * rebuilds the text through getFormat and FileUtils.formatDate. While auto-update is on, a Timer
 * ticks each second and posts to the main thread to replace the date with the current time. The
 * timer stops on detach and starts again on attach. setText records every shown text in content,
 * which getText returns.
 */
package cc.fenlabex.printbai.ui.home.time.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.home.text.view.DragTextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.util.common.FileUtils;

public class TimeTextView extends DragTextView {
    private boolean autoUpdate;

    private Date date;

    private String[] dateFormats;

    private String[] timeFormats;

    private int selectedDateIndex;

    private int selectedTimeIndex;

    /**
     * The timer runs on its own thread and is null whenever no ticking is scheduled.
     */
    private Timer timer;

    /**
     * Timer ticks are posted here because view text must be changed on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public TimeTextView(Context context) {
        super(context, null, 0);
        this.initFormats();
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.initFormats();
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initFormats();
    }

    public TimeTextView(Context context, String text) {
        super(context, text);
        this.initFormats();
    }

    // The last entry of each format list leaves that part out.
    private String getFormat() {
        // The two parts are joined by one space even when a part is empty. With 4 date formats and
        // selectedDateIndex 3, the pattern is a space followed by the time pattern; with both last
        // entries selected, it is a single space.
        return (new StringBuilder()).append((this.selectedDateIndex == this.dateFormats.length - 1) ? "" : this.dateFormats[this.selectedDateIndex]).append(" ")
                .append((this.selectedTimeIndex == this.timeFormats.length - 1) ? "" : this.timeFormats[this.selectedTimeIndex])
                .toString();
    }

    /**
     * Negative indexes become 0, and the new pattern is applied to the date currently held.
     */
    public void setSelectTime(int index) {
        if(index >= this.timeFormats.length) {
            index = 1;
        } else if(index < 0) {
            index = 0;
        }

        this.selectedTimeIndex = index;
        this.setText(FileUtils.formatDate(this.date, this.getFormat()));
    }

    /**
     * Clamps the index into 0 to length-1. With 5 date formats, 7 becomes 4, the entry that leaves
     * the date out, and -2 becomes 0.
     */
    public void setSelectDate(int index) {
        if(index >= this.dateFormats.length) {
            index = this.dateFormats.length - 1;
        } else if(index < 0) {
            index = 0;
        }

        this.selectedDateIndex = index;
        this.setText(FileUtils.formatDate(this.date, this.getFormat()));
    }

    /**
     * Every constructor calls this, and the date starts at the moment of construction.
     */
    private void initFormats() {
        this.dateFormats = this.getResources().getStringArray(R.array.date_format);
        this.timeFormats = this.getResources().getStringArray(R.array.time_format);
        this.date = new Date(System.currentTimeMillis());
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public Date getDate() {
        return date;
    }

    public String[] getDateFormatStr() {
        return dateFormats;
    }

    public int getSelectDate() {
        return selectedDateIndex;
    }

    public int getSelectTime() {
        return selectedTimeIndex;
    }

    @Override
    public CharSequence getText() {
        // Returns the stored content field rather than TextView's own buffer.
        return this.content;
    }

    public String[] getTimeFormatStr() {
        return timeFormats;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        // Stops a second Timer from being started when auto-update is already on.
        if (this.autoUpdate == autoUpdate) {
            return;
        }
        this.autoUpdate = autoUpdate;
        if (autoUpdate) {
            timer = new Timer();
            // The first tick runs at once, then one every 1000 ms, and each tick replaces any date
            // given to setDate.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(() -> {
                        date = new Date(System.currentTimeMillis());
                        setText(FileUtils.formatDate(date, getFormat()));
                    });

                }
            }, 0, 1000);
        } else {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }

    }

    /**
     * A timer stopped by onDetachedFromWindow starts again, as auto-update is still on.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoUpdate && timer == null) {
            // The flag is cleared first so that setAutoUpdate's same-value guard does not return
            // before starting a new timer.
            this.autoUpdate = false;
            setAutoUpdate(true);
        }
    }

    /**
     * The timer holds this view, so it stops while the view is out of a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // autoUpdate stays true, which is what tells onAttachedToWindow to restart the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The date is shown with the current pattern; while auto-update runs, the next tick replaces
     * it.
     */
    public void setDate(@NonNull Date date) {
        this.date = date;
        this.setText(FileUtils.formatDate(date, this.getFormat()));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView's one-argument setText calls this overload, so content follows text set through
        // either one, including each timer tick.
        this.content = text;
        super.setText(text, type);
    }
}
