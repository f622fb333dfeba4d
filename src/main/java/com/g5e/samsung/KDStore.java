/*
 * Connects the native store layer to the device's in-app purchase service. The constructor checks
 * the store app's version and signature, binds its IAP service, and resumes consuming purchases
 * that were saved as unfinished. Product details and consumption calls run on a single-thread work
 * queue, and GetProduct polls their results, throwing KD_EAGAIN until a result is ready. A
 * purchase starts the store's payment activity with a request code from a rotating range and is
 * completed in onActivityResult, which reports the new state to the context. FinishPurchase saves
 * a purchase before consuming it so that a later session can finish it, and RestorePurchases pages
 * through owned items on the work queue.
 */
package com.g5e.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.samsung.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;

/**
 * Holds the state shared by the binder callback thread, the work-queue thread and the caller's
 * thread: the connector, the bind flag, the product caches and the request-code map.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener
{
	private final KDNativeStore.Context m_Context;

	public KDStore(KDNativeStore.Context _Context)
	{
		m_Context = _Context;
		// The store app must be installed, at least the required version, and carry the expected
		// signature, otherwise construction fails before anything is bound or registered.
		if (!CheckGalaxyAppsPackage())
			throw new KDNativeError(27);

		// The preference file name is the class name plus ".unfinished". Each key is the JSON text
		// of a purchase whose consumption has not yet succeeded, and each value is true.
		m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);

		// The store registers for activity results before any purchase can start, because
		// purchases complete in onActivityResult.
		m_Context.getNative().onResultListeners.add(this);
		m_ServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				Log.i(StoreLogID, "IAP Service Disconnected...");
				m_IsServiceBinded = false;
				m_IapConnector = null;
				// Clearing these fields makes consumption loops wait and makes GetProduct throw
				// KD_EAGAIN until a new binding arrives.
				m_ServiceConn = null;
			}
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_IapConnector = IAPConnector.Stub.asInterface(service);
				if(m_IapConnector != null)
				{
					Log.i(StoreLogID, "IAP Service connected success");
					m_IsServiceBinded = true;
				}
				else
				{
					Log.i(StoreLogID, "IAP Service connection failed");
					m_IsServiceBinded = false;
				}
			}
		};

		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(GALAXY_PACKAGE_NAME, IAP_SERVICE_NAME));
		// Binding is asynchronous, so m_IsServiceBinded stays false until onServiceConnected runs.
		// Calls made right after construction see KD_EAGAIN or wait in their work loops.
		_Context.getNative().getActivity().bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);

		// resume consumption of purchases that were not finished in a previous session
		for (String receipt : m_UnfinishedPurchases.getAll().keySet())
		{
			try
			{
				String productID = new JSONObject(receipt).getString("mItemId");
				RequestImpl request = new RequestImpl(productID);
				request.SetData(receipt);
				// A pending purchase is reported as PURCHASED so that GetReceipt returns a receipt
				// for it, since GetReceipt requires PURCHASED or RESTORED.
				request.SetState(KD_STORE_PURCHASED, null);

				ConsumeProductAsync(request);
				m_Context.onRequestStateChanged(request);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
				// An entry that cannot be parsed is dropped, so it is not retried on every launch.
				m_UnfinishedPurchases.edit().remove(receipt).commit();
			}
		}
	}

	public void Close()
	{
		m_Context.getNative().onResultListeners.remove(this);
		m_Context.getNative().getActivity().unbindService(m_ServiceConn);
	}

	public String GetTitle()
	{
		return "Galaxy Store";
	}

	public String GetAppLink()
	{
		return "http://apps.samsung.com/appquery/appDetail.as?appId=" + m_Context.getNative().getActivity().getPackageName();
	}

	/**
	 * Works as a poll. The first call for an ID records a placeholder, starts the lookup and
	 * throws KD_EAGAIN. Calls made while the lookup runs throw KD_EAGAIN again. The first call
	 * after the result arrives consumes that result, and from then on the cached product is
	 * returned, or KD_ENOENT if the product is known to be absent.
	 */
	public KDNativeStore.Product GetProduct(final String _ProductID)
	{
		if (!m_IsServiceBinded)
			throw new KDNativeError(KDNativeError.KD_EAGAIN);

		if (!m_Products.containsKey(_ProductID))
		{
			Bundle bundle = m_ProductRequests.get(_ProductID);
			if (bundle != null)
			{
				m_ProductRequests.remove(_ProductID);
				int code = bundle.getInt("STATUS_CODE");
				// Each mapped failure code removes the stored result and throws. The next call for
				// this ID then finds no entry and starts a fresh lookup.
				if (code == IAP_ERROR_NOT_AVAILABLE_SHOP)
					throw new KDNativeError(KDNativeError.KD_ENOSYS);
				else if (code == IAP_ERROR_SOCKET_TIMEOUT)
					throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
				else if (code == IAP_ERROR_CONNECT_TIMEOUT)
					throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
				else if (code == IAP_ERROR_NETWORK_NOT_AVAILABLE)
					throw new KDNativeError(KDNativeError.KD_ENOTCONN);
				else if (code == IAP_ERROR_PRODUCT_DOES_NOT_EXIST)
					throw new KDNativeError(KDNativeError.KD_ENOENT);

				if (code == IAP_RESPONSE_RESULT_OK)
				{
					try
					{
						ArrayList<String> list = bundle.getStringArrayList("RESULT_LIST");
						for (String json : list)
							m_Products.put(_ProductID, new ProductImpl(new JSONObject(json)));
					}
					catch (Throwable throwable)
					{
						throwable.printStackTrace();
						// A null value caches "not available", so later calls skip the lookup and
						// throw KD_ENOENT at the end of this method.
						m_Products.put(_ProductID, null);
					}
				}
				else
					Log.i(StoreLogID, "Error in bundle: " + code);
			}
			else if (!m_ProductRequests.containsKey(_ProductID))
			{
				m_ProductRequests.put(_ProductID, null);
				RequestProductDetailsAsync(_ProductID);
			}
			// This is thrown on every path in this branch, even right after a product is cached,
			// so the caller must call again to receive the product.
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}

		KDNativeStore.Product product = m_Products.get(_ProductID);
		if (product == null)
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		return product;
	}

	public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product _Product)
	{
		// The request stays in the PURCHASING state until onActivityResult receives this request
		// code.
		RequestImpl request = new RequestImpl(_Product.GetID());
		int requestId = generateRequestId();
		m_Requests.put(requestId, request);

		StartPaymentActivity(requestId, _Product.GetID(), IAP_MODE_PRODUCTION);
		return request;
	}

	public void FinishPurchase(final KDNativeStore.Request _PurchaseRequest, boolean _ConsumePurchase)
	{
		RequestImpl request = (RequestImpl)_PurchaseRequest;

		String receipt = request.GetReceipt();
		// Only purchased or restored requests that have a purchase ID yield a receipt. Without a
		// receipt nothing is saved or consumed.
		if (_ConsumePurchase && receipt != null)
		{
			// remember the purchase until its consumption succeeds
			m_UnfinishedPurchases.edit()
				.putBoolean(request.GetNativeObject().toString(), true)
				.commit();
			ConsumeProductAsync(request);
		}
	}

	public KDNativeStore.Request RestorePurchases()
	{
		int requestId = generateRequestId();

		RequestImpl request = new RequestImpl(null)
		{
			public void run()
			{
				try
				{
					// Waits for the connector set by onServiceConnected, or stops waiting once the
					// queue is shut down.
					while (!m_WorkQueue.isShutdown() && m_IapConnector == null)
						Thread.yield();

					// The first call asks for page 1. If the response carries a next paging index,
					// for example "16", that value is passed on the next call. An empty or missing
					// index sets -1 and ends the loop.
					for (int state = 1; state > 0; )
					{
						Bundle ownedListBundle = m_IapConnector.getOwnedList(m_Context.getNative().getActivity().getPackageName(), "all", state, IAP_MODE_PRODUCTION);
						if (ownedListBundle == null)
						{
							SetState(KD_STORE_FAILED, "Unknown error");
							break;
						}

						int statusCode = ownedListBundle.getInt("STATUS_CODE");
						if (statusCode != IAP_RESPONSE_RESULT_OK)
						{
							String localizedError = GetErrorByCode(statusCode);
							SetState(KD_STORE_FAILED, localizedError != null ? localizedError : ownedListBundle.getString("ERROR_STRING"));
							break;
						}

						ArrayList<String> resultList = ownedListBundle.getStringArrayList("RESULT_LIST");
						if (resultList != null)
							for (String inbox : resultList)
							{
								JSONObject json = new JSONObject(inbox);
								RequestImpl request = new RequestImpl(json.optString("mItemId"));
								request.SetData(inbox);
								request.SetState(KD_STORE_RESTORED, null);

								// Each owned item is reported as its own RESTORED request. The
								// outer request is reported once, after the loop.
								m_Context.onRequestStateChanged(request);
							}

						String paging = ownedListBundle.getString("NEXT_PAGING_INDEX");
						if (paging != null && paging.length() > 0)
							state = Integer.parseInt(paging);
						else
							state = -1;
					}

					SetState(KD_STORE_RESTORED, null);
				}
				catch (Throwable tr)
				{
					tr.printStackTrace();
					SetState(KD_STORE_FAILED, tr.getLocalizedMessage());
				}

				m_Context.onRequestStateChanged(this);
			}
		};

		m_Requests.put(requestId, request);
		// The override of run() executes on the single work thread, after any tasks already queued
		// ahead of it.
		m_WorkQueue.execute(request);
		return request;
	}

	public void onActivityResult(int _RequestCode, int _ResultCode, Intent _Data)
	{
		// Accepts only codes that generateRequestId can produce (2222 through 3332), so results
		// for other activities are ignored.
		if (_RequestCode < ACTIVITY_REQUEST_CODE_FIRST || _RequestCode >= ACTIVITY_REQUEST_CODE_LAST)
			return;

		RequestImpl request = m_Requests.get(_RequestCode);
		// A result for a purchase this store did not begin, e.g. after the process was recreated.
		if (request == null)
			return;
		try
		{
			if(_ResultCode == Activity.RESULT_OK)
			{
				Bundle resultBundle = _Data.getExtras();
				int code = resultBundle.getInt("STATUS_CODE");
				try
				{
					if(code == IAP_RESPONSE_RESULT_OK)
					{
						request.SetData( resultBundle.getString("RESULT_OBJECT") );
						request.SetState(KD_STORE_PURCHASED, null);
					}
					else
					{
						// GetErrorByCode returns null for unmapped codes, in which case the
						// service's own error string is shown instead.
						String localizedError = GetErrorByCode(code);
						request.SetState( KD_STORE_FAILED, localizedError != null ? localizedError : resultBundle.getString("ERROR_STRING") );
					}
				}
				catch (Throwable tr)
				{
					tr.printStackTrace();
					request.SetState(KD_STORE_FAILED, tr.getLocalizedMessage());
				}
			}
			else if(_ResultCode == Activity.RESULT_CANCELED)
				request.SetState(KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
			else
				request.SetState(KD_STORE_FAILED, "Unknown error");
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
			request.SetState(KD_STORE_FAILED, tr.getLocalizedMessage());
		}
		// The context is notified in every outcome, including failures caught above.
		m_Context.onRequestStateChanged(request);
	}

	private boolean CheckGalaxyAppsPackage()
	{
		if (IsStoreInstalled())
		{
			if(IsStoreValid())
			{
				Log.i(StoreLogID, "StoreValid");
				return true;
			}
			else
				Log.i(StoreLogID, "Store security error");
		}
		return  false;
	}

	private boolean IsStoreInstalled()
	{
		PackageManager packageManager = m_Context.getNative().getActivity().getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_META_DATA);
			// A store app older than APPS_PACKAGE_VERSION is treated as not installed, and so is a
			// missing package.
			if(packageInfo.versionCode < APPS_PACKAGE_VERSION) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean IsStoreValid()
	{
		boolean retVal = false;
		try{
			final PackageManager pm = m_Context.getNative().getActivity().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
			// Only the first signature is compared, by its hashCode, against
			// APPS_SIGNATURE_HASHCODE. Any exception while reading it counts as invalid.
			int hashcode = packageInfo.signatures[0].hashCode();
			if(hashcode != APPS_SIGNATURE_HASHCODE) {
				retVal = false;
			}else {
				retVal = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	private void StartPaymentActivity(int requestCode, String _itemId, int mode)
	{
		try
		{
			Bundle extraData = new Bundle();
			extraData.putString("THIRD_PARTY_NAME", m_Context.getNative().getActivity().getPackageName());
			extraData.putString("ITEM_ID", _itemId);
			extraData.putInt("OPERATION_MODE", mode);

			ComponentName cName = new ComponentName(GALAXY_PACKAGE_NAME, IAP_PACKAGE_NAME + ".activity.PaymentMethodListActivity");
			Intent pmwIntent = new Intent(Intent.ACTION_MAIN);
			pmwIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pmwIntent.setComponent(cName);
			pmwIntent.putExtras(extraData);

			// If no activity resolves for the intent, nothing is launched and the request keeps
			// its PURCHASING state. Exceptions are logged and swallowed.
			ComponentName isrunning = pmwIntent.resolveActivity(m_Context.getNative().getActivity().getPackageManager());
			if (isrunning != null)
			{
				m_Context.getNative().getActivity().startActivityForResult(pmwIntent, requestCode);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void RequestProductDetailsAsync(final String _ProductID)
	{
		m_WorkQueue.execute(new Runnable() {
			public void run() {
				try {
					// Runs on the work thread. Storing a non-null bundle makes it visible to the
					// next GetProduct call. Removing the entry on failure lets that call start a
					// new lookup.
					Bundle bundle = m_IapConnector.getProductsDetails(m_Context.getNative().getActivity().getPackageName(), _ProductID, 1, IAP_MODE_PRODUCTION);
					if (bundle == null)
						m_ProductRequests.remove(_ProductID);
					else
						m_ProductRequests.put(_ProductID, bundle);
				}
				catch (Throwable tr) {
					tr.printStackTrace();
					m_ProductRequests.remove(_ProductID);
				}
			}
		});
	}

	private void ConsumeProductAsync(final RequestImpl _Request)
	{
		// The preference key is derived from the request's JSON data, matching the key written by
		// FinishPurchase and the constructor.
		final String requestKey = _Request.GetNativeObject().toString();
		final String purchaseID = _Request.GetPurchaseID();
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run()
			{
				// keep retrying until the purchase is consumed or the queue is shut down
				while (!m_WorkQueue.isShutdown())
				{
					// Waits for a bound service. A non-OK status sleeps one second before
					// retrying, and a thrown error is logged and retried. Because the queue has
					// one thread, later queued tasks run only after this loop returns.
					if (!m_IsServiceBinded)
					{
						Thread.yield();
						continue;
					}

					Bundle bundle;
					try
					{
						bundle = m_IapConnector.consumePurchasedItems(m_Context.getNative().getActivity().getPackageName(), purchaseID, IAP_MODE_PRODUCTION);
						if (bundle.getInt("STATUS_CODE") == IAP_RESPONSE_RESULT_OK)
						{
							// The saved record is removed only after a successful consume, so an
							// unfinished consume is retried in the next session.
							m_UnfinishedPurchases.edit().remove(requestKey).commit();
							return;
						}
						Thread.sleep(1000);
					}
					catch (Throwable tr)
					{
						tr.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Maps the status codes that have a message here. All other codes return null so that callers
	 * can fall back to the service's ERROR_STRING.
	 */
	private String GetErrorByCode(final int _Code)
	{
		switch (_Code)
		{
			case IAP_PAYMENT_IS_CANCELED:
				return m_Context.getString("purchase_canceled");

			case IAP_ERROR_ALREADY_PURCHASED:
				return "Failure to purchase since item is already owned";

			case IAP_ERROR_WHILE_RUNNING:
				return "Invalid arguments provided to the API";

			case IAP_ERROR_SOCKET_TIMEOUT:
				return m_Context.getString("service_unavailable");

			case IAP_ERROR_CONNECT_TIMEOUT:
				return m_Context.getString("service_unavailable");

			case IAP_ERROR_NETWORK_NOT_AVAILABLE:
				return m_Context.getString("service_offline");

			case IAP_ERROR_NOT_AVAILABLE_SHOP:
				return m_Context.getString("purchase_denied");

			default:
				return null;
		}
	}

	private static int generateRequestId()
	{
		// Cycles through the request codes. Starting from 3333, the first call gives 3334, which
		// is at least 3333, so it resets to 2222. Later calls give 2223 up to 3332, then wrap back
		// to 2222.
		if ((++ m_RequestSerialNo) >= ACTIVITY_REQUEST_CODE_LAST)
			m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
		return m_RequestSerialNo;
	}

	/**
	 * Serves both single purchase or restored-item records and, through the run() override in
	 * RestorePurchases, the restore sequence itself.
	 */
	static class RequestImpl extends KDNativeStore.Request implements Runnable
	{
		final String m_ProductID;
		private int m_State = KD_STORE_PURCHASING;
		private JSONObject m_Data = null;
		private String m_Error = null;

		RequestImpl(final String _ProductID)
		{
			m_ProductID = _ProductID;
		}

		private void SetData(final String _Data)
		{
			try
			{
				// On a parse error m_Data keeps its previous value, null for a new request, so
				// GetPurchaseID and GetReceipt return null.
				m_Data = new JSONObject(_Data);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
			}
		}

		final void SetState(int _State, final String _Error)
		{
			m_State = _State;
			m_Error = _Error;
		}

		private String GetPurchaseID()
		{
			if (m_Data == null)
				return null;
			// optString returns an empty string when the key is missing, not null.
			return m_Data.optString("mPurchaseId");
		}

		// Implementation of Runnable for restore purchases sequence

		public void run()
		{
		}

		// Implementation of KDNativeStore.Request

		public String GetOrderID()
		{
			return m_Data.optString("mPaymentId");
		}

		public String GetProductID()
		{
			return m_ProductID;
		}

		public String GetReceipt()
		{
			if (m_State != KD_STORE_PURCHASED && m_State != KD_STORE_RESTORED)
				return null;
			String purchaseID = GetPurchaseID();
			if (purchaseID == null)
				return null;
			// For a purchase ID "abc" this returns {"purchaseId":"abc"}. The ID is inserted
			// without escaping.
			return "{\"purchaseId\":\"" + purchaseID + "\"}";
		}

		public int GetState() { return m_State; }
		public String GetLocalizedError() { return m_Error; }
		public Object GetNativeObject() { return m_Data; }
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		/**
		 * Holds one product-details JSON entry returned by the service. Missing keys read as empty
		 * strings through optString.
		 */
		final JSONObject m_json;

		ProductImpl(final JSONObject _json)
		{
			m_json = _json;
		}

		public Object GetNativeObject() { return m_json; }
		public String GetID() { return m_json.optString("mItemId"); }
		public String GetLocalizedTitle() { return m_json.optString("mItemName"); }
		public String GetLocalizedDescription() { return m_json.optString("mItemDesc"); }
		public String GetLocalizedPrice() { return m_json.optString("mItemPriceString"); }
		public String GetIconURL() { return m_json.optString("mItemImageUrl"); }
		public String GetCurrencyCode() { return m_json.optString("mCurrencyCode"); }
		public int GetRewardAmount() { return 0; }
	}

	private IAPConnector m_IapConnector = null;
	private ServiceConnection m_ServiceConn = null;
	/**
	 * At most one thread, taking tasks from an unbounded queue, so tasks run one at a time in
	 * submission order. The idle thread exits after one second.
	 */
	private final ExecutorService m_WorkQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private boolean m_IsServiceBinded = false;
	/**
	 * Lookup state per product ID. A key with a null value means a lookup is running, a bundle
	 * means a result is waiting for GetProduct, and a missing key means no lookup is pending.
	 */
	private final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
	private final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
	/**
	 * Maps activity request codes to the purchase or restore request they belong to, for use in
	 * onActivityResult.
	 */
	private final Map<Integer, RequestImpl> m_Requests = new HashMap<Integer, RequestImpl>();
	private final SharedPreferences m_UnfinishedPurchases;

	private static int m_RequestSerialNo = KDStore.ACTIVITY_REQUEST_CODE_LAST; // just to make sure the first generated requestId is ACTIVITY_REQUEST_CODE_FIRST
	private static final String StoreLogID = "KDStore[Samsung]";
	private static final String GALAXY_PACKAGE_NAME = "com.sec.android.app.samsungapps";
	private static final String IAP_PACKAGE_NAME = "com.samsung.android.iap";
	private static final String IAP_SERVICE_NAME = IAP_PACKAGE_NAME + ".service.IAPService";

	private static final int APPS_PACKAGE_VERSION = 422005000;
	private static final int APPS_SIGNATURE_HASHCODE = 2040106259 ;

	private static final int IAP_PAYMENT_IS_CANCELED         	=  1;

	private static final int IAP_ERROR_NONE                    	=  0;
	private static final int IAP_ERROR_NEED_APP_UPGRADE       	= -1001;
	private static final int IAP_ERROR_COMMON                  	= -1002;
	private static final int IAP_ERROR_ALREADY_PURCHASED       	= -1003;
	private static final int IAP_ERROR_WHILE_RUNNING           	= -1004;
	private static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST  	= -1005;
	private static final int IAP_ERROR_CONFIRM_INBOX			= -1006;
	private static final int IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST= -1007;
	private static final int IAP_ERROR_NETWORK_NOT_AVAILABLE	= -1008;
	private static final int IAP_ERROR_IOEXCEPTION_ERROR		= -1009;
	private static final int IAP_ERROR_SOCKET_TIMEOUT			= -1010;
	private static final int IAP_ERROR_CONNECT_TIMEOUT			= -1011;
	private static final int IAP_ERROR_NOT_EXIST_LOCAL_PRICE	= -1012;
	private static final int IAP_ERROR_NOT_AVAILABLE_SHOP		= -1013;
	private static final int IAP_ERROR_NEED_SA_LOGIN			= -1014;


	/**
	 * Request codes are drawn from 2222 up to, but not including, 3333.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;

	private static final int IAP_RESPONSE_RESULT_OK	= 0;
	private final static int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

	private final static int IAP_MODE = 0;
	private final static int IAP_MODE_PRODUCTION = IAP_RESPONSE_RESULT_OK;
	private final static int IAP_MODE_TEST = 1;
	private final static int IAP_MODE_TEST_FAILURE = -1;
}
