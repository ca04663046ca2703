package cc.fenlabex.printbai.ui.home.excelinput;

import android.view.View;

/**
 * Runs when the panel's hide animation ends and takes the edit and excel panels out of the layout.
 */
class HideButtonsListener implements ExcelInputPanel.AnimationEndCallback {

	final ExcelInputPanel switcher;

	HideButtonsListener(ExcelInputPanel channelSwitcher) {
		this.switcher = channelSwitcher;
	}

	@Override
	public void onAnimationFinished() {

		switcher.editPanel.setVisibility(View.GONE);

		switcher.excelPanel.setVisibility(View.GONE);

	}

}
