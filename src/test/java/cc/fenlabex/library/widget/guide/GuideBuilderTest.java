/*
 * Shows a guide over a laid-out view and checks where the mask places a layer, which listener
 * calls arrive, and that a tap removes the mask. The layer's position comes from the hole, which
 * is the target's window rectangle grown by the padding, plus the layer's own dp offset.
 */
package cc.fenlabex.library.widget.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.guide.LeftLayer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuideBuilderTest {

    @Test
    public void guideShowsLayerBesideTheHoleAndATapDismissesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View target = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        // A 200x100 target at 40,60 inside the content frame.
        params.setMargins(40, 60, 0, 0);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(target, params);
        // Lets layout run, so the target has a size and a window position.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> heard = new ArrayList<>();
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(target);
        builder.setPadding(10);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {
                heard.add("shown");
            }

            @Override
            public void onDismiss() {
                heard.add("dismiss");
            }
        });
        // Below the hole (4), left edges aligned (16), moved by the layer's -20/10 dp.
        builder.addItem(new LeftLayer("Tap here", 4, 16));
        builder.build().show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The mask is the last child added to the decor view.
        MaskView mask = (MaskView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals("Tap here", ((TextView) mask.findViewById(R.id.tv_message)).getText().toString());
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float density = activity.getResources().getDisplayMetrics().density;
        View layer = mask.getChildAt(0);
        // The hole's left edge is the target's x minus the padding of 10; at density 1 the -20 dp
        // term is (int)(-19.5) = -19, because the cast truncates toward zero.
        assertEquals(at[0] - 10 + (int) (-20 * density + 0.5f), layer.getLeft());
        // The hole's bottom is y + 100 + 10; at density 1 the 10 dp term is (int)(10.5) = 10.
        assertEquals(at[1] + 100 + 10 + (int) (10 * density + 0.5f), layer.getTop());
        assertEquals(Arrays.asList("shown"), heard);

        mask.performClick();
        // The tap removes the mask from the decor view and calls onDismiss once, after onShown.
        assertEquals(-1, decor.indexOfChild(mask));
        assertEquals(Arrays.asList("shown", "dismiss"), heard);

        // Put back on the window, the mask draws again.
        decor.addView(mask);
        shadowOf(Looper.getMainLooper()).idle();
        // Passes as long as drawing does not throw.
        mask.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
