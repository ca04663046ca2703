/*
 * Builds the gap guide image once the menu popup's size list has been laid out. It draws the gap
 * message onto a mutable copy of ic_gap and scales it to the screen width left beside the first
 * size item. It also computes a highlight rectangle below that item. It then shows the continuity
 * guide on the first item, with a GuideDismissListener that shows the gap guide afterwards.
 */
package cc.fenlabex.printbai.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.adapter.TextAdapter;

import app.util.common.DensityUtil;

class GapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainFragment fragment;

    GapLayoutListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first means later layout passes do not build and show the guide
        // again.
        fragment.menuPopup.getSizeList().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // 由于弹出菜单需要一定的时间所以这里延时50ms再获取
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The popup may have been cleared during the delay, and then no guide is shown.
            if (fragment.menuPopup == null) {
                return;
            }
            View view = fragment.menuPopup.getSizeList().getLayoutManager().findViewByPosition(0);
            System.out.println("onGlobalLayout");
            Bitmap bitmapGap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_gap);
            // Bitmaps decoded from resources are immutable, and a Canvas needs a mutable copy. The
            // config can be null, so ARGB_8888 is used as a fallback.
            Bitmap.Config config = bitmapGap.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            bitmapGap = bitmapGap.copy(config, true);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmapGap);
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(DensityUtil.sp2px(this.fragment.getActivity(), 20.0F));
            textPaint.setColor(Color.parseColor("#ffec7c"));
            // The positions are in unscaled bitmap pixels: x is half the width plus 170, and the
            // baseline is 10 px above the bottom. The text is scaled together with the image.
            canvas.drawText(fragment.getString(R.string.str_gap_message), bitmapGap.getWidth() / 2 + 170, bitmapGap.getHeight() - 10, textPaint);
            TextAdapter adapter = fragment.menuPopup.getSizeAdapter();
            if (adapter.getItemCount() <= 2) {
                adapter.toggleDefault();
            }
            int[] out = new int[2];
            view.getLocationOnScreen(out);
            // The rectangle runs from the bottom of the first item to the list's top plus its
            // measured height. Left is the item's screen x, and right is the item's measured
            // width.
            Rect viewRect = new Rect(out[0], out[1] + view.getMeasuredHeight(), view.getMeasuredWidth(), out[1] + fragment.menuPopup.getSizeList().getMeasuredHeight());
            WindowManager wm = (WindowManager) fragment.getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);
            // The scale is (screen width − item width − 2×8dp) / bitmap width. For example, with a
            // 1080 px screen, a 300 px item, 8dp = 24 px and a 366 px bitmap, the result is
            // (1080−300−48)/366 = 2.0.
            float scale = (metrics.widthPixels - view.getMeasuredWidth() - (int) (DensityUtil.dp2px(fragment.getContext(), 8.0F) * 2.0F)) / ((float) bitmapGap.getWidth());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // The scaled bitmap is handed to the guide listener, which recycles it after the
            // second guide closes.
            final Bitmap bitmapGapNew = Bitmap.createBitmap(bitmapGap, 0, 0, bitmapGap.getWidth(), bitmapGap.getHeight(), matrix, true);
            Log.i(MainFragment.TAG, "bitmap width >>> " + bitmapGapNew.getWidth() + "\theight >>> " + bitmapGapNew.getHeight());
            Log.i(MainFragment.TAG, "bmpGap width >>> " + bitmapGap.getWidth() + "\theight >>> " + bitmapGap.getHeight());
            fragment.showContinuityGuide(view, new GuideDismissListener(this, viewRect, bitmapGapNew));
        }, 50);
    }
}
