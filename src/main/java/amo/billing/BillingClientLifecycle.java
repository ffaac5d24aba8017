/*
 * Keeps one process-wide Play Billing client tied to a lifecycle owner and republishes its results
 * as LiveData. ON_CREATE builds and connects the client through recreateBC. The setup callback
 * then fires readyEvent and, on success, runs queryPurchases. Both that query and
 * onPurchasesUpdated pass their list to processPurchases, which posts it to purchaseUpdateEvent
 * and purchases. SKU detail answers reaching onSkuDetailsResponse are re-keyed by SKU into
 * skusWithSkuDetails. Every billing call goes through the billingClient field, which only
 * recreateBC assigns, so ON_CREATE must run before any other method touches the client.
 */
package amo.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientLifecycle implements
	LifecycleObserver,
	BillingClientStateListener,
	PurchasesUpdatedListener,
	SkuDetailsResponseListener
{
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile BillingClientLifecycle instance;
	/**
	 * One-shot channel: through SingleLiveEvent an observer gets each posted list once, while
	 * purchases replays its last value to every new observer.
	 */
	public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /**
     * Set with setValue, which SingleLiveEvent marks as main-thread only; it carries "ready" after
     * any setup result and "disconnected" when the service drops.
     */
    public SingleLiveEvent<String> readyEvent = new SingleLiveEvent<>();
	
	public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
	/**
	 * Replaced as a whole on each OK SKU response, never merged with the previous map.
	 */
	public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();
	
	private BillingClient billingClient;
    private int retryCount = 0;

	private Application application;
	
	private BillingClientLifecycle(Application application) {
		this.application = application;
	}
	
	/* Returns the single shared instance, creating it with the given [Application] on first use. */
	public static BillingClientLifecycle getInstance(Application application) {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from building two instances. Later calls ignore their
		// application argument.
		if (instance == null) {
			synchronized (BillingClientLifecycle.class) {
				if (instance == null) {
					instance = new BillingClientLifecycle(application);
				}
			}
		}
		return instance;
	}
	
	/* Goal: to create a new BillingClient if one is needed, and start a connection, or
	 just query purchases when an existing BillingClient is already connected. */
	/**
	 * ON_CREATE:
	 * Calls recreateBC();
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void create() {
		recreateBC();
	}
	
	public void recreateBC() {
		// A connected client is reused and only its purchases are refreshed, so no second
		// connection is opened.
		if (billingClient != null && billingClient.isReady()) {
				queryPurchases();
			} else {
				// Otherwise a new client replaces the field, with this object as its purchases
				// listener; the library requires enablePendingPurchases before build.
				billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
				
				if (!billingClient.isReady()) {
					Log.d("CastieBilling", "Start connection...");
					// Connecting is asynchronous; the outcome arrives later in
					// onBillingSetupFinished.
					billingClient.startConnection(this);
				}
			}
	}
	
	/**
	 * ON_DESTROY:
	 * Ends the BillingClient connection if it is ready.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void destroy() {
		if (this.billingClient.isReady()) {
			this.billingClient.endConnection();
		}
	}
	
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Fires for every setup result, failures included, so observers cannot treat "ready" as a
		// successful connection.
		readyEvent.setValue("ready");
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// The billing client is ready. Query current purchases here.
			queryPurchases();
		}
	}
	
	@Override
	public void onBillingServiceDisconnected() {
        readyEvent.setValue("disconnected");
	}
	
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		// With no result nothing is posted, and the previous map stays in place.
		if (billingResult == null) return;
		
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
				if (skuDetailsList == null) {
					// An OK response without a list clears the details to an empty map instead of
					// keeping stale entries.
					skusWithSkuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
				} else {
					Map<String, SkuDetails> newSkusDetailList = new HashMap<>();
					for (SkuDetails skuDetails : skuDetailsList) {
						// If two entries share a SKU id, the later one wins.
						newSkusDetailList.put(skuDetails.getSku(), skuDetails);
					}
					skusWithSkuDetails.postValue(newSkusDetailList);
					int skuDetailsCount = newSkusDetailList.size();
					// Logs only for exactly three distinct SKUs, e.g. two results log nothing.
					if (skuDetailsCount == 3) {
						Log.i("CastieBilling", "onSkuDetailsResponse: Found " + skuDetailsCount + " SkuDetails");
					}
				}
		}
	}
	
	/* Queries the in-app purchases currently owned, if the BillingClient is ready. */
	public void queryPurchases() {
		if (billingClient.isReady()) {
			// A synchronous query of in-app products only; subscriptions are not included.
			Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			if (result == null) {
				// A null result and a null list both end in processPurchases(null), so observers
				// receive null rather than an empty list.
				processPurchases(null);
			} else {
				if (result.getPurchasesList() == null) {
					processPurchases(null);
				} else {
					processPurchases(result.getPurchasesList());
				}
			}
		}
	}
	
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		billingClient.isReady();
		// Returns only the launch response code; the purchase outcome arrives later through
		// onPurchasesUpdated.
		BillingResult result = billingClient.launchBillingFlow(activity, params);
		int responseCode = result.getResponseCode();
		String debugMessage = result.getDebugMessage();
		return responseCode;
	}
	
	public void consumeNow(Purchase purchase, ConsumeParams consumePro, ConsumeResponseListener listener) {
		billingClient.consumeAsync(consumePro, listener);
	}
	
	public void querySkuDetails() {
	}
	
	/**
     * Called by the BillingLibrary when new purchases are detected.
     */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult == null) {
			return;
		}
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		// Any other code posts nothing, so observers keep the previous purchases.
		if (responseCode == BillingClient.BillingResponseCode.OK) {
				if (purchases == null) {
					processPurchases(null);
				} else {
					processPurchases(purchases);
				}
		}
	}
	
	private void processPurchases(List<Purchase> purchasesList) {
		// postValue allows calls from any thread; several posts before the main thread runs can
		// merge, so only the latest list is delivered.
		purchaseUpdateEvent.postValue(purchasesList);
		purchases.postValue(purchasesList);
		// A null list skips the acknowledgement loop.
		if (null != purchasesList) {
			checkAcknowledgements(purchasesList);
		}
	}
	
	// checkAcknowledgements: reads the acknowledgement state of each purchase
	private static void checkAcknowledgements(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			purchase.isAcknowledged();
		}
	}
	
	/**
     * Starts an asynchronous query of sku details.
     */
	public void querySkuDetailsAsync(
		final SkuDetailsParams skuDetailsParams,
		final SkuDetailsResponseListener skuDetailsResponseListener) {
		// Results go to the caller's listener, not to onSkuDetailsResponse, unless the caller
		// passes this instance.
		billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);
	}
	
	public void acknowledgePurchase(String purchaseToken) {
		AcknowledgePurchaseParams acknowledgePurchaseParams =
			AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
		// The outcome is only logged; nothing is retried or published to the LiveData fields.
		billingClient.acknowledgePurchase(acknowledgePurchaseParams,
			new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Log.d("CastieBilling", "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
				}
			});
	}
}
