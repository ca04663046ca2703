/*
 * Chains two guides. When the continuity guide is dismissed, it shows the gap guide with the
 * prepared rectangle and bitmap. When that guide closes, it recycles the bitmap and applies the
 * consumable view's paper direction.
 */
package cc.fenlabex.printbai.ui.home;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cc.fenlabex.library.widget.guide.GuideBuilder;

class GuideDismissListener implements GuideBuilder.GuideListener {
    final GapLayoutListener outer;
    final Rect highlightRect;
    final Bitmap gapBitmap;

    GuideDismissListener(GapLayoutListener gapLayoutListener, Rect viewRect, Bitmap bitmapGapNew) {
        outer = gapLayoutListener;
        highlightRect = viewRect;
        gapBitmap = bitmapGapNew;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onDismiss() {
        outer.fragment.showGapGuide(highlightRect, gapBitmap, new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                // The bitmap is no longer drawn at this point, and the isRecycled check stops it
                // from being recycled twice.
                if (gapBitmap != null && !gapBitmap.isRecycled()) gapBitmap.recycle();
                outer.fragment.applyPaperDirection(outer.fragment.consumableView.getPaperDirection());
            }
        });
    }
}
