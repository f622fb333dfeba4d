/*
 * Connects the game's native store layer to the Google Play in-app billing service and the
 * licensing checker. The constructor binds the service and queues a replay of purchases saved in
 * shared preferences; product lookups, purchases, restores and consumes then run as tasks on the
 * base class's work queue. Results come back either from those tasks or from the buy screen
 * through onActivityResult, and each is reported as a RequestImpl via onRequestStateChanged. The
 * keys in the preferences file are purchase JSON strings, so purchases that were never finished or
 * consumed survive a restart.
 */
package com.g5e.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStoreLegacy extends KDStoreBase implements KDNativeContext.OnResultListener, ServiceConnection {
	/** individual static IDs for each instance for onActivityResult() routing */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222, ACTIVITY_REQUEST_CODE_LAST = 3333;
	
	/**
	 * Starts at the upper bound so that the first generateRequestId call wraps it to
	 * ACTIVITY_REQUEST_CODE_FIRST.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
	
	/**
	 * Set and cleared only by the ServiceConnection callbacks. The queued tasks read it from the
	 * work queue thread.
	 */
	private IInAppBillingService m_Service;
	/**
	 * Maps purchase JSON to a boolean. True means a consume is pending and must be retried. False
	 * means the purchase was delivered but the game has not finished it yet.
	 */
	final SharedPreferences m_UnfinishedPurchases;
	
	/**
	 * A key mapped to null marks a query that is still running. A non-null Bundle is a query
	 * result waiting for the next GetProduct call to pick it up.
	 */
	final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
	final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
	/**
	 * Keyed by the activity request code, so onActivityResult can find the request that launched
	 * the buy screen.
	 */
	final Map<Integer, RequestImpl> m_Requests = new HashMap<Integer, RequestImpl>();
	
	public KDStoreLegacy(final KDNativeStore.Context context) throws JSONException {
		super(context);
		
		// Each preferences entry is removed only when FinishPurchase is called without consume or
		// when a consume succeeds. Entries that cannot be parsed are also removed during the
		// replay below.
		m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName()+".unfinished", 0);

		List<ResolveInfo> list = context.getNative().getActivity().getPackageManager().queryIntentServices(m_ServiceIntent, 0);
		if (list == null || list.isEmpty()) {
			// Fails when no service resolves m_ServiceIntent, before anything is bound or
			// registered.
			throw new KDNativeError(27);
		}
		context.getNative().getActivity().bindService(m_ServiceIntent, this, android.content.Context.BIND_AUTO_CREATE);
		context.getNative().onResultListeners.add(this);

		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() {
				// wait until the billing service is bound
				while (!m_WorkQueue.isShutdown() && m_Service == null) {
					Thread.yield();
				}

				// Entries marked true are sent to consume again. Entries marked false are reported
				// to the game in state 0 with their receipt, so it can call FinishPurchase on
				// them.
				for(String purchaseData : m_UnfinishedPurchases.getAll().keySet()) {
					try {
						JSONObject json = new JSONObject(purchaseData);
						String id = json.getString("productId");
						RequestImpl request = new RequestImpl(id);
						request.SetState(0, purchaseData, null);
						if (m_UnfinishedPurchases.getBoolean(purchaseData, false)) {
							FinishPurchase(request, true);
						} else {
							context.onRequestStateChanged(request);
						}
					} catch(Throwable e) {
						e.printStackTrace();
						// Drops an entry that cannot be parsed or processed, so it is not replayed
						// on every start.
						m_UnfinishedPurchases.edit().remove(purchaseData).commit();
					}
				}
			}
		});		
	}
	
	@Override
	public void Close() {
		// Undoes the listener registration and the service binding done in the constructor.
		m_Context.getNative().onResultListeners.remove(this);
		m_Context.getNative().getActivity().unbindService(this);
		super.Close();
	}
	
	@Override
	public KDNativeStore.Product GetProduct(final String productID) {
		// The caller is expected to poll. The first call queues a query and throws 5, and later
		// calls throw 5 while the query runs. The first call after the result arrives moves it
		// into m_Products and still throws 5. Only a later call returns the product, or throws 24
		// if parsing had failed.
		if (!m_Products.containsKey(productID)) {
			Bundle bundle = m_ProductRequests.get(productID);
			if (bundle != null) {
				m_ProductRequests.remove(productID);

				int code = getResponseErr(getResponseCodeFromBundle(bundle));
				if (code != 0) {
					// The stored response code is turned into a native error only once, because
					// the Bundle has already been removed from the map at this point.
					throw new KDNativeError(code);
				}
				try {
					final ArrayList<String> details = bundle.getStringArrayList("DETAILS_LIST");
					for(final String product : details) {
						m_Products.put(productID, new ProductImpl(new JSONObject(product)));
					}
				} catch (Throwable e) {
					e.printStackTrace();
					// Caches null so that every later call fails with 24 instead of querying
					// again.
					m_Products.put(productID, null);
				}
			} else if (!m_ProductRequests.containsKey(productID)) {
				final ArrayList<String> query = new ArrayList<String>();
				query.add(productID);
				final Bundle skusBundle = new Bundle();
				skusBundle.putStringArrayList("ITEM_ID_LIST", query);

				// The null placeholder stops repeated calls from queuing duplicate queries until
				// the worker stores a result.
				m_ProductRequests.put(productID, null);
				m_WorkQueue.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Bundle skuDetails = m_Service.getSkuDetails(3, m_Context.getNative().getActivity().getPackageName(), "inapp", skusBundle);
							if (!areDetailsInBundle(skuDetails)) {
								// When the inapp query returns no details, the same SKU is tried
								// as a subscription through API version 6.
								skuDetails = m_Service.getSkuDetails(6, m_Context.getNative().getActivity().getPackageName(), "subs", skusBundle);
								if (!areDetailsInBundle(skuDetails)) {
									int response = m_Service.isBillingSupported(3, m_Context.getNative().getActivity().getPackageName(), "inapp");
									if (response == 0) {
										// When neither query finds the SKU but billing reports
										// success, 4 is stored instead, so GetProduct still
										// reports an error instead of treating the lookup as
										// valid.
										response = 4;
									}
									skuDetails.putInt("RESPONSE_CODE", response);
								}
							}
							m_ProductRequests.put(productID, skuDetails);
						} catch (Throwable e) {
							e.printStackTrace();
							// Removing the placeholder lets the next GetProduct call start a new
							// query.
							m_ProductRequests.remove(productID);
						}
					}
				});
			}
			throw new KDNativeError(5);
		}
		KDNativeStore.Product product = m_Products.get(productID);
		if (product == null) {
			throw new KDNativeError(24);
		}
		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product) {
		final int requestId = generateRequestId();
		final RequestImpl request = new RequestImpl(product.GetID()) {
			@Override
			public void run() {
				try {
					// Not null only when the product belongs to a configured subscription group.
					// The owned subscriptions from that group are then passed as skusToReplace.
					ArrayList<String> group = findStringGroup(m_SubscriptionGroups, product.GetID());//gets other subscriptions in the group
					Bundle extras = null;

					if (group != null) {
						//obtain current subscription IDs that belong to our group
						final ArrayList<String> oldSubscriptionIds = new ArrayList<String>();
						final Bundle subpurch = m_Service.getPurchases(6, m_Context.getNative().getActivity().getPackageName(), "subs", null);
						for (String id : subpurch.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
							if (group.contains(id)) {
								oldSubscriptionIds.add(id);
							}
						}

						extras = new Bundle();
						extras.putStringArrayList("skusToReplace", oldSubscriptionIds);
					}

					//launch the billing panel
					Bundle bundle = null;
					// Products whose JSON has no "type" field are bought as inapp items. Any other
					// type goes through the subscription call with the replace extras.
					if (((JSONObject)product.GetNativeObject()).optString("type", "inapp").equals("inapp")) {
						bundle = m_Service.getBuyIntent(3, m_Context.getNative().getActivity().getPackageName(), product.GetID(), "inapp", null);
					} else {
						bundle = m_Service.getBuyIntentExtraParams(6, m_Context.getNative().getActivity().getPackageName(), product.GetID(), "subs", null, extras);
					}

					int code = getResponseCodeFromBundle(bundle);

					if (code == 0) {
						PendingIntent pending = bundle.getParcelable("BUY_INTENT");
						// The request code matches the key in m_Requests. After a successful
						// launch the task returns without notifying, because onActivityResult
						// reports the outcome.
						m_Context.getNative().getActivity().startIntentSenderForResult(pending.getIntentSender(), requestId, new Intent(), 0, 0, 0);
						return;
					}
					SetState(1, getResponseDesc(code));
				} catch (Throwable e) {
					e.printStackTrace();
					SetState(1, e.getLocalizedMessage());
				}
				m_Context.onRequestStateChanged(this);
			}
		};
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);
		return request;
	}
	
	@Override
	public void FinishPurchase(final KDNativeStore.Request purchaseRequest, boolean consumePurchase) {
		// A request that ended in an error state has no receipt, since the two-argument SetState
		// clears it, so this call does nothing for it.
		final String purchaseData = purchaseRequest.GetReceipt();
		if (purchaseData == null) {
			return;
		}
		
		if (!consumePurchase) {
			m_UnfinishedPurchases.edit().remove(purchaseData).commit();
		} else {
			try {
				// important: remember which purchases to reconsume for unexpected cases (e.g. android caused exit)
				m_UnfinishedPurchases.edit().putBoolean(purchaseData, true).commit();
				ConsumePurchaseAsync(purchaseData);
			} catch (Throwable e) {
				e.printStackTrace();
				// Reached mainly when the receipt is not valid JSON and ConsumePurchaseAsync
				// cannot parse it.
				throw new KDNativeError(18);
			}
		}
	}
	
	private void ConsumePurchaseAsync(final String purchaseData) throws JSONException {
		final JSONObject purchase = new JSONObject(purchaseData);
		// Falls back to "purchaseToken" when the receipt has no "token" field.
		final String token = purchase.optString("token", purchase.optString("purchaseToken"));
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() {
				// Retries until the consume is accepted or the work queue shuts down. Each failed
				// attempt waits one second before the next try.
				while(!m_WorkQueue.isShutdown()) {
					try {
						int result = m_Service.consumePurchase(3, m_Context.getNative().getActivity().getPackageName(), token);
						
						//an item that is no longer owned counts as consumed; other failures are retried after a pause
						if (result != 0 && result != 8) {
							Thread.sleep(1000);
							throw new Exception("Error consuming '"+purchase.optString("productId")+"': "+getResponseDesc(result));
						}
						
						// The persisted entry is removed only after the service accepts the
						// consume.
						m_UnfinishedPurchases.edit().remove(purchaseData).commit();
						break;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public KDNativeStore.Request RestorePurchases() {
		final int requestId = generateRequestId();
		final RequestImpl request = new RequestImpl(null) {
			@Override
			public void run() {
				try {
					final Bundle subpurch = m_Service.getPurchases(6, m_Context.getNative().getActivity().getPackageName(), "subs", null);
					// The subscription query's response code is ignored. Only the inapp query
					// decides whether the restore request ends in state 2 or state 1.
					run(subpurch);
					final Bundle purchases = m_Service.getPurchases(3, m_Context.getNative().getActivity().getPackageName(), "inapp", null);
					int result = run(purchases);
					if (result == 0) {
						SetState(2, null);
					} else {
						SetState(1, getResponseDesc(result));
					}
					
					if (m_Context.getNative().getActivity().getPackageName().endsWith(".full")) {
						// Runs on the work queue thread and blocks it until the license callback
						// responds. A denial replaces the state set just above.
						CheckAppLicense(this);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					SetState(1, e.getLocalizedMessage());
				}
				m_Context.onRequestStateChanged(this);
			}
			
			private int run(final  Bundle purchases) {
				final int code = getResponseCodeFromBundle(purchases);
				if (code == 0) {
					final ArrayList<String> items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					final ArrayList<String> datas = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					final ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The three lists are read by the same index. Each entry with purchaseState 0
					// that passes verification is reported as its own request in state 2. A
					// failure on one entry is logged and skipped.
					for(int i=0 ;i!=datas.size(); i++) {
						try {
							String id = items.get(i);
							String purchaseData = datas.get(i);
							String signature = signatures.get(i);

							JSONObject purchase = new JSONObject(purchaseData);
							int purchaseState = purchase.optInt("purchaseState");
							if (purchaseState == 0) {
								verifyPurchase(m_PublicKey, purchaseData, signature);
								RequestImpl request = new RequestImpl(id);
								request.SetState(2, purchaseData, signature);
								m_Context.onRequestStateChanged(request);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
				return code;
			}
		};
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);
		
		return request;
	}
	
	private void CheckAppLicense(final RequestImpl request) throws InterruptedException {
		LicenseCheckerCallback callback = new LicenseCheckerCallback() {
			@Override
			public synchronized void allow(int policyReason) {
				if (policyReason == Policy.LICENSED) {
					// A licensed app is reported as a synthetic purchase of "<package>.unlock" in
					// state 2.
					RequestImpl full = new RequestImpl(m_Context.getNative().getActivity().getPackageName() + ".unlock");
					full.SetState(2, null);
					m_Context.onRequestStateChanged(full);
				}
				notify();
			}
			
			@Override
			public synchronized void dontAllow(int policyReason) {
				if (policyReason == Policy.NOT_LICENSED) {
					request.SetState(1, m_Context.getString("purchase_from_%s").replaceAll("%s", GetTitle()));
				} else {
					request.SetState(1, m_Context.getString("service_offline"));
				}
				notify();
			}
			
			@Override
			public synchronized void applicationError(int errorCode) {
				final String[] errors = { "Unknown error", "Invalid package name", "Non-matching UID", "Not market-managed", "Check in-progress", "Invalid public key", "Missing permission" };
				// The errorCode value is used directly as an index into this message table.
				request.SetState(1, errors[errorCode]);
				notify();
			}
		};

		final LicenseChecker checker = new LicenseChecker(m_Context.getNative().getActivity(), new StrictPolicy(), m_PublicKey);
		// block until the callback reports a result
		synchronized (callback) {
			checker.checkAccess(callback);
			callback.wait();
		}
		checker.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		m_Service = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The accepted range is the same one generateRequestId produces, 2222 to 3332, so results
		// meant for other listeners are ignored.
		if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST) {
			return;
		}

		String productId = null;
		// A code with no stored request, for example after a restart cleared m_Requests, gets a
		// new request. Its product ID is read from the returned purchase data, or stays null if
		// that fails.
		if (!m_Requests.containsKey(requestCode)) {
			try {
				productId = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
			} catch(Throwable e) {
			}
			m_Requests.put(requestCode, new RequestImpl(productId));
		}
		
		RequestImpl request = m_Requests.get(requestCode);
		try {
			// A cancelled activity is mapped straight to code 1 without reading the extras. Any
			// other result code uses RESPONSE_CODE, which counts as 0 when absent.
			final int code = (resultCode != Activity.RESULT_CANCELED) ? getResponseCodeFromBundle(data.getExtras()) : 1;
			if (resultCode == Activity.RESULT_OK && code == 0) {
				final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				verifyPurchase(m_PublicKey, purchaseData, dataSignature);
				// Persisted as false (delivered but unfinished) before the game is notified, so a
				// restart replays the receipt until FinishPurchase is called.
				m_UnfinishedPurchases.edit().putBoolean(purchaseData, false).commit();
				request.SetState(0, purchaseData, dataSignature);
			} else if (code == 1) {
				request.SetState(3, getResponseDesc(code));
			} else {
				request.SetState(1, getResponseDesc(code));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			request.SetState(1, e.getLocalizedMessage());
		}
		m_Context.onRequestStateChanged(request);
	}

	/**
	 * Returns 2222 through 3332 in turn. For example, 3332 + 1 = 3333 reaches the upper bound and
	 * wraps back to 2222.
	 */
	private static int generateRequestId() {
		int id = m_RequestSerialNo + 1;
		if (id >= ACTIVITY_REQUEST_CODE_LAST) {
			id = ACTIVITY_REQUEST_CODE_FIRST;
		}
		m_RequestSerialNo = id;
		return id; 
	}

	/**
	 * Accepts the response code as either an Integer or a Long. A missing key counts as 0.
	 */
	private static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		
		if (code == null) return 0;
		else if (code instanceof Integer) return ((Integer) code).intValue();
		else if (code instanceof Long) return (int) ((Long) code).longValue();
		else throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
	}

	static private boolean areDetailsInBundle(Bundle bundle) {
		if(bundle == null) {
			return false;
		}
		final ArrayList<String> details = bundle.getStringArrayList("DETAILS_LIST");
		if(details == null) {
			return false;
		}
		return !details.isEmpty();
	}
	
	static class ProductImpl extends KDNativeStore.Product {
		
		final JSONObject m_json;
		ProductImpl(final JSONObject json) {
			m_json = json;
		}

		@Override
		public Object GetNativeObject() {
			return m_json;
		}

		@Override
		public String GetID() {
			return m_json.optString("productId");
		}
		
		@Override
		public String GetIconURL() {
			return m_json.optString("iconUrl");
		}
		
		@Override
		public String GetLocalizedTitle() {
			return m_json.optString("title");
		}

		@Override
		public String GetLocalizedDescription() {
			return m_json.optString("description");
		}

		@Override
		public String GetLocalizedPrice() {
			return m_json.optString("price");
		}
		
		@Override
		public String GetCurrencyCode() {
			return m_json.optString("price_currency_code");
		}

		@Override
		public int GetRewardAmount() {
			return 0;//none in google play
		}
	}

	/**
	 * A Runnable so that BeginPurchase and RestorePurchases can run their anonymous subclasses on
	 * the work queue. The base run does nothing.
	 */
	static class RequestImpl extends KDNativeStore.Request implements Runnable {

		/**
		 * Holds the receipt and signature. It is also what GetNativeObject returns to the native
		 * side.
		 */
		final Bundle m_data = new Bundle();
		/**
		 * Stays -1 until one of the SetState overloads is called.
		 */
		private int m_state = -1;
		private String m_error;
		final String m_productId;
		
		RequestImpl(final String productId) {
			m_productId = productId;
		}
		
		@Override
		public void run() {
		}
		
		@Override
		public Object GetNativeObject() {
			return m_data;
		}
		
		/**
		 * Error form: removes any stored receipt and signature, so GetReceipt returns null
		 * afterwards.
		 */
		final synchronized void SetState(int state, final String error) {
			m_state = state;
			m_error = error;
			
			m_data.remove("INAPP_PURCHASE_DATA");
			m_data.remove("INAPP_DATA_SIGNATURE");
		}

		/**
		 * Success form: clears the error and stores both strings, which makes GetReceipt and
		 * GetOrderID usable.
		 */
		final synchronized void SetState(int state, final String purchaseData, final String dataSignature) {
			m_state = state;
			m_error = null;
			
			m_data.putString("INAPP_PURCHASE_DATA", purchaseData);
			m_data.putString("INAPP_DATA_SIGNATURE", dataSignature);
		}
		
		@Override
		public synchronized String GetOrderID() throws JSONException {
			// Throws JSONException when there is no receipt or it has no "orderId".
			return new JSONObject(GetReceipt()).getString("orderId");
		}

		@Override
		public synchronized String GetProductID() {
			return m_productId;
		}

		@Override
		public synchronized String GetReceipt() {
			return m_data.getString("INAPP_PURCHASE_DATA");
		}

		@Override
		public synchronized int GetState() {
			return m_state;
		}

		@Override
		public synchronized String GetLocalizedError() {
			return m_error;
		}
	}
}
