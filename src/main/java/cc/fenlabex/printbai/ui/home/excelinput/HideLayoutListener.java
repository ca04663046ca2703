/*
 * Callback run when an ExcelInputPanel animation finishes: it sets that panel's font panel and
 * excel panel to GONE so they take no layout space.
 */
package cc.fenlabex.printbai.ui.home.excelinput;

import android.view.View;

class HideLayoutListener implements ExcelInputPanel.AnimationEndCallback {

	final ExcelInputPanel panel;

	HideLayoutListener(ExcelInputPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationFinished() {

		panel.fontPanel.setVisibility(View.GONE);

		panel.excelPanel.setVisibility(View.GONE);

	}

}
