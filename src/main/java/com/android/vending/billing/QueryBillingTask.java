/*
 * Asks the billing service (In-app Billing v3) about one in-app product: its details (the SKU
 * details JSON with title, description and price) and whether this account owns it. Off the main
 * thread; the delegate gets the answer code and the details (null when the store lists none).
 * Answer codes: 2 = owned (purchased), 0 = not owned, 1 = no answer from the service.
 */
package com.android.vending.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;

public class QueryBillingTask extends AsyncTask<BillingParameters, Void, Integer> {

	public interface QueryBillingDelegate {
		void queryComplete(Integer responseCode, JSONObject jsonDetails);
	}

	private static final int BILLING_API_VERSION = 3;
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int PURCHASE_STATE_PURCHASED = 0;

	private static final int QUERY_NOT_PURCHASED = 0;
	private static final int QUERY_ERROR = 1;
	private static final int QUERY_PURCHASED = 2;

	private QueryBillingDelegate delegate;
	private JSONObject jsonDetails = null;

	public QueryBillingTask(QueryBillingDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Integer doInBackground(BillingParameters... params) {
		BillingParameters p = params[0];
		IInAppBillingService service = p.getService();
		if (service == null) {
			Log.i(getClass().getSimpleName(), "No billing service");
			return QUERY_ERROR;
		}
		try {
			ArrayList<String> skus = new ArrayList<String>();
			skus.add(p.getSku());
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service.getSkuDetails(BILLING_API_VERSION, p.getPackageName(), "inapp", query);
			if (details != null && details.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
				if (list != null) {
					for (String s : list) {
						JSONObject o = new JSONObject(s);
						if (p.getSku().equals(o.optString("productId"))) {
							jsonDetails = o;
						}
					}
				}
			}

			Bundle owned = service.getPurchases(BILLING_API_VERSION, p.getPackageName(), "inapp", null);
			if (owned == null || owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
				Log.i(getClass().getSimpleName(), "getPurchases failed");
				return QUERY_ERROR;
			}
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (purchases != null) {
				for (String s : purchases) {
					JSONObject o = new JSONObject(s);
					if (p.getSku().equals(o.optString("productId")) && o.optInt("purchaseState", -1) == PURCHASE_STATE_PURCHASED) {
						Log.i(getClass().getSimpleName(), "Purchased: " + p.getSku());
						return QUERY_PURCHASED;
					}
				}
			}
			Log.i(getClass().getSimpleName(), "Not purchased: " + p.getSku());
			return QUERY_NOT_PURCHASED;
		} catch (Exception e) {
			e.printStackTrace();
			return QUERY_ERROR;
		}
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		if (delegate != null) {
			delegate.queryComplete(responseCode, jsonDetails);
		}
	}
}
