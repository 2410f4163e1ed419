/*
 * Bridges a Unity game to the GREE platform: Unity calls makeRequest with a method name, a numeric
 * request id and JSON arguments, and every answer comes back as one JSON string sent through
 * UnityPlayer.UnitySendMessage to the class and function set by setCallbackHandler. Each request
 * handler parses its arguments on the calling thread, starts the platform call (usually on a new
 * background thread), and turns the platform listener's success, failure or cancel into a reply
 * posted on the activity's UI thread. Replies always carry the original requestId so the caller
 * can match them, with either a "data" object or an "error" message. Two dashboard helpers open
 * platform screens directly and send no reply.
 */
package ru.pelraro.games.juggernaut;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import global.utility.AppUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import net.gree.asdk.api.Achievement;
import net.gree.asdk.api.GreePlatform;
import net.gree.asdk.api.Leaderboard;
import net.gree.asdk.api.auth.Authorizer;
import net.gree.asdk.api.ui.Dashboard;
import net.gree.asdk.api.wallet.Payment;
import net.gree.asdk.api.wallet.PaymentItem;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenFeintStub
{
	/**
	 * The one activity used for network checks, platform dialogs, dashboard launches and every
	 * runOnUiThread post of a reply.
	 */
	private Activity mActivity = null;
	/**
	 * Target of UnitySendMessage; it stays null until setCallbackHandler runs, so that call must
	 * come before any request whose reply should reach the game.
	 */
	private String mCallbackClassName = null;
	private String mCallbackFunctionName = null;
	// The authorization dialog is shown at most once per process
	private static boolean mAuthRequestMade = false;
	/**
	 * Guards the verbose Log.i tracing; with it false only Log.e lines and the onUpdateLocalUser
	 * line are written.
	 */
	private boolean isDebug = false;
	private static final String TAG = "OpenFeintStub";
	
	/**
	 * Passes the activity to GreePlatform.activityOnCreate when the stub is built and keeps it for
	 * all later calls.
	 */
	public OpenFeintStub(Activity activity) 
	{ 
		mActivity = activity;
		GreePlatform.activityOnCreate(activity, true);
	}
	
    /**
     * Percent-encodes one query value as UTF-8 for the payment callback URL; a null value goes
     * through String.valueOf(Object) and becomes the four letters "null" rather than an empty
     * value.
     */
    private static String encodeQueryValue(String value)
    {
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch is not expected to run; it is
            // rethrown unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Joins two pages of results into a new array; copyOf keeps the runtime element type of the
     * first array. For example, a 100-entry array and a 37-entry page give a 137-entry result with
     * the page at indexes 100 to 136.
     */
    private static <T> T[] concat(T[] first, T[] second) 
    {
    	T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
    
	public void setCallbackHandler(String className, String functionName)
	{
		mCallbackClassName = className;
		mCallbackFunctionName = functionName;
	}
	
	public String getLocalUserId()
	{
		return GreePlatform.getLocalUserId();
	}
	
	public void showAddFriendsUI()
	{
		// TreeMap keeps the parameters sorted by key; the same app_id and user_id pair is also
		// sent by showLeaderboardUI.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("app_id", GreePlatform.getOption("applicationId"));
		params.put("user_id", getLocalUserId());
		if (isDebug) Log.i(TAG, "showAddFriendsUI invoked");
		
        // Opens the dashboard screen selected by 7 with these parameters; no reply goes back to
        // Unity.
        Dashboard.launch(mActivity, 7, params);
	}
	
	public void showLeaderboardUI(String leaderboardId)
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("app_id", GreePlatform.getOption("applicationId"));
		params.put("user_id", getLocalUserId());
		// The leaderboard id is passed through unchanged from the caller; it is not checked here.
		params.put("leaderboard_id", leaderboardId);
		if (isDebug) Log.i(TAG, "showLeaderboardUI invoked, leaderboardId: " + leaderboardId);
		
        Dashboard.launch(mActivity, 3, params);
	}

	/**
	 * Single entry point from the game: checks connectivity, then dispatches on the exact,
	 * case-sensitive method name, parsing serializedArguments into a JSONObject for the handler.
	 */
	public void makeRequest(String methodName, long requestId, String serializedArguments)
	{
		try
		{
			if (isDebug)
			{
				Log.i(TAG, "makeRequest invoked");
				Log.i(TAG, "methodName: " + methodName);
				Log.i(TAG, "requestId: " + requestId);
				Log.i(TAG, "serializedArguments: " + serializedArguments);
			}
			
			// With no network connection an error reply is sent at once, before the method name or
			// arguments are looked at, so even an unknown method gets an error reply here.
			if (!AppUtility.hasNetworkConnection(mActivity)) {
				sendErrorResponse(requestId, new Exception("No network connection"));
				return;
			}
			
			if (methodName.equals("Authenticate")) {
				makeAuthenticateRequest(requestId, new JSONObject(serializedArguments));
			}
			else if (methodName.equals("LoadAchievements")) {
				makeLoadAchievementsRequest(requestId, new JSONObject(serializedArguments));
			}
			else if (methodName.equals("LoadScores")) {
				makeLoadScoresRequest(requestId, new JSONObject(serializedArguments));
			}
			else if (methodName.equals("ReportProgress")) {
				makeReportProgressRequest(requestId, new JSONObject(serializedArguments));
			}
			else if (methodName.equals("ReportScore")) {
				makeReportScoreRequest(requestId, new JSONObject(serializedArguments));
			}
			else if (methodName.equals("DoPayment")) {
				makeDoPaymentRequest(requestId, new JSONObject(serializedArguments));
			}
			else {
				// Unknown names end in the catch below, as do malformed JSON and missing argument
				// keys; those cases are only logged and no reply is sent for that requestId.
				throw new IllegalArgumentException("Invalid methodName specified.");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "makeRequest exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * All replies funnel through here as one JSON string; the game side must parse it and use
	 * requestId to find the pending request.
	 */
	private void sendResponse(JSONObject response)
	{
		UnityPlayer.UnitySendMessage(mCallbackClassName, mCallbackFunctionName, response.toString());
	}
	
	/**
	 * Builds the reply {"requestId": id, "data": arguments}; every handler that succeeds passes an
	 * object here, an empty one when there is nothing to return.
	 */
	private void sendSuccessResponse(long requestId, JSONObject arguments) throws JSONException
	{
		JSONObject response = new JSONObject();
		response.put("requestId", requestId);
		response.put("data", arguments);
		
		if (isDebug)
		{
			Log.i(TAG, "sendSuccessResponse invoked");
			Log.i(TAG, "requestId: " + requestId);
			Log.i(TAG, "response: " + response.toString());
		}
		
		sendResponse(response);
	}
	
	/**
	 * Builds the reply {"requestId": id, "error": message}, taking the text from the exception's
	 * getMessage.
	 */
	private void sendErrorResponse(long requestId, Exception error) throws JSONException
	{
		JSONObject response = new JSONObject();
		response.put("requestId", requestId);
		response.put("error", error.getMessage());
		
		if (isDebug)
		{
			Log.i(TAG, "sendErrorResponse invoked");
			Log.i(TAG, "requestId: " + requestId);
			Log.i(TAG, "response: " + response.toString());
		}
		
		sendResponse(response);
	}

    /**
     * Both checks must hold: the authorizer reports success and a local user object is already
     * loaded.
     */
    private static boolean isGreeAuthorized()
	{
	    return Authorizer.isAuthorized() && GreePlatform.getLocalUser() != null;
	}
    
	/**
	 * Shows the GREE authorization dialog at most once; later calls only report the current state
	 * without prompting again.
	 */
	private void makeAuthenticateRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeAuthenticateRequest invoked: " + requestId);
		
		// The old flag value is read and the flag is set before anything else, so even if this
		// attempt fails or is cancelled, the next Authenticate call takes the short path below.
		boolean authRequestMade = mAuthRequestMade;
		mAuthRequestMade = true;
		// Short path: already authorized gives success, otherwise a dialog was already shown once
		// and the answer is "Authorization cancelled".
		if (isGreeAuthorized() || authRequestMade)
		{
			if (isDebug)
			{
				Log.i(TAG, "makeAuthenticateRequest, already authenticated: " + isGreeAuthorized());
				Log.i(TAG, "makeAuthenticateRequest, auth request already made: " + authRequestMade);
			}
			
			try {
				if (isGreeAuthorized()) {
					sendSuccessResponse(requestId, new JSONObject());
				}
				else {
					sendErrorResponse(requestId, new Exception("Authorization cancelled"));
				}
			}
			catch (Exception e) {
				Log.e(TAG, "makeAuthenticateRequest exception: " + e.toString());
			}
			
			return;
		}
		
        // The authorize call is started from a new background thread; each listener callback below
        // posts its reply back onto the UI thread before calling sendResponse.
        final Thread thread = new Thread() {
        	@Override
        	public void run() {
        		Authorizer.authorize(mActivity, new Authorizer.AuthorizeListener()
        		{
					@Override
					public void onAuthorized() {
						// onAuthorized gives an empty data object; onCancel and onError give the
						// two error messages below.
						if (isDebug) Log.i(TAG, "makeAuthenticateRequest onAuthorized: " + requestId);
						
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		try {
									sendSuccessResponse(requestId, new JSONObject());
								}
								catch (Exception e) {
									Log.e(TAG, "makeAuthenticateRequest exception: " + e.toString());
								}
							}
				        });
					}
					
					@Override
					public void onCancel() {
						if (isDebug) Log.i(TAG, "makeAuthenticateRequest onCancel: " + requestId);
						
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		try {
									sendErrorResponse(requestId, new Exception("Authorization cancelled"));
								}
								catch (Exception e) {
									Log.e(TAG, "makeAuthenticateRequest exception: " + e.toString());
								}
								
							}
				        });
					}

					@Override
					public void onError() {
						if (isDebug) Log.i(TAG, "makeAuthenticateRequest onError: " + requestId);
						
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		try {
									sendErrorResponse(requestId, new Exception("Authorization error"));
								}
								catch (Exception e) {
									Log.e(TAG, "makeAuthenticateRequest exception: " + e.toString());
								}
								
							}
				        });
					}
        		},
        		new Authorizer.UpdatedLocalUserListener()
        		{
            		// The updated-user callback only logs and sends no reply; the reply for this
            		// request comes from the listener above.
            		@Override
            		public void onUpdateLocalUser() {
                		Log.i(TAG, "makeAuthenticateRequest onUpdateLocalUser");
            		}
        		});
        	}
        };
        
        thread.start(); 
	}
	
	/**
	 * Collects the full achievement list by repeated paged loads and answers once with all of
	 * them.
	 */
	private void makeLoadAchievementsRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeLoadAchievementsRequest invoked: " + requestId);

        // The thread subclass carries the paging state (accumulated array, offset, page size) so
        // the listener and loadAchievementsPage can share it across calls.
        final Thread thread = new Thread() {
        	Achievement[] achievements = null;
        	// Offsets start at 1; each full page moves the offset on by that page's length.
        	private int offset = 1;
        	private int limit = 100;
        	
        	private Achievement.AchievementListUpdateListener listener = new Achievement.AchievementListUpdateListener() {
				@Override
				public void onSuccess(int index, int totalListSize, final Achievement[] achievementsPage) {
					if (achievements == null) {
						// The first page is kept as is; later pages are appended with concat.
						achievements = achievementsPage;
					}
					else {
						achievements = concat(achievements, achievementsPage);
					}
					
					if (isDebug)
					{
						Log.i(TAG, "makeLoadAchievementsRequest onSuccess: " + requestId);
						Log.i(TAG, "achievementsPage.length: " + achievementsPage.length);
						Log.i(TAG, "achievements.length: " + achievements.length);
					}
					
					// A short page means the list is complete; otherwise fetch the next page
					if (achievementsPage.length < limit) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		try {
				        			JSONArray achievementsArr = new JSONArray();
				        			for (int i = 0; i < achievements.length; i++){
				        				Achievement achievement = achievements[i];
				        				JSONObject achievementItem = new JSONObject();
				        				achievementItem.put("id", achievement.getId());
				        				// Only the unlocked state is reported, so percentCompleted
				        				// is always either 100.0 or 0.0, never a partial value.
				        				achievementItem.put("percentCompleted", achievement.isUnlocked() ? 100.0d : 0.0d);
				        				
				        				achievementsArr.put(achievementItem);
				        			}
				        			
				        			JSONObject data = new JSONObject();
				        			data.put("achievements", achievementsArr);
				        			sendSuccessResponse(requestId, data);
								}
								catch (Exception e) {
									Log.e(TAG, "makeLoadAchievementsRequest exception: " + e.toString());
								}
							}
				        });
					}
					else {
						// The next page is requested from inside this callback, so paging
						// continues on whatever thread the platform delivers results on.
						offset += achievementsPage.length;
						loadAchievementsPage();
					}
				}
				
				@Override
				public void onFailure(int statusCode, HeaderIterator headers, final String exception){
					if (isDebug)
					{
						Log.i(TAG, "makeLoadAchievementsRequest onFailure: " + requestId);
						Log.i(TAG, statusCode + "\n" + exception);
					}
					
		        	mActivity.runOnUiThread(new Runnable() {
		    			@Override
		    			public void run() {
							try {
								sendErrorResponse(requestId, new Exception(exception));
							}
							catch (Exception e) {
								Log.e(TAG, "makeLoadAchievementsRequest exception: " + e.toString());
							}
		    			}
		            });
				}
			};
			
        	private void loadAchievementsPage() {
				Achievement.loadAchievements(offset, limit, listener);
			}

			@Override
        	public void run() {
				loadAchievementsPage();
        	}
        };
        
        thread.start(); 
	}
	
	/**
	 * Loads every score of one leaderboard page by page, like the achievements request, and
	 * answers once with the joined list.
	 */
	private void makeLoadScoresRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeLoadScoresRequest invoked: " + requestId);
		
		// Both keys are required; a missing one throws JSONException to makeRequest before any
		// thread starts, and no reply is sent.
		final String leaderboardId = arguments.getString("leaderboardId");
		final int filter = arguments.getInt("filter");
		
		if (isDebug) {
			Log.i(TAG, "leaderboardId: " + leaderboardId);
			Log.i(TAG, "filter: " + filter);
		}
		
        final Thread thread = new Thread() {
        	// Paging state shared between the listener and loadScoresPage; offset starts at 1 and
        	// the page size is 100.
        	Leaderboard.Score[] scores = null;
        	private int offset = 1;
        	private int limit = 100;
        	
        	private Leaderboard.ScoreListener listener = new Leaderboard.ScoreListener() {
				@Override
				public void onSuccess(final Leaderboard.Score[] scoresPage) {
                    if (scores == null) {
                    	scores = scoresPage;
                    }
                    else {
                    	scores = concat(scores, scoresPage);
                    }
                    
					if (isDebug)
					{
						Log.i(TAG, "makeLoadScoresRequest onSuccess: " + requestId);
						Log.i(TAG, "scoresPage.length: " + scoresPage.length);
						Log.i(TAG, "scores.length: " + scores.length);
					}

					// A short page means the list is complete; otherwise fetch the next page
					if (scoresPage.length < limit) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		JSONObject data = null;
				        		try {
				        			JSONArray scoresArr = new JSONArray();
				        			for (int i = 0; i < scores.length; i++){
				        				Leaderboard.Score score = scores[i];
				        				JSONObject scoreItem = new JSONObject();
				        				// Each score becomes one object with userId, userName,
				        				// userImageUrl, rank and score taken from the platform
				        				// score entry.
				        				scoreItem.put("userId", score.getId());
				        				scoreItem.put("userName", score.getNickname());
				        				scoreItem.put("userImageUrl", score.getThumbnailUrl());
				        				scoreItem.put("rank", score.getRank());
				        				scoreItem.put("score", score.getScore());
				        				
				        				scoresArr.put(scoreItem);
				        			}
				        			
				        			data = new JSONObject();
									data.put("scores", scoresArr);
						    		sendSuccessResponse(requestId, data);
								}
								catch (Exception e) {
									Log.e(TAG, "makeLoadScoresRequest exception: " + e.toString());
								}
							}
				        });
					}
					else {
						offset += scoresPage.length;
						loadScoresPage();
					}
				}
				
				@Override
				public void onFailure(int statusCode, HeaderIterator headers, final String exception){
					if (isDebug)
					{
						Log.i(TAG, "makeLoadScoresRequest onFailure: " + requestId);
						Log.i(TAG, statusCode + "\n" + exception);
					}
					
		        	mActivity.runOnUiThread(new Runnable() {
		    			@Override
		    			public void run() {
							try {
								sendErrorResponse(requestId, new Exception(exception));
							}
							catch (Exception e) {
								Log.e(TAG, "makeLoadScoresRequest exception: " + e.toString());
							}
		    			}
		    		});
				}
			};

        	private void loadScoresPage() {
				// The leaderboard id and filter come from the request, the 1 is passed as is, and
				// offset and limit come from the paging state above.
				Leaderboard.getScore(leaderboardId, filter, 1, offset, limit, listener);
			}

			@Override
        	public void run() {
				loadScoresPage();
        	}
        };
        
        thread.start(); 
	}
	
	/**
	 * Reports achievement progress; only a value of at least 100 unlocks anything on the platform.
	 */
	private void makeReportProgressRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeReportProgressRequest invoked: " + requestId);
		
		// The argument key is spelled "achievmentId" here, and the caller's JSON must use that
		// exact spelling.
		final String achievmentId = arguments.getString("achievmentId");
		final double percentCompleted = arguments.getDouble("percentCompleted");
		
		if (isDebug) {
			Log.i(TAG, "achievmentId: " + achievmentId);
			Log.i(TAG, "percentCompleted: " + percentCompleted);
		}
		
		// Partial progress is not tracked; only completed achievements are unlocked
		if (percentCompleted < 100)
		{
			if (isDebug) Log.i(TAG, "makeReportProgressRequest percentCompleted < 100: " + requestId);
			
			try {
				sendSuccessResponse(requestId, new JSONObject());
			}
			catch (Exception e) {
				Log.e(TAG, "makeReportProgressRequest exception: " + e.toString());
			}
			
			return;
		}
		
        Thread thread = new Thread() {
        	@Override
        	public void run() {
        		// The achievement is built from the id alone and unlocked from a new background
        		// thread; both outcomes post their reply on the UI thread.
        		Achievement achievment = new Achievement(achievmentId);
        		achievment.unlock(new Achievement.AchievementChangeListener()
        		{
            		@Override
            		public void onSuccess() {
                		if (isDebug) Log.i(TAG, "makeReportProgressRequest onSuccess: " + requestId);
                		
                		mActivity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                        		try {
									sendSuccessResponse(requestId, new JSONObject());
								}
								catch (Exception e) {
									Log.e(TAG, "makeReportProgressRequest exception: " + e.toString());
								}
                			}
                        });
            		}

    				@Override
    				public void onFailure(int statusCode, HeaderIterator headers, final String exception) {
    					if (isDebug)
    					{
    						Log.i(TAG, "makeReportProgressRequest onFailure: " + requestId);
    						Log.i(TAG, statusCode + "\n" + exception);
    					}
    					
    		        	mActivity.runOnUiThread(new Runnable() {
    		    			@Override
    		    			public void run() {
		    					try {
									sendErrorResponse(requestId, new Exception(exception));
								}
								catch (Exception e) {
									Log.e(TAG, "makeReportProgressRequest exception: " + e.toString());
								}
    		    			}
    		    		});
    				}
        		});
        	}
        };
        
        thread.start(); 
	}
	
	/**
	 * Submits one score to a leaderboard and replies with empty data on success or the failure
	 * text on error.
	 */
	private void makeReportScoreRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeReportScoreRequest invoked: " + requestId);
		
		final String leaderboardId = arguments.getString("leaderboardId");
		// The score is read as a long, so a fractional JSON value is cut to its whole part.
		final long score = arguments.getLong("score");
		
		if (isDebug) {
			Log.i(TAG, "leaderboardId: " + leaderboardId);
			Log.i(TAG, "score: " + score);
		}

        // createScore is started on a new background thread, and both listener outcomes move back
        // to the UI thread before replying.
        Thread thread = new Thread() {
        	@Override
        	public void run() {
        		Leaderboard.createScore(leaderboardId, score, new Leaderboard.SuccessListener() {
            		@Override
            		public void onSuccess() {
                		if (isDebug) Log.i(TAG, "makeReportScoreRequest onSuccess: " + requestId);
                		
						mActivity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                        		try {
									sendSuccessResponse(requestId, new JSONObject());
								}
								catch (Exception e) {
									Log.e(TAG, "makeReportScoreRequest exception: " + e.toString());
								}
                			}
                        });
            		}

    				@Override
    				public void onFailure(int statusCode, HeaderIterator headers, final String exception) {
    					if (isDebug)
    					{
    						Log.i(TAG, "makeReportScoreRequest onFailure: " + requestId);
    						Log.i(TAG, statusCode + "\n" + exception);
    					}
    					
    		        	mActivity.runOnUiThread(new Runnable() {
    		    			@Override
    		    			public void run() {
    		    				try {
    		    					sendErrorResponse(requestId, new Exception(exception));
    		    				}
    		    				catch (Exception e) {
    		    					Log.e(TAG, "makeReportScoreRequest exception: " + e.toString());
    		    				}
    		    			}
    		    		});
    				}
        		});
			}
        };
        
        thread.start(); 
	}
	
	/**
	 * Builds a single-item payment from the arguments, attaches a callback URL that carries
	 * purchase and device details, and starts the payment request on the UI thread.
	 */
	private void makeDoPaymentRequest(final long requestId, JSONObject arguments) throws JSONException
	{
		if (isDebug) Log.i(TAG, "makeDoPaymentRequest invoked: " + requestId);
		
		// purchaseId, purchaseName, price, quantity, slot and userId are all required; a missing
		// one throws JSONException before any payment UI appears.
		String purchaseId = arguments.getString("purchaseId");
		String purchaseName = arguments.getString("purchaseName");
		double price = arguments.getDouble("price");
		int quantity = arguments.getInt("quantity");
		
		if (isDebug) {
			Log.i(TAG, "purchaseId: " + purchaseId);
			Log.i(TAG, "purchaseName: " + purchaseName);
			Log.i(TAG, "price: " + price);
			Log.i(TAG, "quantity: " + quantity);
		}
		
		// Exactly one item is sent, with the price and quantity given by the caller.
		PaymentItem item = new PaymentItem(purchaseId, purchaseName, price, quantity);
		ArrayList<PaymentItem> items = new ArrayList<PaymentItem>();
		items.add(item);
		
		final Payment payment = new Payment("", items);
		
        // The device id and package version name and code come from AppUtility and are added to
        // the callback URL along with the caller's slot and userId.
        String udid = AppUtility.getMacAdressGlobalUniqueIdentifier(mActivity);
        String vn = AppUtility.getPackageVersionName(mActivity);
        int vc = AppUtility.getPackageVersionCode(mActivity);
        String slot = arguments.getString("slot");
        String userId = arguments.getString("userId");
        // String values are percent-encoded, but price goes in through %s as the double's own text
        // (1.99 becomes "1.99", 2 becomes "2.0") and vc goes in as a plain integer.
        String callbackUrl = String.format("http://payments.example/pub/gree_payment.php?purchase_id=%s&coins=%s&uid=%s&udid=%s&vn=%s&vc=%s&slot=%s&user_id=%s",
        		encodeQueryValue(purchaseId), price, "", encodeQueryValue(udid), encodeQueryValue(vn), vc,
        		encodeQueryValue(slot), encodeQueryValue(userId));
        
        if (isDebug) {
        	Log.i(TAG, "callbackUrl: " + callbackUrl);
        }
		
        payment.setCallbackUrl(callbackUrl);

        // payment.request is called on the UI thread; each listener outcome posts its reply
        // through runOnUiThread again, so sendResponse always runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				payment.request(mActivity, new Payment.PaymentListener() {
					@Override
					public void onSuccess(int statusCode, HeaderIterator headers, String paymentId) {
						if (isDebug) {
							Log.i(TAG, "makeDoPaymentRequest onSuccess: " + requestId);
							Log.i(TAG, "" + statusCode);
							Log.i(TAG, "paymentId: " + paymentId);
						}
						mActivity.runOnUiThread(new Runnable() {
			    			@Override
			    			public void run() {
			    				try {
									sendSuccessResponse(requestId, new JSONObject());
								}
								catch (Exception e) {
									Log.e(TAG, "makeDoPaymentRequest exception: " + e.toString());
								}
			    			}
			    		});
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headers, String paymentId, final String exception) {
						if (isDebug) {
							Log.i(TAG, "makeDoPaymentRequest onFailure: " + requestId);
							Log.i(TAG, statusCode + "\n" + exception);
							Log.i(TAG, "paymentId: " + paymentId);
						}
						
			        	mActivity.runOnUiThread(new Runnable() {
			    			@Override
			    			public void run() {
			    				try {
									sendErrorResponse(requestId, new Exception(exception));
				    			}
								catch (Exception e) {
									Log.e(TAG, "makeDoPaymentRequest exception: " + e.toString());
								}
			    			}
			    		});
					}

					@Override
					public void onCancel(int statusCode, HeaderIterator headers, String paymentId) {
						if (isDebug) {
							Log.i(TAG, "makeDoPaymentRequest onCancel: " + requestId);
							Log.i(TAG, "" + statusCode);
							Log.i(TAG, "paymentId: " + paymentId);
						}
						
						mActivity.runOnUiThread(new Runnable() {
			    			@Override
			    			public void run() {
				    			try {
									sendErrorResponse(requestId, new Exception("Payment cancelled."));
								}
								catch (Exception e) {
									Log.e(TAG, "makeDoPaymentRequest exception: " + e.toString());
								}
			    			}
			    		});
					}
				});
			}
		});
	}
}
