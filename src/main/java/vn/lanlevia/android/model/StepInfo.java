/*
 * Pairs a step id with the view page container it belongs to, as stored by StepPool.
 */
package vn.lanlevia.android.model;

import vn.lanlevia.android.ui.view.ViewPageContainer;

public class StepInfo {
	public long mStepId;
	public ViewPageContainer mViewPageContainer;
}
