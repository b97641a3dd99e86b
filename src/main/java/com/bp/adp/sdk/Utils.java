/*
 * Static helpers that set an activity's slide-in-from-bottom enter animation or
 * slide-out-to-bottom exit animation; a null activity is ignored.
 */
package com.bp.adp.sdk;

import android.app.Activity;

public class Utils {
	public static void activitySlideIn(Activity inActivity){
		if(inActivity != null){
			inActivity.overridePendingTransition(R.anim.abp_slide_in_from_bottom,
					R.anim.abp_no_change_animation);
		}
	}
	
	public static void activitySlideOut(Activity outActivity){
		if(outActivity != null){
			outActivity.overridePendingTransition(R.anim.abp_no_change_animation,
					R.anim.abp_slide_out_to_bottom);
		}
	}
}
