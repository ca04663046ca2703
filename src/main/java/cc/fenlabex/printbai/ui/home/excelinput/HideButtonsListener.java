/*
 * Callback run when an ExcelInputPanel animation finishes: it sets that panel's edit panel and
 * excel panel to GONE so they take no layout space.
 */
package cc.fenlabex.printbai.ui.home.excelinput;

import android.view.View;

class HideButtonsListener implements ExcelInputPanel.AnimationEndCallback {

	final ExcelInputPanel panel;

	HideButtonsListener(ExcelInputPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationFinished() {

		panel.editPanel.setVisibility(View.GONE);

		panel.excelPanel.setVisibility(View.GONE);

	}

}
