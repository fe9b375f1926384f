/*
 * Stand-in for the SurveyMonkey Android SDK, com.surveymonkey.surveymonkeyandroidsdk.utils.SMError, which no
 * registry serves here. Only the members the app calls: the error the SDK puts into its result intent as the
 * serializable extra "smError", with a numeric code and a description.
 */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String description;

	public SMError(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getDescription() {
		return description;
	}
}
