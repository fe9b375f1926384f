/*
 * Stand-in for the SurveyMonkey Android SDK, com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey, which no
 * registry serves here. Only the members the app calls. The survey service is not rebuilt: the request to
 * show a survey is logged (tag "SurveyMonkey") and no survey screen opens, so no result comes back to the
 * activity (the SDK's result extras would be "smRespondent" on success and "smError", an SMError, on failure).
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class SurveyMonkey {

	public SurveyMonkey() {
	}

	public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash, JSONObject customVariables) {
		Log.i(getClass().getSimpleName(), "Survey " + surveyHash + " requested by " + activity.getClass().getSimpleName()
				+ " (request " + requestCode + ", custom variables " + customVariables + "); no survey service here");
	}
}
