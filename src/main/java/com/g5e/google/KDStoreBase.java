/*
 * Shared groundwork for a Play Store billing provider. The constructor aims a bind intent at the
 * com.android.vending package and throws a KDNativeError when the native ValidateBilling check on
 * that intent's action returns false. It then reads an RSA key and subscription groups from the
 * optional JSON config. Derived classes use the helpers to turn billing response codes into text
 * and native error codes, to pick a SKU type from a product id, to find the subscription group
 * that holds a product, and to check a purchase signature against m_PublicKey. Background work
 * runs on a one-thread queue that Close shuts down.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class
KDStoreBase implements KDNativeStore.Provider
{
	//---------------------------------------------------------------------------------------------------------------------

    public static final int BILLING_RESPONSE_RESULT_OK                      =  0;   // success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED           =  1;   // user pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE     =  2;   // network connection is down
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE     =  3;   // billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE        =  4;   // requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR         =  5;   // invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR                   =  6;   // fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED      =  7;   // failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED          =  8;   // failure to consume since item is not owned

	//---------------------------------------------------------------------------------------------------------------------

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * The signature is checked with a SHA-1 digest under RSA, so the key built from
     * KEY_FACTORY_ALGORITHM must be an RSA public key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	//---------------------------------------------------------------------------------------------------------------------

    final ExecutorService               m_WorkQueue  = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Its package is set in the constructor before the action is passed to ValidateBilling.
     */
    final Intent                        m_ServiceIntent     = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    /**
     * Each inner list is one group of product ids from the config's SUBS_GROUPS array, and
     * findStringGroup searches them.
     */
    final List<ArrayList<String>>		m_SubscriptionGroups	= new ArrayList<ArrayList<String>>();
    /**
     * The context supplies the config, the localized strings and the activity whose package name
     * builds the store link.
     */
    final KDNativeStore.Context			m_Context;
	
	//---------------------------------------------------------------------------------------------------------------------

    //NOTE: can be set from the config
    protected String					m_PublicKey			= "YOUR_BASE64_PUBLIC_KEY";

	//---------------------------------------------------------------------------------------------------------------------

	public
	KDStoreBase(final KDNativeStore.Context context) throws JSONException
	{
		m_Context = context;

        // Limits the intent to services in that package, so a bind cannot resolve to another app's
        // service.
        m_ServiceIntent.setPackage("com.android.vending");

        // Construction stops here when the check fails, before any config is read.
        if(ValidateBilling(m_ServiceIntent.getAction()) == false)
        {
            throw new KDNativeError(27);
        }

        JSONObject jConfig = context.getConfig();

        if(jConfig != null)
		{
            // optString returns the current m_PublicKey when RSA_KEY is absent, so the key is
            // replaced only if the config gives one.
            m_PublicKey = jConfig.optString("RSA_KEY", m_PublicKey);

            // Expected as an array of string arrays. For example,
            // [["gold.subscr.week","gold.subscr.month"]] yields one group of two ids. A missing
            // array leaves m_SubscriptionGroups empty.
            JSONArray jSubscriptions = jConfig.optJSONArray("SUBS_GROUPS");

            if(jSubscriptions != null)
			{
                for(int i = 0; i != jSubscriptions.length(); ++i)
				{
                    // A non-array element makes getJSONArray throw JSONException, which leaves the
                    // constructor because it declares that exception.
                    JSONArray jSubscription = jSubscriptions.getJSONArray(i);
                    ArrayList<String> subscription = new ArrayList<>();

                    for(int j = 0; j != jSubscription.length(); ++j)
                    {
                        subscription.add(jSubscription.getString(j));
                    }

                    m_SubscriptionGroups.add(subscription);
                }
            }
        }
	}
	
	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void
	Close()
	{
        // shutdown lets already-queued tasks finish but rejects any submitted afterwards.
        m_WorkQueue.shutdown();
	}
	
	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public String
	GetTitle()
	{
		return "Play Store";
	}
	
	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public String
	GetAppLink()
	{
		// The link is the fixed store address with the activity's package name appended as the id
		// parameter.
		return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
	}

	//---------------------------------------------------------------------------------------------------------------------

    protected String
    getResponseDesc(int response)
    {
        // OK returns null, so a caller can read null as no error. The first four failure cases use
        // localized strings looked up by key, and the rest return fixed English text.
        switch (response)
        {
            case BILLING_RESPONSE_RESULT_OK:
                return null;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return m_Context.getString("purchase_canceled");
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return m_Context.getString("service_offline");
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return m_Context.getString("service_unavailable");
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return m_Context.getString("purchase_denied");
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "Invalid arguments provided to the API";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "Fatal error during the API action";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";
            default:
                return "Unknown error " + response;
        }
    }

	//---------------------------------------------------------------------------------------------------------------------

	// Maps a billing response code to a native error code
	protected int
	getResponseErr(int response)
	{
        // Codes not listed are returned unchanged. For example, 9 gives 9, while OK gives 0.
        switch (response)
        {
            case BILLING_RESPONSE_RESULT_OK:
                return 0;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return KDNativeError.KD_EACCES;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return KDNativeError.KD_ETIMEDOUT;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return KDNativeError.KD_ENOSYS;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return KDNativeError.KD_ENOENT;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return KDNativeError.KD_EINVAL;
            case BILLING_RESPONSE_RESULT_ERROR:
                return KDNativeError.KD_ENOTCONN;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return KDNativeError.KD_EALREADY;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return KDNativeError.KD_EPERM;
            default:
                return response;
        }
	}

	//---------------------------------------------------------------------------------------------------------------------

    protected static String
    guessSkuType(final String productId)
    {
        // The test is a case-sensitive substring match anywhere in the id, so
        // "gold.subscr.monthly" gives "subs" and "gold.pack" gives "inapp". A null id throws
        // NullPointerException.
        return productId.contains(".subscr") ? "subs" : "inapp";
    }

    //---------------------------------------------------------------------------------------------------------------------

    protected static ArrayList<String>
    findStringGroup(List< ArrayList<String> > groups, String str)
    {
        // Groups are scanned in config order, and contains compares with equals. An id listed in
        // two groups returns the earlier group, and an id in none returns null.
        Iterator< ArrayList<String> > it = groups.iterator();

        while(it.hasNext())
        {
            ArrayList<String> group = it.next();

            if(group.contains(str))
            {
                return group;
            }
        }

        return null;
    }

    //---------------------------------------------------------------------------------------------------------------------

    private static PublicKey
    generatePublicKey(String encodedPublicKey) throws GeneralSecurityException
    {
        // Malformed Base64 throws IllegalArgumentException, which is not a
        // GeneralSecurityException. Bytes that are not an X.509 key spec make generatePublic throw
        // InvalidKeySpecException.
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    //---------------------------------------------------------------------------------------------------------------------

    private static void
    verify(PublicKey publicKey, String signedData, String signature) throws GeneralSecurityException
    {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(publicKey);
        // The string is hashed as getBytes gives it in the default charset, so these bytes must
        // match the ones that were signed.
        sig.update(signedData.getBytes());

        // A mismatch is reported by throwing rather than by a return value, so callers need only
        // catch GeneralSecurityException for every failure.
        if(sig.verify(Base64.decode(signature, Base64.DEFAULT)) == false)
        {
            throw new SignatureException("Signature verification failed.");
        }
    }

    //---------------------------------------------------------------------------------------------------------------------

    protected static void
    verifyPurchase(String base64PublicKey, String signedData, String signature) throws GeneralSecurityException
    {
        // TextUtils.isEmpty treats null as empty, so a missing key, payload or signature fails
        // here before any key parsing.
        if(TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
        {
            throw new SignatureException("Purchase verification failed: missing data.");
        }

        // The key is decoded and rebuilt on every call; nothing is cached between purchases.
        PublicKey key = generatePublicKey(base64PublicKey);
        verify(key, signedData, signature);
    }

    //---------------------------------------------------------------------------------------------------------------------

    private static native boolean
    ValidateBilling(String action);
}
