package cc.fenlabex.printbai.ui.font.fragment;

import android.util.Log;
import android.view.animation.Animation;

import cc.fenlabex.printbai.data.module.FontBean;

import java.io.File;

/**
 * 删除本地字库列表动画监听器。
 */
class FontDeleteAnimationListener implements Animation.AnimationListener {
    /**
     * The owning fragment, whose executors, DAO, list and RecyclerView are used here.
     */
    final DownloadedFontFragment fragment;
    final FontBean fontBean;
    final int position;

    FontDeleteAnimationListener(DownloadedFontFragment fragment, FontBean fontBean, int position) {
        this.fragment = fragment;
        this.fontBean = fontBean;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Files and the record are deleted off the main thread as soon as the slide starts. Empty
        // paths are skipped.
        fragment.appExecutors.getDiskIO().execute(() -> {
            if (fontBean.getFontPath() != null && !fontBean.getFontPath().isEmpty()) {
                File fontFile = new File(fontBean.getFontPath());
                if (fontFile.exists()) {
                    fontFile.delete();
                }
            }
            if (fontBean.getFontImg() != null && !fontBean.getFontImg().isEmpty()) {
                File fontImg = new File(fontBean.getFontImg());
                if (fontImg.exists()) {
                    fontImg.delete();
                }
            }
            fragment.fontDao.deleteFontByName(fontBean.getFontName());
            Log.e("DownloadFontFragment", "本地数据已删除");
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After the slide ends, the bean leaves the backing list and the adapter is told, so the
        // RecyclerView drops its row wherever the list is scrolled.
        fragment.fonts.remove(fontBean);
        fragment.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
