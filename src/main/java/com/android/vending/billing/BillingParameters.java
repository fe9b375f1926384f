/*
 * What QueryBillingTask asks the billing service about: one in-app product (sku) of this app
 * (packageName), through the bound service.
 */
package com.android.vending.billing;

public class BillingParameters {

	private final String sku;
	private final String packageName;
	private final IInAppBillingService service;

	public BillingParameters(String sku, String packageName, IInAppBillingService service) {
		this.sku = sku;
		this.packageName = packageName;
		this.service = service;
	}

	public String getSku() {
		return sku;
	}

	public String getPackageName() {
		return packageName;
	}

	public IInAppBillingService getService() {
		return service;
	}
}
