/*
 * Checks in-app purchase data against a remote server before purchases are granted, then reports
 * the accepted orders back to that server. verify builds a fresh VerificationLogic for each batch.
 * Its first thread posts the signed data, checks the server's signed reply and filters the locally
 * parsed purchases, then always hands control to the Handler of the thread that created it. That
 * callback passes the result to the PurchaseConfirmation, starts a second thread that posts one
 * confirmation per verified order id, and clears BillingService.mPendingPurchaseVerification. Both
 * threads share the VerificationLogic fields, so these steps must run in this order.
 */
package ru.pelraro.games.juggernaut.market_billing;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.util.Log;

import global.utility.AppUtility;

import google.market_billing.BillingService;
import google.market_billing.ResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPurchaseVerifier implements PurchaseVerifier
{

	private static String TAG = "BillingService.ServerPurchaseVerifier";

	
	/**
	 * Chooses which salt and bank app id Consts returns, both for the request and for checking the
	 * reply.
	 */
	private boolean mUseAmazonServices;

	private ContextDesc mContextDesc;

	private SlotDesc mSlotDesc;

	
	public ServerPurchaseVerifier(boolean useAmazonServices, ContextDesc contextDesc, SlotDesc slotDesc)
	{
		mUseAmazonServices = useAmazonServices;
		mContextDesc = contextDesc;
		mSlotDesc = slotDesc;
	}
	
	public void verify(String signedData, String signature, PurchaseConfirmation confirmation)
	{
		// Each call gets its own VerificationLogic because its threads can be started only once;
		// starting a Thread a second time throws IllegalThreadStateException.
		VerificationLogic verification = new VerificationLogic(signedData, signature, confirmation);
		verification.start();
	}
	
	public class VerificationLogic
	{
		
		private String mSignedData;

		private String mSignature;

		private PurchaseConfirmation mConfirmation;

		private Handler mHandler;

		/**
		 * Set on the verification thread and read by handleVerified; stays null when any step
		 * fails, so confirm may receive null.
		 */
		private ArrayList<Security.VerifiedPurchase> mVerifiedPurchases;

		/**
		 * Null after a failed or mismatched reply, and empty when the server sent null data; in
		 * both cases the confirmation thread reports failure instead of posting.
		 */
		private ArrayList<String> mVerifiedPurchasedOrderIds;


		public VerificationLogic(String signedData, String signature, PurchaseConfirmation confirmation)
		{
			mSignedData = signedData;
			mSignature = signature;
			mConfirmation = confirmation;
			// A Handler built without a Looper binds to the current thread's Looper, so this
			// object must be created on a Looper thread, and handleVerified later runs there.
			mHandler = new Handler();
		}

		public void start()
		{
			serverVerificationRequest.start();
		}

		private Thread serverVerificationRequest = new Thread()
		{

			private String calculateServerSignature(String data)
			{
				// Hashes twice: the MD5 of the data is joined with a salt from Consts and hashed
				// again, and the server's signature must equal this string exactly.
				return AppUtility.md5(AppUtility.md5(data) + Consts.getInAppPurchasesServerSignatureCalculationSalt(mUseAmazonServices));
			}

			private HttpPost buildServerRequest() throws UnsupportedEncodingException
			{
				String url = Consts.getInAppPurchasesServerUrl();
				final HttpPost httppost = new HttpPost(url);				
				// Build the name/value pairs to post
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
				nvp.add(new BasicNameValuePair("data", mSignedData));
				nvp.add(new BasicNameValuePair("signature", mSignature));
				nvp.add(new BasicNameValuePair("baid", Consts.getInAppPurchasesBankAppId(mUseAmazonServices)));
				nvp.add(new BasicNameValuePair("p", "2"));
				nvp.add(new BasicNameValuePair("uid", ""));
				nvp.add(new BasicNameValuePair("udid", mContextDesc.macAdressGlobalUniqueIdentifier));
				nvp.add(new BasicNameValuePair("v", mContextDesc.packageVersionName));
				nvp.add(new BasicNameValuePair("slot", mSlotDesc.slotId));
				nvp.add(new BasicNameValuePair("user_id", mSlotDesc.slotUUID));
				nvp.add(new BasicNameValuePair("op", "1"));
				httppost.setEntity(new UrlEncodedFormEntity(nvp));

				return httppost;
			}

			private ArrayList<String> parseServerResponse(final HttpResponse response) throws JSONException, IOException
			{
				ArrayList<String> orderIds = null;
				final String responseBody = AppUtility.readResponseBody(response);

				{
					// Text before the first brace is dropped; if there is no brace, indexOf gives
					// -1 and substring throws, which run catches and logs.
					final int indexOfFirstBracket = responseBody.indexOf('{');
					final String responseBodyCleaned = responseBody.substring(indexOfFirstBracket);

					String data = null;
					String signature = null;
					final JSONObject bodyJo = new JSONObject(responseBodyCleaned);
					final long status = bodyJo.optLong("status");
					final String error = bodyJo.optString("error");

					// Only status 1 or 3 yields a list; any other status leaves orderIds null.
					if (status == 1 || status == 3)
					{
						data = bodyJo.optString("data");
						// Escaped quotes become plain ones before hashing, so the signature is
						// checked against the unescaped text.
						data = data.replace("\\\"", "\"");

						// A null data value means no verified orders, skips the signature check
						// and gives an empty list.
						if (data.equals("null") || data.equals("NULL"))
						{
							data = "[]";
						}
						else
						{
							signature = bodyJo.optString("signature");
							final String calcualtedServerSignature = calculateServerSignature(data);

							if (!signature.equals(calcualtedServerSignature))
							{
								Log.w(TAG, "server signature check failed.");
								// A mismatch returns null rather than an empty list, so
								// deriveVerifiedPurchases also yields null.
								return null;
							}
						}

						int orderIdsCount = 0;

						final JSONArray orderIdsJo = new JSONArray(data);

						if (orderIdsJo != null)
						{
							orderIdsCount = orderIdsJo.length();
						}

						orderIds = new ArrayList<String>();

						for (int i = 0; i < orderIdsCount; ++i)
						{
							final String orderId = orderIdsJo.getString(i);
							orderIds.add(orderId);
						}
					}
					else
					{
						Log.w(TAG, "server purchase verification, error status: " + status);
					}
				}
				return orderIds;
			}

			private ArrayList<Security.VerifiedPurchase> deriveVerifiedPurchases(ArrayList<String> verifiedOrderIds) throws JSONException
			{
				ArrayList<Security.VerifiedPurchase> purchases = null;

				if (verifiedOrderIds == null)
				{
					Log.e(TAG, "server purchase verification, verifiedOrderIds is null");
				}
				else
				{
					final JSONObject jObject = new JSONObject(mSignedData);

					// Verify nonce
					long nonce = Security.parseNonce(jObject);

					// Only signed data whose nonce Security still knows is processed; an unknown
					// nonce leaves the result null.
					if (Security.isNonceKnown(nonce))
					{
						final ArrayList<Security.VerifiedPurchase> allPurchases = Security.parseVerifiedPurchases(jObject);

						purchases = new ArrayList<Security.VerifiedPurchase>();

						for (final Security.VerifiedPurchase vp : allPurchases)
						{
							final boolean verified = (verifiedOrderIds.indexOf(vp.orderId) != -1);

							// Only PURCHASED entries need the server's approval, and entries in
							// any other state pass through. For example, with server ids [A] and
							// purchases A and B both PURCHASED, only A is kept.
							if (vp.purchaseState == Consts.PurchaseState.PURCHASED && !verified)
							{
								Log.w(TAG, "skipping purchased but not verified order: " + vp.orderId);
							}
							else
							{
								purchases.add(vp);
							}
						}

						// The nonce is dropped after use, so the same signed data is rejected if
						// it is verified again.
						Security.removeNonce(nonce);
					}
					else
					{
						Log.w(TAG, "Nonce not found: " + nonce);
					}
				}
				return purchases;
			}

			@Override
			public void run()
			{
				// Any exception, including network and JSON errors, is caught so that
				// handleVerified is always posted and the caller always gets a confirm call.
				try
				{
					AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
					HttpResponse response = httpclient.execute(buildServerRequest());

					mVerifiedPurchasedOrderIds = parseServerResponse(response);
					// Runs even when the id list is null, in which case it only logs and returns
					// null.
					mVerifiedPurchases = deriveVerifiedPurchases(mVerifiedPurchasedOrderIds);
				}
				catch (final Exception e)
				{
					Log.e(TAG, "server purchase verification, exception: " + e);
				}

				// Process the response
				mHandler.post(handleVerified);
			}
		};

		private Runnable handleVerified = new Runnable()
		{

			public void run()
			{
				mConfirmation.confirm(mVerifiedPurchases);
				// Confirmation starts only after the result is handed over, and reads the id list
				// written by the verification thread.
				serverConfirmationRequest.start();
				BillingService.mPendingPurchaseVerification = null;
			}			
		};

		private Thread serverConfirmationRequest = new Thread()
		{

			private HttpPost buildServerRequest(String orderId) throws UnsupportedEncodingException
			{
				String url = Consts.getInAppPurchasesServerUrl();
				final HttpPost httppost = new HttpPost(url);				
				// Build the name/value pairs to post
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
				nvp.add(new BasicNameValuePair("p", "2"));
				nvp.add(new BasicNameValuePair("transaction_id", orderId));
				nvp.add(new BasicNameValuePair("op", "2"));
				httppost.setEntity(new UrlEncodedFormEntity(nvp));

				return httppost;
			}
			
			public void run()
			{
				// No verified ids, whether from a failure or an empty server list, is reported
				// through ResponseHandler and sends nothing.
				if (mVerifiedPurchasedOrderIds == null || mVerifiedPurchasedOrderIds.size() == 0)
				{
					ResponseHandler.purchaseVerificationFailed();
					return;
				}
				
				if (mVerifiedPurchasedOrderIds != null && mVerifiedPurchasedOrderIds.size() > 0)
				{
					AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
					// Sends one request per order id; a failed request is logged and the loop goes
					// on with the next id.
					for (String orderId : mVerifiedPurchasedOrderIds) 
					{
						try
						{
							HttpResponse response = httpclient.execute(buildServerRequest(orderId));
							// The reply body is read only to consume it, and its content is not
							// checked.
							AppUtility.readResponseBody(response);
						}
						catch (final Exception e)
						{
							Log.e(TAG, "server purchase confirmation, exception: " + e);
						}
					}
				}
			}			
		};
	}
}
