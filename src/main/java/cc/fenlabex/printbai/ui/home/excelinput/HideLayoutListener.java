package cc.fenlabex.printbai.ui.home.excelinput;

import android.view.View;

/**
 * Runs when the panel's hide animation ends and takes the font and excel panels out of the layout.
 */
class HideLayoutListener implements ExcelInputPanel.AnimationEndCallback {

	final ExcelInputPanel switcher;

	HideLayoutListener(ExcelInputPanel channelSwitcher) {
		this.switcher = channelSwitcher;
	}

	@Override
	public void onAnimationFinished() {

		switcher.fontPanel.setVisibility(View.GONE);

		switcher.excelPanel.setVisibility(View.GONE);

	}

}
