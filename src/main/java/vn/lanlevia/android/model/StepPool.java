/*
 * Keeps a table of numbered steps, each tied to a view page container, and carries a step's id
 * between screens as an Intent extra. addStep assigns increasing ids starting at 10, so 0 (the
 * value getStepInfoId returns when the extra is absent) never names a stored step. Lookups either
 * read an entry or remove it with popStepWithId. The web view helpers find the step through the
 * ViewPageContainer stored as the WebView's tag.
 */
package vn.lanlevia.android.model;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Hashtable;

import vn.lanlevia.android.ui.view.ViewPageContainer;

public class StepPool {
	public static final String KEY_STEP_INFO_ID = "stepinfo_id";
	private long mStepCount = 10;
	public Hashtable<Long, StepInfo> mHashSteps = new Hashtable<Long, StepInfo>();
	
	public StepInfo getStepWithId(long loStepId) {
		return mHashSteps.get(loStepId);
	}
	
	public StepInfo popStepWithId(long loStepId) {
		StepInfo loStepInfo = mHashSteps.get(loStepId);
		
		// pop it
		if (loStepInfo != null) {
			mHashSteps.remove(loStepId);
		}
		
		return loStepInfo;
	}
	
	/**
	 * The counter is read and bumped under the lock so two concurrent calls get distinct ids, for
	 * example 10 and 11. The Hashtable put afterwards is synchronized by Hashtable itself.
	 */
	public StepInfo addStep(ViewPageContainer mViewPage) {
		StepInfo loStepInfo = new StepInfo();
		
		loStepInfo.mViewPageContainer = mViewPage;
		
		synchronized(this){
			loStepInfo.mStepId = mStepCount;
			mStepCount++;
		}
		
		mHashSteps.put(loStepInfo.mStepId, loStepInfo);
		
		return loStepInfo;
	}
	
	/**
	 * Returns null when the view is null, its tag is not a ViewPageContainer, or mPrevStepId is
	 * not in the table.
	 */
	public StepInfo getPrevStepInfoFromWebView(WebView mWebView) {
		if (mWebView != null) {
			Object mObj = mWebView.getTag();
			
			if (mObj != null && mObj instanceof ViewPageContainer) {
				ViewPageContainer mViewPage = (ViewPageContainer) mObj;
				
				// return the prev-step
				return mHashSteps.get(mViewPage.mPrevStepId);
			}
		}
		
		return null;
	}
	
	// static functions
	public static void addStepInfo(Intent loIntent, StepInfo mStepInfo) {
		loIntent.putExtra(KEY_STEP_INFO_ID, mStepInfo.mStepId);
	}
	
	/**
	 * Writes no extra unless the tagged container has a step with a positive id, so the receiver
	 * then reads 0 from getStepInfoId.
	 */
	public static void addStepInfo(Intent loIntent, WebView mWebView) {
		if (mWebView != null) {
			Object mObj = mWebView.getTag();
			
			if (mObj != null && mObj instanceof ViewPageContainer) {
				ViewPageContainer mViewPage = (ViewPageContainer) mObj;
				
				if (mViewPage.mStepInfo != null) {
					if (mViewPage.mStepInfo.mStepId > 0) {
						loIntent.putExtra(KEY_STEP_INFO_ID, mViewPage.mStepInfo.mStepId);
					}
				}
			}
		}
	}
	
	public static long getStepInfoId(Bundle loBundle) {
		long nwStepInfoId = 0;
		
		if (loBundle != null) {
			nwStepInfoId = loBundle.getLong(KEY_STEP_INFO_ID, 0);
		}
		
		return nwStepInfoId;
	}
}
