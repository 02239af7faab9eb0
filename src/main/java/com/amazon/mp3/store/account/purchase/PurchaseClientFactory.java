package com.amazon.mp3.store.account.purchase;

import android.content.Context;

import com.amazon.mp3.config.Configuration;

/**
 * Factory used to get a new {@link PurchaseClient}.
 */
public class PurchaseClientFactory {
  /**
   * Returns a new {@link PurchaseClient} for purchase, using {@link Context} to
   * retrieve the underlying purchase service.
   * @param context the {@link Context} with which to get the purchase service.
   * @return PurchaseClient the new purchase client.
   */
  public static PurchaseClient createPurchaseClient(Context context) {
	  // Region decides the client type: Cirrus where the locale supports it, the partner service
	  // everywhere else.
	  if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
		  return new CirrusPurchaseClient(context);	  
	  }
	  else {
		  // Returns a partner service purchase client where Cirrus is not supported
		  return new PartnerServicePurchaseClient(context);
	  }
  }

  /**
   * Returns a new {@link PurchaseClient} for partner service purchase.
   * @param context the {@link Context} 
   * @return PurchaseClient the new purchase client.
   */
  public static PurchaseClient createPartnerServiceClient(Context context) {
	  // Always gives the partner service client, whatever the region.
	  return new PartnerServicePurchaseClient(context);
  }
}
