/*
 * Connects a Unity game to Google Play in-app billing through IabHelper, reporting every outcome
 * back to Unity as a message to the object named at init. The method name for each message is
 * looked up in string resources. Unity must call initStore first, and the other entry points do
 * nothing until the asynchronous setup sets IsHelperReady. startIAPInventory fills the SKU lists
 * that the inventory listener, restoreItems and handlePurchases later read. Each purchase is
 * posted to a validation server, and its reply is checked by raising the returned number to the
 * init exponent and comparing it with the hex MD5 of the purchase signature.
 */
package com.cyralix.iap.google;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.cyralix.iap.google.util.IabHelper;
import com.cyralix.iap.google.util.IabResult;
import com.cyralix.iap.google.util.Inventory;
import com.cyralix.iap.google.util.Purchase;
import com.cyralix.iap.google.util.SkuDetails;
import com.cyralix.spacewalk.SWUnityExternalJavaPlugin;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIapStartActivity extends SWUnityExternalJavaPlugin { 

	public static Context Context = null;
	
	/**
	 * Static, so it outlives any one instance; only the setup callback sets it, and onDestroy
	 * leaves it unchanged.
	 */
	private static boolean IsHelperReady = false;
	
	/**
	 * Owned SKUs in this list are re-verified automatically by handlePurchases after each
	 * inventory query.
	 */
	private ArrayList<String> mConsumableList;
	/**
	 * SKUs in this list are re-verified only when restoreItems is called.
	 */
	private ArrayList<String> mNonConsumableList;
	/**
	 * Written by startIAPConsume and read later by mGotConsumeInventoryListener once the query
	 * returns.
	 */
	private String[] mCounsumeSkuList;
	
	/**
	 * Decimal strings: the exponent at index 0 and the modulus at index 1, used by verifyPurchase.
	 */
	private String[] mDescrptNumbers;
	private String mValidateUrl;
	private String mUnityAdapter;

    private IabHelper mHelper;
    /**
     * Last inventory from either query listener; restoreItems reads it and does nothing while it
     * is null.
     */
    Inventory mInventory;
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(mHelper != null) {
    		mHelper.dispose();
    		SendLog("IabHelper is disposed");
    	}
    	
    	// Nulling the helper lets onActivityResult and the consume listener detect that it is
    	// gone.
    	mHelper = null;
    }
    
    /**
     * Stores the configuration, then starts setup asynchronously; success or failure reaches Unity
     * only through the callback.
     */
    public void initStore(String publicKey, String numberD, String numberN, String validateUrl, String unityAdapter) {

    	mValidateUrl = validateUrl;
    	mUnityAdapter = unityAdapter;
    	mDescrptNumbers = new String[] {numberD, numberN};
    	
        mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
              if (!result.isSuccess()) {
            	  SendMsgToUnity(GetString("InAppInitFail"), "Helper startSetup Failed :" + result.getMessage());
            	  SendLog(result.getMessage());
              }
              else {
            	  IsHelperReady = true;
            	  SendMsgToUnity(GetString("InAppInitSuccess"), "Helper startSetup Success :" + result.getMessage());
            	  SendLog("IabHelper is Ready");
              }
           }
        });
    }
    
    public void startIAPInventory (String consumList, String nonconsumList) {
    	if(IsHelperReady) {
    		if(TextUtils.isEmpty(consumList)) {
    			mConsumableList = new ArrayList<String>();
    		}
    		else {
    			// Splits on runs of commas and whitespace, so "gem_10, gem_50" becomes two SKUs; a
    			// leading separator still yields an empty first entry.
    			mConsumableList = new ArrayList<String>(Arrays.asList(consumList.split("[,\\s]+")));
    		}
    		if(TextUtils.isEmpty(nonconsumList)) {
    			mNonConsumableList = new ArrayList<String>();
    		}
    		else {
    			mNonConsumableList = new ArrayList<String>(Arrays.asList(nonconsumList.split("[,\\s]+")));
    		}
    		
    		// Consumables come first, then non-consumables; duplicates across the lists are kept.
    		String[] skuList = new String[mConsumableList.size() + mNonConsumableList.size()];
    		int index = 0;
        	for(String sku : mConsumableList) {
        		skuList[index] = sku;
        		index++;
        	}
        	
        	for(String sku : mNonConsumableList) {
        		skuList[index] = sku;
        		index++;
        	}
    		
    		// The query is posted to the UI thread, and its result arrives in
    		// mGotInventoryListener.
    		runOnUiThread(new Runnable() {
    	        public void run() {
    		        SendLog( "Start queryInventoryAsync");
    		        mHelper.queryInventoryAsync( true, Arrays.asList(skuList), mGotInventoryListener);
    	        }
    	    });
    	}
    	else {
    		SendLog( "Before call queryInventoryAsync, IabHelper is NULL");
    	}
    }
    
    public void startIAPPurchase(String productToPurchase)
    {
		if(IsHelperReady) {
        	SendLog("Start launchPurchaseFlow");
	        // The request code 1001 is what the helper matches when onActivityResult forwards the
	        // purchase screen's result.
	        mHelper.launchPurchaseFlow(this, productToPurchase, 1001, mPurchaseFinishedListener);
		}
		else {
    		SendLog("Before call launchPurchaseFlow, IabHelper is NULL");
    	}
    }
    
    /**
     * Requires an earlier startIAPInventory so that mInventory and the non-consumable list exist;
     * if mInventory is null, nothing is done or logged.
     */
    public void restoreItems() {
    	if(IsHelperReady) {
    		if(mInventory != null) {
    			if(mNonConsumableList != null && mNonConsumableList.size() > 0) {
		    		List<Purchase> purchaseList = mInventory.getAllPurchases();
		    		for (Purchase p : purchaseList) {
		    		    // Get the sku of the item
	    			    String sku = p.getSku();
	    			    if(mNonConsumableList.contains(sku)) {
	    			    	// Each owned non-consumable starts its own verification thread and its
	    			    	// own result message.
	    			    	verifyPurchase(p.getOriginalJson(), p.getSignature());
	    			    }
		    		}
    			}
    			else {
    				SendLog("There is no non-consumable item.");
    			}
    		}
    	}
    	else {
    		SendLog("Before restoring, IabHelper is NULL");
    	}
    }
    
    /**
     * Runs on a new thread because it performs a blocking HTTP request; every outcome ends in
     * exactly one message to Unity.
     */
    public void verifyPurchase(final String originalJson, final String signature) {
    	SendLog("Start VerifyPurchase");
    	
    	new Thread(new Runnable() {
            public void run() {
            
            	if(originalJson.isEmpty() || signature.isEmpty()) {
            		SendMsgToUnity(GetString("InAppPurchaseFail"), "resultJosn or signature is Empty.");
            		return;
            	}
            	
		        HttpClient httpClient=new DefaultHttpClient();
		
				HttpPost httpPost=new HttpPost(mValidateUrl);

				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("receipt",originalJson));
				params.add(new BasicNameValuePair("signature",signature));
		
				try{
					UrlEncodedFormEntity ent=new UrlEncodedFormEntity(params);	
		
					httpPost.setEntity(ent);
			
					HttpResponse responsePOST=httpClient.execute(httpPost);
			
					int statusCode = responsePOST.getStatusLine().getStatusCode();
			
					if(statusCode == 200){
			
						HttpEntity resEntity = responsePOST.getEntity();
			
						String httpResult = EntityUtils.toString(resEntity);
			
						JSONObject jobj = new JSONObject(httpResult);
						Boolean success = null;
						Boolean finish = null;

						success = jobj.getBoolean("success");
						finish = jobj.getBoolean("finish");

						// Success with finish means the server returned an encrypted message that
						// must match the signature's hash.
						if (success && finish){
							String message = jobj.getString("message");

							BigInteger d = new BigInteger(mDescrptNumbers[0]);
							BigInteger n = new BigInteger(mDescrptNumbers[1]); //modulus
							BigInteger c = new BigInteger(message, 16); //cipher text
							
							// For example, d = 3, n = 33 and c = 4 give 4^3 = 64, and 64 mod 33 =
							// 31, which is hex "1f".
							BigInteger r = c.modPow(d, n); //c ^ d % n = plain text
							
							// Both this value and fighter's output come from
							// BigInteger.toString(16), so leading zeros are dropped the same way
							// on each side.
							String result = r.toString(16).toLowerCase();
							if(result.equals(fighter(signature))) {
								SendMsgToUnity(GetString("InAppPurchaseSuccess"), originalJson);
							}
							else {
								SendMsgToUnity(GetString("InAppPurchaseFail"), "Purchase failed to vervification, string not match");
							}
						} 
						else if(finish && (!success)){
							// When the server reports finish without success, the purchase is
							// rebuilt as an "inapp" item and consumed, so it no longer shows as
							// owned.
							Purchase curPurchase = new Purchase("inapp", originalJson, signature);
							mHelper.consumeAsync(curPurchase, mConsumeFinishedListener);
							SendMsgToUnity(GetString("InAppPurchaseFail"), "Purchase has finish but verification fail");
						}
						else {
							// Reached when finish is false; getBoolean throws on missing keys, so
							// both values are non-null here.
							SendMsgToUnity(GetString("InAppPurchaseFail"),"Purchase failed to vervification, server returnValue => success: "+success.toString() + ", finish: " + finish.toString());
						}
					}
					else {
						SendMsgToUnity(GetString("InAppPurchaseFail"),"Internet Connection failed, statusCode :" + statusCode);
					}
				}
				catch (Exception ex){
					SendMsgToUnity(GetString("InAppPurchaseFail"), "Purchase failed to vervification :" + ex.getMessage());
				}
            }
        }).start();
    }


    /**
     * Overload for callers holding one JSON object; if parsing fails, both strings stay empty, so
     * the other overload reports the empty-input failure.
     */
    public void verifyPurchase(String resultJSON)
    {
        String mReturnJson = "";
        String mReturnSignature = "";
        try
        {
			JSONObject curjobj = new JSONObject(resultJSON);
			mReturnJson = curjobj.getString("originalJson");
            mReturnSignature = curjobj.getString("signature");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        verifyPurchase(mReturnJson, mReturnSignature);
    }
    
    public void startIAPConsume(String skus)
    {
    	if(IsHelperReady) {
			// Uses the same separator rule as startIAPInventory.
			mCounsumeSkuList = skus.split("[,\\s]+");

	        runOnUiThread(new Runnable() {
		        public void run() {
		        	SendLog("Start StartIAPConsume");
		        	// The whole inventory is queried; filtering to the requested SKUs happens in
		        	// mGotConsumeInventoryListener.
		        	mHelper.queryInventoryAsync(mGotConsumeInventoryListener);
		        }
		    });
    	}
		else {
    		SendLog( "Before call queryInventoryAsync, IabHelper is NULL");
    	}
    }
    
 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            // Is it a failure?
            if (result.isFailure()) {
            	SendMsgToUnity(GetString("InAppInventoryFail"), "QueryInventoryFinished Failed");
                return;
            }

            // Cached here so restoreItems can use it; unfinished consumables are re-verified
            // before the details are returned.
            mInventory = inventory;
            handlePurchases(inventory.getAllPurchases());
            
            ArrayList<String> returnValue = new ArrayList<String>();
            
            for(String sku : mConsumableList) {
		        SkuDetails tSku = inventory.getSkuDetails(sku);
		        // SKUs the store has no details for are skipped without notice.
		        if(tSku != null) returnValue.add(tSku.toString());
            }
            
            for(String sku : mNonConsumableList) {
        		SkuDetails tSku = inventory.getSkuDetails(sku);
        		if(tSku != null) returnValue.add(tSku.toString());
            }
            
            // ArrayList.toString joins entries with ", " inside brackets, so two details give
            // "[d1, d2]".
            String jsonReturn = returnValue.toString();
            SendMsgToUnity(GetString("InAppInventorySuccess"), jsonReturn);
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult purchaseResult, Purchase purchase) {
        	
        	// Checked before isFailure, so response code 7 gets its own already-owned message
        	// rather than the generic failure.
        	if(purchaseResult.getResponse() == 7) {
        		SendLog("purchase product already owned");
        		SendMsgToUnity(GetString("InAppPurchaseFail"),"purchase product already owned");
        	}
        	else if (purchaseResult.isFailure()) {
        		SendLog("purchaseResult is failure :" + purchaseResult);
        		SendMsgToUnity(GetString("InAppPurchaseFail"), "purchaseResult is failure :" + purchaseResult);
            } 
	        else {
	            if (purchase != null){
	                String resultJson = purchase.getOriginalJson();
	                String resultSign = purchase.getSignature();	            			
					verifyPurchase(resultJson,resultSign);
	            } 
	            else {
					SendMsgToUnity(GetString("InAppPurchaseFail"), "Purchase is NULL :" + purchaseResult);
	            }
	        }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotConsumeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        	// If the helper was disposed while the query was pending, the result is ignored.
        	if(mHelper == null) return;
        	
            if (result.isFailure()) {
            	SendMsgToUnity(GetString("InAppConsumeFail"), "QueryInventory Failed, InventoryResult is Failure.");
                return;
            }
            else {
            	mInventory = inventory;
            	final List<Purchase> purchases = new ArrayList<Purchase>();
        		
				for (String sku : mCounsumeSkuList) {
					// Only SKUs that are currently owned are collected; the others are dropped
					// silently.
					Purchase tPurchase =inventory.getPurchase(sku);
					if(tPurchase != null) {
						purchases.add(tPurchase);
					}
				}
				
				if(purchases != null && purchases.size() > 0){
					// Consumption is posted to the UI thread; the combined result goes to
					// mMultiConsumeFinishedListener.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							mHelper.consumeAsync(purchases, mMultiConsumeFinishedListener);
						}
					});
				}
				else {
					SendMsgToUnity(GetString("InAppConsumeFail"), "QueryInventory Failed, return value is empty");
				}
            }
        }
        
    };
    
    IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			
			String returnResult = "";
			
			// The results and purchases lists are read by the same index, so result i belongs to
			// purchase i.
			for(int i = 0; i< results.size() ; i++) {
				IabResult result = results.get(i);
				
				if(result != null && result.isSuccess()){
					Purchase tp = purchases.get(i);
					if(tp != null) {
						String tSku = tp.getSku();
						if(tSku != null && !tSku.isEmpty()) {
							// SKUs accumulate with a trailing separator, for example "gem_10,
							// gem_50, ".
							returnResult += tSku + ", ";
						}
					}
				}
			}
			
			if(!returnResult.isEmpty()) {
				SendMsgToUnity(GetString("InAppConsumeSuccess"), returnResult);
			}
			else {
				SendMsgToUnity(GetString("InAppConsumeFail"), "return results is empty");
			}
		}
	};
    
 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
	        // Only logs the consumed purchase; failed consumptions produce no message to Unity.
	        if (result.isSuccess()) {
	        	try {
					SendLog(purchase.toJson());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
        }
    };
    
    
    /**
     * Called from the inventory listener; each owned consumable starts its own verifyPurchase
     * thread.
     */
    void handlePurchases(List<Purchase> purchaseList) {
    	for (Purchase p : purchaseList) {
    		// Get the sku of the item
		    String sku = p.getSku();
    		if(mConsumableList.contains(sku)) {
    			SendLog("There is a consumable item not finished yet: " + sku + ", start finishing purchase...");
    			verifyPurchase(p.getOriginalJson(), p.getSignature());
    		}
    	}
    }
    
    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset; a digest
     * starting with byte 0x0a yields text starting with "a" because leading zeros are dropped.
     */
    private String fighter(String input){
    	try {
    	// Static getInstance method is called with hashing MD5
    		MessageDigest md = MessageDigest.getInstance("MD5");
		 
		 // digest() method is called to calculate message digest
		 //  of an input digest() return array of byte
		 byte[] messageDigest = md.digest(input.getBytes());
		 
		 // Convert byte array into signum representation
		 BigInteger number = new BigInteger(1, messageDigest);
		 
		 // Convert message digest into hex value
		 String hashtext = number.toString(16);
		 
		 // return the HashText
		 return hashtext.toLowerCase();
    	}
    	// For specifying wrong message digest algorithms
    	catch (NoSuchAlgorithmException e) {
    		throw new RuntimeException(e);
    	}
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       // The helper handles the result first; only when it is absent or does not recognise the
       // request code does the base class see it.
       if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
          super.onActivityResult(requestCode, resultCode, data);
       }
    }
    
    /**
     * Resolves a string resource by name at runtime; an unknown name makes getIdentifier return 0,
     * getString then throws, and the empty string is returned.
     */
    private String GetString(String name) {
        Resources res = getResources();
        String result = "";
        try {
        	result = res.getString(res.getIdentifier(name, "string", getPackageName()));
        } catch (Resources.NotFoundException e) {
        	result = "";
        }

        return result;
    }
    
    private static void SendLog(String msg) {
    	Log.d("GoogleIapStartActivity", msg);
    }
        
    private void SendMsgToUnity(String methodName, String message) {
    	// Delivers the message to the named method on the Unity object whose name was given to
    	// initStore.
    	UnityPlayer.UnitySendMessage(mUnityAdapter, methodName, message);
    }
}
