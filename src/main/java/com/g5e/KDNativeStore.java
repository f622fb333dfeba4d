/*
 * Connects native code to one in-app purchase provider chosen at run time. The constructor parses
 * an optional JSON config from the manifest meta-data, then builds the provider class by
 * reflection and hands it m_ProviderContext. Public calls forward to the provider, and the
 * provider reports request changes back through that context, which calls the native
 * OnRequestStateChanged. Close releases the provider, so no other call may follow it.
 */
package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore
{
	KDNativeStore(KDNativeContext ctx, long nativeHandle, Class<?> providerClass) throws Exception
	{
		m_NativeContext = ctx;
		m_NativeHandle = nativeHandle;

		System.out.println("[KDStoreImpl] creating provider: " + providerClass);

		// Reads meta-data named "<package>.STORE_CONFIG"; a missing value or JSON that fails to
		// parse leaves m_Config null, and getConfig then returns null.
		String configString = KDUtils.getMetaDataString(m_NativeContext.getActivity(), m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG");
		if (configString != null)
		{
			try
			{
				m_Config = new JSONObject(configString);
				System.out.println("[KDStoreImpl] found config: " + m_Config);
			}
			catch (JSONException e)
			{
			}
		}

		// Context here is the nested interface, not Android's, so the provider class needs a
		// public constructor taking KDNativeStore.Context, and any reflection failure propagates
		// from this constructor. m_ProviderContext is already set because field initializers run
		// before the constructor body.
		m_Provider = (Provider)providerClass.getConstructor(Context.class).newInstance(m_ProviderContext);
	}

	public void Close()
	{
		m_Provider.Close();
		m_Provider = null;
		m_NativeHandle = 0;
	}

	public String GetAppLink()
	{
		return m_Provider.GetAppLink();
	}

	public String GetTitle()
	{
		return m_Provider.GetTitle();
	}

	public Product GetProduct(final String productID)
	{
		return m_Provider.GetProduct(productID);
	}

	public Request BeginPurchase(final Product product)
	{
		return m_Provider.BeginPurchase(product);
	}

	public void FinishPurchase(final Request purchaseRequest, boolean consumePurchase)
	{
		m_Provider.FinishPurchase(purchaseRequest, consumePurchase);
	}

	public Request RestorePurchases()
	{
		return m_Provider.RestorePurchases();
	}

	public interface Context
	{
		KDNativeContext getNative();
		String getString(String key);
		JSONObject getConfig();

		void onRequestStateChanged(Request request);
	}

	public interface Provider
	{
		void Close();

		String GetAppLink();
		String GetTitle();

		Product GetProduct(final String productID);

		Request BeginPurchase(final Product product);

		void FinishPurchase(final Request purchaseRequest, boolean consumePurchase);

		Request RestorePurchases();
	}

	/**
	 * The base getters return null or 0, and providers override only what they support.
	 */
	public static abstract class Product
	{
		public String GetID() { return null; }
		public String GetLocalizedTitle() { return null; }
		public String GetLocalizedDescription() { return null; }
		public String GetLocalizedPrice() { return null; }
		public String GetCurrencyCode() { return null; }
		public int GetRewardAmount() { return 0; }
		public String GetIconURL() { return null; }
		public Object GetNativeObject() { return null; }

		long m_NativeHandle;
	}

	public static abstract class Request
	{
		/**
		 * GetState() returns one of these. The base implementation returns KD_STORE_PURCHASING.
		 */
		public static final int KD_STORE_PURCHASING = -1;
		public static final int KD_STORE_PURCHASED = 0;
		public static final int KD_STORE_FAILED = 1;
		public static final int KD_STORE_RESTORED = 2;
		public static final int KD_STORE_CANCELED = 3;

		public int GetState() { return KD_STORE_PURCHASING; }
		public String GetLocalizedError() { return null; }
		public String GetProductID() { return null; }
		public String GetOrderID() throws JSONException { return null; }
		public String GetReceipt() { return null; }
		public Object GetNativeObject() { return null; }

		long m_NativeHandle;
	}

	native void OnRequestStateChanged(Request request);

	protected KDNativeContext m_NativeContext;
	protected long m_NativeHandle;

	protected JSONObject m_Config;
	protected Provider m_Provider;

	/**
	 * The anonymous class reads the outer fields at call time, so getConfig returns m_Config as it
	 * currently stands, and a provider's state reports reach the native method.
	 */
	protected Context m_ProviderContext = new Context()
	{
		public KDNativeContext getNative() { return m_NativeContext; }
		public String getString(String key) { return KDUtils.getLocalized(key); }
		public JSONObject getConfig() { return m_Config; }
		public void onRequestStateChanged(final Request request) { OnRequestStateChanged(request); }
	};
}
