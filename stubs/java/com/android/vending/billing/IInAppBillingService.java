/*
 * Stand-in for Google Play In-app Billing v3, com.android.vending.billing.IInAppBillingService: in the real
 * world an AIDL interface whose service the Play Store app serves; no registry serves it. It keeps the shape
 * generated code has and the app calls: an abstract Stub (a Binder implementing the interface) and
 * Stub.asInterface(IBinder). asInterface gives null for null, the Stub itself for a binder in this process,
 * and for any other binder the store's side, which is not rebuilt here and answers for an account that has
 * paid for nothing (response codes and bundle keys of Billing v3):
 *  - isBillingSupported: RESULT_OK (0) for API 3 and up, else BILLING_UNAVAILABLE (3);
 *  - getSkuDetails: RESULT_OK with a DETAILS_LIST entry for each id of ITEM_ID_LIST: plain details JSON
 *    (productId, type, price "$0.99", price_amount_micros, price_currency_code, title = the id in words,
 *    description = the title); the store lists its products while the account owns none of them;
 *  - getPurchases: RESULT_OK with empty INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and
 *    INAPP_DATA_SIGNATURE_LIST (nothing owned);
 *  - getBuyIntent: ITEM_UNAVAILABLE (4) and no BUY_INTENT (a purchase request gives no purchase).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The store's side: an account that owns nothing; the products asked about are listed with plain details. */
		private static class Proxy implements IInAppBillingService {

			private static final int BILLING_RESPONSE_RESULT_OK = 0;
			private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
			private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
				if (skus != null) {
					for (String sku : skus) {
						StringBuilder title = new StringBuilder();
						for (String word : sku.split("[_\\s]+")) {
							if (!word.isEmpty()) {
								title.append(title.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
							}
						}
						try {
							details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$0.99")
									.put("price_amount_micros", 990000L).put("price_currency_code", "USD")
									.put("title", title.toString()).put("description", title.toString()).toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				result.putStringArrayList("DETAILS_LIST", details);
				return result;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
				return result;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return result;
			}
		}
	}
}
