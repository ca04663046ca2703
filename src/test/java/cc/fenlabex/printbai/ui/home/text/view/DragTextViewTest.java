/*
 * Exercises the label editor's text element under Robolectric: stepping the bracketed serial
 * groups on refresh, copying a styled element, and touch handling where a tap followed by a tap on
 * the delete handle removes the view from its parent. serialText builds an unattached view whose
 * shown text and content match, with serial mode on and a given increment, so each refresh steps
 * every bracketed group once.
 */
package cc.fenlabex.printbai.ui.home.text.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragTextViewTest {

    private DragTextView serialText(String text, String increment) {
        DragTextView view = new DragTextView(RuntimeEnvironment.getApplication(), "TEXT");
        view.setText(text);
        view.setContent(text);
        view.setSerialNumber(true);
        view.setIncrement(increment);
        return view;
    }

    @Test
    public void serialGroupsStepOnEachRefresh() {
        // Each group steps independently. "[009]" plus 1 keeps its three digits as "[010]", "[AZ]"
        // carries within its letters to "[BA]", and "[y]" becomes "[z]". On the next refresh "[z]"
        // wraps to "[a]" without growing the group.
        DragTextView view = serialText("No.[009]-[AZ]-[y]", "1");
        view.refresh();
        assertEquals("No.[010]-[BA]-[z]", view.getText().toString());
        view.refresh();
        assertEquals("No.[011]-[BB]-[a]", view.getText().toString());

        // A digit group keeps leading zeros but may lengthen: "[95]" plus 10 gives "[105]".
        DragTextView byTen = serialText("[95]", "10");
        byTen.refresh();
        assertEquals("[105]", byTen.getText().toString());

        // Letters keep their length: increment digits left of the first letter are dropped.
        DragTextView byTwelve = serialText("[A]-[b]", "12");
        // Worked through the rule above, only the "2" of "12" applies, so "A" moves two letters to
        // "C" and "b" moves to "d".
        byTwelve.refresh();
        assertEquals("[C]-[d]", byTwelve.getText().toString());
    }

    @Test
    public void aCopyKeepsTheTextsStyleAndSerial() {
        DragTextView view = serialText("No.[7]", "2");
        view.setUnderline(true);
        view.setTextSize(30);
        view.setFont("font/Digital.ttf");
        // The refresh below turns "[7]" into "[9]", which shows that the copy carries the
        // increment of 2 as well as the text and style.
        DragTextView copy = view.clone();
        assertEquals("No.[7]", copy.getText().toString());
        assertTrue(copy.isUnderline());
        assertEquals(30, copy.getFontSize(), 0);
        assertEquals("font/Digital.ttf", copy.getFont());
        assertTrue(copy.isSerialNumber());
        copy.refresh();
        assertEquals("No.[9]", copy.getText().toString());
    }

    private static void touch(DragTextView view, int action, float x, float y) {
        // Down time and event time are the same instant, and dispatchTouchEvent sends the event
        // through the view's whole touch path rather than straight to onTouchEvent.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aShortTapLeavesNoMovePendingSoTheNextTapOnDeleteRemovesTheText() {
        // The view sits in a laid-out parent inside an activity, so it gets its 300 by 200 size
        // and the delete handle has a parent to remove it from.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        DragTextView view = new DragTextView(activity, "TEXT");
        view.setContent("tea");
        parent.addView(view, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(parent);
        // Running the main looper lets layout finish before the view is selected and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        view.setSelected(true);
        // Drawing the selected text places its handles; the delete handle is at the top left.
        view.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        touch(view, MotionEvent.ACTION_UP, 150, 100);
        // Advancing the clock 400 ms lets any delayed handling of the first tap run, so the next
        // down at (5, 5) is taken as a tap on the delete handle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        // No children left means the second tap removed the view.
        assertEquals(0, parent.getChildCount());
    }
}
