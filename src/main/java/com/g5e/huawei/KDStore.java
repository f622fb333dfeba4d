/*
 * Adapts the HMS in-app purchase client to the KDNativeStore provider interface. Product lookups,
 * purchases, consumption and restores all run as asynchronous HMS tasks whose callbacks update
 * RequestImpl objects and report them through the store context's onRequestStateChanged. Product
 * details load lazily: GetProduct throws KD_EAGAIN until the fetch callback has filled
 * m_ProductRequests. A purchase picks a request code, asks HMS for an order, launches the payment
 * screen with that code and completes in onActivityResult, which the constructor registers for.
 * Receipts awaiting consumption are kept in private SharedPreferences until HMS confirms, so the
 * constructor can retry them on the next start.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {

	private static final String TAG = "KDStore[Huawei]";
	private static final int	ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int	ACTIVITY_REQUEST_CODE_LAST = 3333;
	/**
	 * Starts at the upper bound so the first generated code wraps to ACTIVITY_REQUEST_CODE_FIRST;
	 * being static, the sequence is shared by every KDStore instance.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

	private IapClient	m_IapClient;
	private String		m_NonconsumablesSubstring	= null;
	/**
	 * Substring matched against product IDs to classify subscriptions; it is checked before the
	 * non-consumable one.
	 */
	private String		m_SubscriptionsSubstring	= null;
	private String		m_StoreID					= "";
	private final KDNativeStore.Context	m_Context;
	/**
	 * Keys are raw purchase-data JSON strings (receipts) whose consumption HMS has not yet
	 * confirmed; the value is always true and only the key set is read.
	 */
	private final SharedPreferences		m_UnfinishedPurchases;
	/**
	 * Three states per product ID: no key means never requested, a null value means a fetch is in
	 * flight, and a non-null value holds fetched details waiting for GetProduct to wrap them.
	 */
	private final Map<String,ProductInfo>	m_ProductRequests	= new HashMap<>();
	/**
	 * A null value marks a product the store reported as not existing, which makes GetProduct
	 * throw KD_ENOENT instead of fetching again.
	 */
	private final Map<String,ProductImpl>	m_Products			= new HashMap<>();
	/**
	 * Maps activity request codes to their pending requests so onActivityResult and FailPurchase
	 * can find the request a callback belongs to; entries are added but never removed here.
	 */
	private final Map<Integer, RequestImpl>			m_Requests			= new HashMap<>();

	//----------------------------------------------------------------------------------------------

	static class ProductImpl extends KDNativeStore.Product
	{
		/**
		 * Holds the HMS product details; every getter reads straight from it, while icon URL and
		 * reward amount have no HMS source and return null and 0.
		 */
		final ProductInfo	m_Info;

		//------------------------------------------------------------------------------------------

		ProductImpl(final ProductInfo _Info)
		{
			m_Info	= _Info;
		}

		//------------------------------------------------------------------------------------------

		@Override
		public Object GetNativeObject() {
			m_Info.getSubPeriod();
			return m_Info;
		}

		@Override
		public String GetID() {
			return m_Info.getProductId();
		}

		@Override
		public String GetLocalizedTitle() {
			return m_Info.getProductName();
		}

		@Override
		public String GetLocalizedDescription() {
			return m_Info.getProductDesc();
		}

		@Override
		public String GetLocalizedPrice() {
			return m_Info.getPrice();
		}

		@Override
		public String GetCurrencyCode() {
			return m_Info.getCurrency();
		}

		@Override
		public String GetIconURL() {
			return null;
		}

		@Override
		public int GetRewardAmount() {
			return 0;
		}

	}

	//----------------------------------------------------------------------------------------------

	// States: -1 unknown, 0 purchased, 1 failed, 2 restored / finished, 3 cancelled
	static class RequestImpl extends KDNativeStore.Request
	{
		/**
		 * Null for the aggregate request created by RestorePurchases, which stands for the whole
		 * restore rather than one product.
		 */
		final String			m_ProductID;
		private int				m_State		= KD_STORE_PURCHASING;
		/**
		 * The unparsed purchase JSON; it is what GetReceipt returns and what serves as the key in
		 * the unfinished-purchases preferences.
		 */
		private String			m_OriginalData	= null;
		private InAppPurchaseData	m_Data		= null;
		private String			m_Error		= null;

		//------------------------------------------------------------------------------------------

		RequestImpl(final String _ProductID)
		{
			m_ProductID	= _ProductID;
		}

		/**
		 * Keeps the raw string even when parsing fails, in which case the request is marked failed
		 * instead of throwing.
		 */
		private void SetData(final String _Data)
		{
			m_OriginalData	= _Data;
			try
			{
				m_Data	= new InAppPurchaseData(m_OriginalData);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				SetState(KD_STORE_FAILED, "Unknown error");
			}
		}

		@Override
		public Object GetNativeObject()
		{
			return m_Data;
		}

		//------------------------------------------------------------------------------------------

		final void SetState(int _State, final String _Error)
		{
			m_State		= _State;
			m_Error		= _Error;
		}

		@Override
		public String GetOrderID()
		{
			return m_Data.getOrderID();
		}

		@Override
		public String GetProductID()
		{
			return m_ProductID;
		}

		@Override
		public String GetReceipt()
		{
			// Receipts exist only for purchased or restored requests, so FinishPurchase and
			// ConsumeProduct see null for failed, cancelled or still-pending ones.
			return	(m_State == KD_STORE_PURCHASED) || (m_State == KD_STORE_RESTORED) ? m_OriginalData : null;
		}

		@Override
		public int GetState()
		{
			return m_State;
		}

		@Override
		public String GetLocalizedError()
		{
			return	m_Error;
		}

	}

	//----------------------------------------------------------------------------------------------

	public KDStore(final KDNativeStore.Context _Context)
	{
		m_Context		= _Context;
		// Registration is required for payment-screen results to reach onActivityResult; Close
		// removes it again.
		_Context.getNative().onResultListeners.add(this);
		// The preferences file is named after this class plus ".unfinished", so receipts survive
		// process restarts.
		m_UnfinishedPurchases	= _Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
		m_IapClient		= Iap.getIapClient(_Context.getNative().getActivity());
		final JSONObject	config	= _Context.getConfig();
		if(config != null)
		{
			// Config keys are optional; without a config the store ID stays empty and every
			// product is treated as consumable.
			m_StoreID					= config.optString("STORE_ID", "");
			m_SubscriptionsSubstring	= config.optString("SUBSCRIPTIONS", null);
			m_NonconsumablesSubstring	= config.optString("NONCONSUMABLES", null);
		}

		// The environment check runs asynchronously and only logs, so the replay below does not
		// wait for it.
		CheckEnvironment();
		// Replays receipts left unconsumed by an earlier run: each is reported as purchased again
		// and consumption is retried. A key that no longer parses is dropped so it is not replayed
		// forever.
		for(final String data : m_UnfinishedPurchases.getAll().keySet())
		{
			try
			{
				final InAppPurchaseData purchaseData	= new InAppPurchaseData(data);
				final RequestImpl request = new RequestImpl(purchaseData.getProductId());
				request.SetData(data);
				request.SetState(KD_STORE_PURCHASED, null);
				ConsumeProduct(request);
				_Context.onRequestStateChanged(request);
			}
			catch (Throwable e) {
				e.printStackTrace();
				m_UnfinishedPurchases.edit().remove(data).commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void Close()
	{
		m_Context.getNative().onResultListeners.remove(this);
		m_IapClient	= null;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public String GetTitle()
	{
		return	"HUAWEI AppGallery";
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public String GetAppLink()
	{
		return	"https://appgallery.cloud.huawei.com/ag/n/app/C" + m_StoreID;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public KDNativeStore.Product GetProduct(final String /*@NonNull*/ _ProductID)
	{
		// Example: the first call for "gem_pack" records a pending fetch and throws KD_EAGAIN;
		// calls keep throwing KD_EAGAIN until the callback stores details, after which the next
		// call wraps them into a ProductImpl and returns it.
		if(!m_Products.containsKey(_ProductID))
		{
			final ProductInfo productInfo	= m_ProductRequests.get(_ProductID);
			if(productInfo == null)
			{
				// Попытаемся найти продукт по ID
				if(!m_ProductRequests.containsKey(_ProductID))
				{
					m_ProductRequests.put(_ProductID, null);	// Запрос отправлен
					RequestProductDetails(_ProductID);
				}

				// Продукт пока не получен
				throw new KDNativeError(KDNativeError.KD_EAGAIN);
			}
			else
			{
				// Продукт найден, сформируем локальный продукт
				m_ProductRequests.remove(_ProductID);
				m_Products.put(_ProductID, new ProductImpl(productInfo));
			}
		}

		final ProductImpl result	= m_Products.get(_ProductID);
		// Reached only when the failure callback stored null for a product reported missing.
		if(result == null)
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		return	result;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public KDNativeStore.Request BeginPurchase(final /*@NonNull*/ KDNativeStore.Product _Product)
	{
		// The request starts in the purchasing state and is returned at once; its outcome arrives
		// later through onRequestStateChanged.
		final RequestImpl request	= new RequestImpl(_Product.GetID());

		// Сформируем идентификатор запроса (активности еще не нет, а для проверки результата нужно знать, что ответ - именно на наш запрос)
		final int requestCode	= generateRequestId();
		// Must be registered before the payment flow starts, because both the failure callbacks
		// and onActivityResult look the request up by this code.
		m_Requests.put(requestCode, request);

		// Запускаем активность
		StartPaymentActivity(requestCode, _Product.GetID());

		// Возвращаем результат метода
		return	request;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void FinishPurchase(final /*@NonNull*/ KDNativeStore.Request _PurchaseRequest, boolean _ConsumePurchase)
	{
		// Only RequestImpl instances come from this provider, so the cast relies on callers
		// passing back requests it returned.
		final RequestImpl	request		= (RequestImpl)_PurchaseRequest;
		final String		purchaseData	= request.GetReceipt();
		// Consuming without a receipt is skipped, so finishing a failed or cancelled request is a
		// no-op.
		if(_ConsumePurchase && (purchaseData != null))
		{
			// Отметим, что покупка не цонсумнута, однако чек уже можно забрать и проверить, если нужно
			m_UnfinishedPurchases.edit().putBoolean(request.GetReceipt(), true).commit();

			// Пытаемся конвертировать покупку
			ConsumeProduct(request);
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		// The code is reserved only to keep the aggregate request in m_Requests; no activity is
		// launched for a restore.
		final int requestCode			= generateRequestId();
		final RequestImpl result	= new RequestImpl(null);
		m_Requests.put(requestCode, result);
		// Individual owned purchases are reported as separate restored requests, and this
		// aggregate one turns restored when all types have been queried, or failed on the first
		// error.
		QueryProducts(result);
		return	result;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int _RequestCode, int _ResultCode, Intent _Data)
	{
		// Проверяем, что это именно наш запрос
		if((_RequestCode >= ACTIVITY_REQUEST_CODE_FIRST) && (_RequestCode < ACTIVITY_REQUEST_CODE_LAST))
		{
			final RequestImpl result	= m_Requests.get(_RequestCode);
			// A result for a purchase this store did not begin, e.g. after the process was recreated.
			if(result == null)
				return;
			try
			{
				if(_ResultCode == Activity.RESULT_OK)
				{
					PurchaseResultInfo purchaseResultInfo = m_IapClient.parsePurchaseResultInfoFromIntent(_Data);
					// Return code 0 stores the purchase data and marks it purchased, 60000 marks
					// it cancelled, and any other code fails with the text from GetResultDesc.
					switch(purchaseResultInfo.getReturnCode())
					{
						case 0: // Success
							result.SetData(purchaseResultInfo.getInAppPurchaseData());
							result.SetState(KD_STORE_PURCHASED, null);
							break;
						case 60000:
							result.SetState(KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
							break;
						default:
							Log.e(TAG, "purchaseResultInfo error: " + purchaseResultInfo.getReturnCode());
							result.SetState(KD_STORE_FAILED, GetResultDesc(purchaseResultInfo.getReturnCode()));
							break;
					}
				}
				else
					result.SetState(KD_STORE_FAILED, "Unknown error");
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				result.SetState(KD_STORE_FAILED, e.getLocalizedMessage());
			}
			// Reported in every branch, including after an exception, so the caller always learns
			// the outcome.
			m_Context.onRequestStateChanged(result);
		}
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Check the environment.
	 */
	private void CheckEnvironment() {
		// Only logs readiness and then checks the sandbox; nothing else in this class waits on or
		// reads these results.
		m_IapClient.isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
			@Override
			public void onSuccess(IsEnvReadyResult result) {
				Log.i(TAG, "Environment ready");
				CheckSandbox();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "Environment error");
			}
		});
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * Check whether the sandbox testing feature is enabled.
	 */
	private void CheckSandbox() {
		// Create an isSandboxActivatedReq instance.
		IsSandboxActivatedReq req = new IsSandboxActivatedReq();
		// Purely diagnostic: logs whether the user or the APK is in sandbox mode along with the
		// returned message.
		m_IapClient.isSandboxActivated(req).addOnSuccessListener(new OnSuccessListener<IsSandboxActivatedResult>() {
			@Override
			public void onSuccess(IsSandboxActivatedResult result) {
				if(result.getIsSandboxUser() || result.getIsSandboxApk())
					Log.i(TAG, "Sandbox active");
				else
					Log.i(TAG, "Sandbox is not active");
				Log.i(TAG, "Sandbox: " + result.getErrMsg());
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "CheckSandbox error: " + e.getLocalizedMessage());
			}
		});
	}

	//----------------------------------------------------------------------------------------------

	private void QueryProducts(final RequestImpl _Request)
	{
		// A restore always starts with consumables; the paging callback advances through the other
		// price types.
		QueryProducts(_Request, IapClient.PriceType.IN_APP_CONSUMABLE, null);
	}

	/**
	 * Pages through one price type with the continuation token, then recurses with the next type,
	 * giving the order consumable, non-consumable, subscription.
	 */
	private void QueryProducts(final RequestImpl _Request, final int _Type, final String _ContinuationToken)
	{
		// Делегируем запрос зарядов
		Task<OwnedPurchasesResult> task = m_IapClient.obtainOwnedPurchases(createOwnedPurchasesReq(_ContinuationToken, _Type));

		// Request successful.
		task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
			@Override
			public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
				// A null result or list fails the aggregate request and stops the restore without
				// querying remaining types.
				if(ownedPurchasesResult == null)
				{
					Log.e(TAG, "obtainOwnedPurchases: result is null");
					_Request.SetState(KD_STORE_FAILED, "Unknown error");
					m_Context.onRequestStateChanged(_Request);
					return;
				}
				List<String> inAppPurchaseDataList = ownedPurchasesResult.getInAppPurchaseDataList();
				if (inAppPurchaseDataList == null)
				{
					Log.e(TAG, "obtainOwnedPurchases: inAppPurchaseDataList is null");
					_Request.SetState(KD_STORE_FAILED, "Unknown error");
					m_Context.onRequestStateChanged(_Request);
					return;
				}

				// Each owned purchase becomes its own restored request; one unparsable entry fails
				// the aggregate request and abandons the rest of the restore.
				for(final String data : inAppPurchaseDataList)
				{
					try
					{
						final InAppPurchaseData purchaseData	= new InAppPurchaseData(data);
						final RequestImpl request = new RequestImpl(purchaseData.getProductId());
						request.SetData(data);
						request.SetState(KD_STORE_RESTORED, null);
						m_Context.onRequestStateChanged(request);
					}
					catch (Throwable e) {
						Log.e(TAG, "obtainOwnedPurchases exception: " + e.getLocalizedMessage());
						_Request.SetState(KD_STORE_FAILED, "Unknown error");
						m_Context.onRequestStateChanged(_Request);
						return;
					}
				}

				if (ownedPurchasesResult.getContinuationToken() != null && !ownedPurchasesResult.getContinuationToken().isEmpty()) {
					// If the continuationToken is not null, call obtainOwnedPurchases again with the continuationToken.
					QueryProducts(_Request, _Type, ownedPurchasesResult.getContinuationToken());
				} else {
					// If the continuationToken is null, it indicates that all owned products have been obtained and there is no next page.

					// Возможно, нужно переключить тип покупки
					if(_Type != IapClient.PriceType.IN_APP_SUBSCRIPTION)
					{
						// Relies on the price-type constants being consecutive, so adding one
						// moves to the next type until subscriptions are done.
						QueryProducts(_Request, _Type + 1, null);
						return;
					}

					_Request.SetState(KD_STORE_RESTORED, null);
					m_Context.onRequestStateChanged(_Request);
					Log.i(TAG, "obtainOwnedPurchases: success");
				}
			}
		});

		// Request failed.
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "obtainOwnedPurchases fail: " + e.getLocalizedMessage());
				_Request.SetState(KD_STORE_FAILED, "Unknown error");
				m_Context.onRequestStateChanged(_Request);
			}
		});
	}

	//----------------------------------------------------------------------------------------------

	private ProductInfoReq createProductInfoReq(final String _ProductID)
	{
		ArrayList<String> products	= new ArrayList<>();
		products.add(_ProductID);

		ProductInfoReq req	= new ProductInfoReq();
		// priceType: 0: consumable; 1: non-consumable; 2: subscription
		req.setPriceType(GetProductType(_ProductID));
		req.setProductIds(products);
		return	req;
	}

	//----------------------------------------------------------------------------------------------

	private PurchaseIntentReq createPurchaseIntentReq(final String _ProductID)
	{
		PurchaseIntentReq req = new PurchaseIntentReq();
		// priceType: 0: consumable; 1: non-consumable; 2: subscription
		req.setProductId(_ProductID);
		req.setPriceType(GetProductType(_ProductID));
		return	req;
	}

	//----------------------------------------------------------------------------------------------

	private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(final String _PurchaseData)
	{
		ConsumeOwnedPurchaseReq req	= new ConsumeOwnedPurchaseReq();
		try
		{
			// If the receipt does not parse, the request is still returned, only without a
			// purchase token.
			InAppPurchaseData	data	= new InAppPurchaseData(_PurchaseData);
			req.setPurchaseToken(data.getPurchaseToken());
		}
		catch(Throwable _E)
		{
			Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + _E.getLocalizedMessage());
		}
		return	req;
	}

	//----------------------------------------------------------------------------------------------

	private static OwnedPurchasesReq createOwnedPurchasesReq(final String _ContinuationToken, final int _Type)
	{
		OwnedPurchasesReq req	= new OwnedPurchasesReq();
		// priceType: 0: consumable; 1: non-consumable; 2: subscription
		req.setPriceType(_Type);
		// A null token requests the first page.
		req.setContinuationToken(_ContinuationToken);
		return	req;
	}

	//----------------------------------------------------------------------------------------------

	private void StartPaymentActivity(final int _RequestCode, final String _ProductID)
	{
		// Request to create a managed product order.
		Task<PurchaseIntentResult>task	= m_IapClient.createPurchaseIntent(createPurchaseIntentReq(_ProductID));

		// Create a managed product order successful
		task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
			@Override
			public void onSuccess(PurchaseIntentResult result) {
				if(result == null)
				{
					Log.e(TAG, "createPurchaseIntent: result is null");
					FailPurchase(_RequestCode, "Unknown error");
					return;
				}
				Status status = result.getStatus();
				if(status == null)
				{
					Log.e(TAG, "createPurchaseIntent: status is null");
					FailPurchase(_RequestCode, "Unknown error");
					return;
				}

				if (status.hasResolution())
				{
					try
					{
						// Launches the payment screen with the request code, so its result comes
						// back to onActivityResult for this same request.
						status.startResolutionForResult(m_Context.getNative().getActivity(), _RequestCode);
					}
					catch (IntentSender.SendIntentException exp)
					{
						Log.e(TAG, "startResolutionForResult exception: " + exp.getMessage());
						FailPurchase(_RequestCode, exp.getLocalizedMessage());
					}
				}
				else
				{
					// No resolution means there is no screen to show, so the purchase fails
					// immediately.
					Log.e(TAG, "createPurchaseIntent: Intent is null");
					FailPurchase(_RequestCode, "Unknown error");
					return;
				}
			}
		});

		// Create a managed product order failed.
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, e.getMessage());
				// Process the exception.
				if(!(e instanceof IapApiException))
				{
					FailPurchase(_RequestCode, "Unknown error");
					return;
				}
				int returnCode = ((IapApiException) e).getStatusCode();
				Log.e(TAG, "createPurchaseIntent returnCode: " + returnCode);
				FailPurchase(_RequestCode, GetResultDesc(returnCode));
			}
		});
	}

	// Without an order, or a screen to pay it on, the purchase ends as failed.
	private void FailPurchase(final int _RequestCode, final String _Error)
	{
		// Looks the request up by code because these callbacks only know the code, not the
		// RequestImpl.
		final RequestImpl request	= m_Requests.get(_RequestCode);
		request.SetState(KD_STORE_FAILED, _Error);
		m_Context.onRequestStateChanged(request);
	}

	//----------------------------------------------------------------------------------------------

	private void RequestProductDetails(final String /*@NonNull*/ _ProductID)
	{
		// Request for product details.
		Task<ProductInfoResult> task	= m_IapClient.obtainProductInfo(createProductInfoReq(_ProductID));

		task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
			@Override
			public void onSuccess(ProductInfoResult result) {
				// Removing the entry on an empty answer sends the next GetProduct call back to a
				// fresh fetch.
				if(result == null || result.getProductInfoList().isEmpty())
					m_ProductRequests.remove(_ProductID);
				else
				{
					final ProductInfo productInfo	= result.getProductInfoList().get(0);
					m_ProductRequests.put(_ProductID, productInfo);
				}
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Process the exception.
				// We couldn't load the Product details, flush pending requests
				Log.e(TAG, "obtainProductInfo '" + _ProductID + "' error: " + e.getMessage());
				// Clearing the pending marker first lets a later GetProduct retry the fetch unless
				// a code below records the product as missing.
				m_ProductRequests.remove(_ProductID);
				if(!(e instanceof IapApiException))
					return;
				int returnCode = ((IapApiException) e).getStatusCode();
				Log.e(TAG, "obtainProductInfo returnCode: " + returnCode);
				// These codes mark the product as not existing
				if((returnCode == 60002) ||
						(returnCode == 60003) ||
						(returnCode == 60007) ||
						(returnCode == 60054))
					m_Products.put(_ProductID, null);
			}
		});

	}

	//----------------------------------------------------------------------------------------------

	private void ConsumeProduct(final RequestImpl /*@NonNull*/ _Request)
	{
		// After Close the client is null, which also stops the delayed retry loop below.
		if(m_IapClient == null)
			return;
		// Create a ConsumeOwnedPurchaseReq object.
		ConsumeOwnedPurchaseReq req = createConsumeOwnedPurchaseReq(_Request.GetReceipt());

		Task<ConsumeOwnedPurchaseResult> task = m_IapClient.consumeOwnedPurchase(req);

		task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
			@Override
			public void onSuccess(ConsumeOwnedPurchaseResult result) {
				// Only a confirmed consumption removes the receipt from the unfinished set.
				m_UnfinishedPurchases.edit().remove(_Request.GetReceipt()).commit();
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Process the exception.
				Log.e(TAG, e.getMessage());
				if(!(e instanceof IapApiException))
					return;
				int returnCode = ((IapApiException) e).getStatusCode();
				Log.e(TAG, "consumeOwnedPurchase returnCode: " + returnCode);
				// GetResultDesc maps these codes to not owned and already consumed, so retrying
				// cannot succeed and the receipt is dropped.
				if((returnCode == 60052) ||
				   (returnCode == 60053))
				{
					m_UnfinishedPurchases.edit().remove(_Request.GetReceipt()).commit();
				}
				else // Try again after 1 sec
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							ConsumeProduct(_Request);
						}
					}, 1000); // 1000ms delay
			}
		});
	}

	//----------------------------------------------------------------------------------------------

	private int GetProductType(String _ProductID)
	{
		// Example: with SUBSCRIPTIONS "sub" and NONCONSUMABLES "perm", "vip_sub_perm" is a
		// subscription because that check comes first, and "coins_100" falls through to
		// consumable.
		if((m_SubscriptionsSubstring != null) && !m_SubscriptionsSubstring.isEmpty() && _ProductID.contains(m_SubscriptionsSubstring))
			return IapClient.PriceType.IN_APP_SUBSCRIPTION;
		if((m_NonconsumablesSubstring != null) && !m_NonconsumablesSubstring.isEmpty() && _ProductID.contains(m_NonconsumablesSubstring))
			return IapClient.PriceType.IN_APP_NONCONSUMABLE;
		return IapClient.PriceType.IN_APP_CONSUMABLE;
	}

	//----------------------------------------------------------------------------------------------

	private String GetResultDesc( final int _ResultCode )
	{
		// Example: 60006 shares the "purchase_invalid" text with 60003, and an unlisted code such
		// as 12345 yields "Unknown error: 12345".
		switch(_ResultCode)
		{
			case -1:
			case 60001:
				return m_Context.getString("purchase_error");
			case 0:
				return "";
			case 60000:
				return m_Context.getString("purchase_canceled");
			case 60002:
				return "[DEV] IAP_NOT_ACTIVATED";
			case 60003:
			case   60006:
				return m_Context.getString("purchase_invalid");
			case 60005:
				return m_Context.getString("service_offline");
			case 60007:
				return m_Context.getString("service_unavailable");
			case 60050:
			case 60054:
			case 60055:
				return m_Context.getString("purchase_denied");
			case 60051:
				return "Failure to purchase since item is already owned";
			case 60052:
				return "Failure to consume since item is not owned";
			case 60053:
				return "Failure to consume since item is consumed";
		}
		return "Unknown error: " + _ResultCode;
	}

	//----------------------------------------------------------------------------------------------

	private static int generateRequestId()
	{
		// Example: after 3332 the next value is 3333, which wraps to 2222, so codes cycle through
		// 1111 values and an old pending request can be overwritten once the cycle repeats.
		int	result	= m_RequestSerialNo + 1;
		if(result >= ACTIVITY_REQUEST_CODE_LAST)
			result	= ACTIVITY_REQUEST_CODE_FIRST;
		m_RequestSerialNo	= result;
		return	result;
	}

}
