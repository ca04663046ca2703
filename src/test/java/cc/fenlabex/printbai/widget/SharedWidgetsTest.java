/*
 * Tests shared views under Robolectric by driving them directly. BaseDialog2 must report opening
 * and then closing to its toggle listener. SubMenuView must read its menu attributes and switch to
 * its checked text. DragDropView must keep its delete and resize handles and its bitmap from
 * acting wrongly. Touches are built by hand and sent straight to onTouchEvent. Time passes only
 * when the main looper is idled with a duration, which is how the tests tell a held press from a
 * quick tap.
 */
package cc.fenlabex.printbai.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ui.view.DragDropView;
import cc.fenlabex.printbai.ui.view.SubMenuView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedWidgetsTest {
    /**
     * Each test gets a fully set-up activity, which serves as the context for the views and as the
     * window host for the dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void editorPanelReportsOpeningAndClosing() {
        List<Boolean> toggles = new ArrayList<>();
        BaseDialog2 dialog = new BaseDialog2(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        // The listener is attached after show() but is still expected to receive true. So the
        // opening report only arrives when queued main-looper work runs, which the next line does.
        dialog.setOnToggleListener(toggles::add);
        ShadowLooper.idleMainLooper();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        // Exactly one report per state change is expected, in order: opening, then closing.
        assertEquals(List.of(true, false), toggles);
    }

    @Test
    public void menuAttributesAreReadByPosition() {
        // The attributes are given by resource id. The view must therefore map each value to its
        // declared attribute and not depend on their order in the set.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.menuType, "2")
                .addAttribute(R.attr.menuText, "Single")
                .addAttribute(R.attr.menuTextChecked, "Single on")
                .build();
        SubMenuView menu = new SubMenuView(activity, attrs);
        TextView name = menu.findViewById(R.id.tv_name);
        assertEquals("Single", name.getText().toString());
        tap(menu, 1, 1);
        // After two taps the menu must still be checked, so this menu type does not toggle back
        // off on a second tap. The checked text must replace the plain name.
        tap(menu, 1, 1);
        assertTrue(menu.isChecked());
        assertEquals("Single on", name.getText().toString());
    }

    @Test
    public void deleteHandleRemovesOnTapButNotAfterHeldDrag() {
        FrameLayout parent = new FrameLayout(activity);
        DragDropView view = new DragDropView(activity);
        view.setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        parent.addView(view);
        activity.setContentView(parent);
        // The view is selected, presumably so its handles are active before any touch.
        view.setSelected(true);
        // The first UNSPECIFIED pass is what the next line depends on: it reads the view's layout
        // params as the exact size, so that pass or setBitmap must have sized them to fit the
        // 100×100 bitmap.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The view is drawn once before any touch, so anything computed while drawing is in place
        // when the handle is touched.
        view.draw(new Canvas(Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));

        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        // Idling with a duration moves Robolectric's clock forward, so the press at (5, 5) is held
        // 300 ms before it moves.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_MOVE, 40, 40);
        touch(view, MotionEvent.ACTION_UP, 40, 40);
        // A held press that was dragged away must leave the view attached to its parent.
        assertSame(parent, view.getParent());

        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // After a further 400 ms, a plain tap on the same corner must remove the view from its
        // parent.
        tap(view, 5, 5);
        assertFalse(parent == view.getParent());
    }

    @Test
    public void theShownBitmapSetAgainStaysUsable() {
        DragDropView view = new DragDropView(activity);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.setBitmap(bitmap);
        // Setting the bitmap already shown must neither replace nor recycle it.
        view.setBitmap(bitmap);
        assertSame(bitmap, view.getBitmap());
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void handleDragWithoutABitmapChangesNothing() {
        FrameLayout parent = new FrameLayout(activity);
        DragDropView view = new DragDropView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(parent);
        view.setSelected(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // The right handle, then the bottom one.
        touch(view, MotionEvent.ACTION_DOWN, 195, 90);
        touch(view, MotionEvent.ACTION_MOVE, 215, 90);
        touch(view, MotionEvent.ACTION_UP, 215, 90);
        touch(view, MotionEvent.ACTION_DOWN, 90, 195);
        touch(view, MotionEvent.ACTION_MOVE, 90, 215);
        touch(view, MotionEvent.ACTION_UP, 90, 215);
        // With no bitmap, dragging either handle 20 px outward must leave both scales at exactly 1
        // and keep the view attached.
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals(1f, view.getScaleY(), 0f);
        assertSame(parent, view.getParent());
    }

    /**
     * No looper idle happens between DOWN and UP, so both events carry the same clock time and
     * count as a quick tap.
     */
    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current clock, with no meta state. The event is
        // recycled right after onTouchEvent, so views must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
