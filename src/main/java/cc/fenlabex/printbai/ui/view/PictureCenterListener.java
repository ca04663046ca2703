/*
 * Centers a picture view inside a label view once layout has measured both, then asks the label's
 * parent MImageView to recenter by calling setViewCenter with edit mode switched off and back on.
 */
package cc.fenlabex.printbai.ui.view;

import android.view.ViewTreeObserver;

class PictureCenterListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LabelView label;
    final PictureDragDropView picture;

    PictureCenterListener(LabelView label, PictureDragDropView picture) {
        this.label = label;
        this.picture = picture;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters first, so this body runs once per registration and not on every later layout
        // pass.
        picture.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int w = picture.getMeasuredWidth();
        int h = picture.getMeasuredHeight();

        // Centers only when the picture is no wider than the label; height is not checked, so a
        // taller picture gets a negative y. The halving is integer division: a gap of 5 gives 2.
        if (w <= label.getMeasuredWidth()) {
            float x = (label.getMeasuredWidth() - w) / 2;
            float y = (label.getMeasuredHeight() - h) / 2;

            picture.setX(x);
            picture.setY(y);
        }
        // 刷新
        ((MImageView)label.getParent()).setEditMode(false);
        ((MImageView)label.getParent()).setViewCenter();
        ((MImageView)label.getParent()).setEditMode(true);

    }
}
