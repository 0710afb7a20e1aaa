/*
 * Bridges the Unity game to Android as the app's main activity: Unity calls the public methods,
 * and results go back as UnitySendMessage calls to the "SpacewalkApplication" object. It covers
 * step sensors, a banner ad, sharing, local alarms, push registration, a bound device-import
 * service, crash records, a motion-recording service and package verification. onCreate must run
 * first because it sets the scaling factors and the two database helpers that later calls use.
 * Work that touches views is posted to the UI thread. Network calls and push registration run on
 * their own background threads.
 */
package com.cyralix.spacewalk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyralix.spacewalk.view.BannerAdContainer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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

/**
 * Implements RecordListener so that the bound AccelerometerManager can report the end of a
 * recording through onFinished.
 */
public class SWUnityExternalJavaPlugin extends UnityPlayerActivity implements AccelerometerManager.RecordListener{

	/**
     * 表示 Unity 的 Java plugin 接收者
     */
    static final String UNITY_ADAPTER = "SpacewalkApplication";
    /**
     * These codes are sent as the "message" field of the failure report and to Unity when a
     * verification check fails before the server is asked.
     */
    private static final String VERIFY_ERROR_UNKNOWN = "0";
    private static final String VERIFY_ERROR_SIGNATURE = "1";
    private static final String VERIFY_ERROR_INSTALLER = "2";
    private static final String VERIFY_ERROR_DECRYPT = "3";
    private static final String VERIFY_ERROR_DEBUGGEABLE = "4";
    
    /**
     * 表示 Unity 狀態是否存活
     */
    public static boolean IsUnityAlive;
    
    /**
     * Pixels per layout unit (screen width divided by 320).
     */
    float mUnitToPixels;
    
    /**
     * Dp per layout unit.
     */
    float mUnitToDp;

    /**
     * AdMob Banner container 
     */
    BannerAdContainer mAdBannerView;
    
    /**
     * AdMob Banner's AdListener
     */
    boolean mIsAdBannerLoaded;
    /**
     * Only onAdLoaded is handled, so the flag turns true after the first successful load and
     * nothing here sets it back to false.
     */
    AdListener mAdBannerListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        	mIsAdBannerLoaded = true;
        }
    };
    

    /**
     * PUSH 服務相關物件
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
    /**
     * These keys store the push registration ID together with the versionCode it was issued for,
     * so getRegistrationId can drop an ID after an app update.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * This request code is passed to the Play Services error dialog. onActivityResult has no case
     * for it, so that result falls through to the superclass.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "SWUnityExternalJavaPlugin";
    GoogleCloudMessaging mGCM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The layout works in units where the screen is 320 wide. For example, a width of 1080 px
        // gives 3.375 px per unit, and with a density of 3.0 that is 1.125 dp per unit.
        mUnitToPixels = metrics.widthPixels / 320.f;
        mUnitToDp = mUnitToPixels / metrics.density;
        // Both helpers come from the application context and are kept in fields. The step-query,
        // step-reset and crash-record methods depend on them.
        mStepHelper = StepDBHelper.getSharedHelper(getApplicationContext());
        mExceptionHelper = ExceptionDBHelper.getSharedHelper(getApplicationContext());

    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "OnAndroidPause", "on pause");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "OnAndroidResume", "on resume");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The static flag is true from onStart until onStop or onDestroy, so other code can tell
        // whether the activity is visible.
        IsUnityAlive = true;
        UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "OnAndroidStart", "on start");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	IsUnityAlive = false;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	IsUnityAlive = false;
    	// After destruction, resetUnstoredSteps and queryUnstoredSteps would find a null helper,
    	// so they must not be called then.
    	mStepHelper = null;
    	// Both service bindings are released here so the activity does not hold a connection after
    	// it is destroyed.
    	unbindAccelerometerConnection();
    	StopBTDeviceImportService();
    }

    // -1: none, 0: step detector, 1: accelerometer
    public int SupportStepSensorType() {
    	// A hardware step detector wins over the accelerometer. The result is -1 when there is no
    	// SensorManager or neither sensor exists.
    	int type = -1;
    	SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
        {
        	Sensor stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        	if (stepDetector != null) {
        		type = 0;
        	}
        	else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
        		type = 1;
        	}
        }
        return type;
    }

    public void showAdBanner(float marginTop) {
        // Calls made before the first ad has loaded are ignored. createAdBanner must have run
        // before this, because the view is read without a null check.
        if (mIsAdBannerLoaded) {
            runOnUiThread(new Runnable() {
                public void run() {
                	FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)mAdBannerView.getLayoutParams();
                	// The top margin is given in layout units. For example, a margin of 20 with
                	// 3.375 px per unit becomes (int) 67.5 = 67 px.
                	layout.setMargins(0, (int) (marginTop * mUnitToPixels), 0, 0);
                	mAdBannerView.setLayoutParams(layout);
                	mAdBannerView.show();
                }
            });
        }
    }
    
    public void hideAdBanner() {
        // This has no loaded-ad check, but mAdBannerView must already exist, or the posted
        // Runnable throws on the UI thread.
        runOnUiThread(new Runnable() {
			public void run() {
				mAdBannerView.hide();
			}
		});
    }
    
    public void createAdBanner(final String unitID) {
        runOnUiThread(new Runnable() {
            public void run() {
        		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        		// The banner is added beside the first leaf view. The cast below requires that
        		// leaf's parent to be the UnityPlayer view, or a ClassCastException is thrown on
        		// the UI thread.
        		View topMostView = getLeafView(rootView);
        		UnityPlayer leafParent = (UnityPlayer)topMostView.getParent();
        		
        		mAdBannerView = (BannerAdContainer) View.inflate(SWUnityExternalJavaPlugin.this, R.layout.dialog, null);
        		// The container spans the width and is 65 units tall, pinned to the top. At 3.375
        		// px per unit that is (int) 219.375 = 219 px.
        		FrameLayout.LayoutParams selfLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (65.0f * mUnitToPixels), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        		leafParent.addView(mAdBannerView, selfLayout);
        		
        		// Create an ad.
        		AdSize adSize = new AdSize((int)(320 * mUnitToDp), (int)(65 * mUnitToDp));
        	    AdView adView = new AdView(SWUnityExternalJavaPlugin.this);
        	    adView.setAdUnitId(unitID);
        	    // The ad size uses dp. At 1.125 dp per unit, 320 x 65 units becomes 360 x 73 dp,
        	    // which matches the container's pixel size.
        	    adView.setAdSize(adSize);
        	    // The shared listener is what sets mIsAdBannerLoaded, so it is what lets
        	    // showAdBanner act.
        	    adView.setAdListener(mAdBannerListener);
        	    FrameLayout.LayoutParams adViewLayout = new FrameLayout.LayoutParams(
        	    		LayoutParams.MATCH_PARENT, 
        	    		LayoutParams.MATCH_PARENT);
        	    mAdBannerView.getAdContainer().addView(adView, adViewLayout);

        	    // Initiate a generic request to load it with an ad.
        	    AdRequest adRequest = new AdRequest.Builder().build();
        	    adView.loadAd(adRequest);
        	    
        	    // update the view after all the view are created
        	    mAdBannerView.invalidate();
        	    // The banner is built and requested hidden. It becomes visible only through
        	    // showAdBanner, after the ad has loaded.
        	    mAdBannerView.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    private View getLeafView(View view)
    {
    	// The search is depth-first and returns the first descendant that is not a ViewGroup. A
    	// view that is not a group is its own leaf.
    	View leafView = view;
    	if (view instanceof ViewGroup) {
    		
    		// An empty ViewGroup returns null, so the loop in its parent moves on to the next
    		// sibling. A tree with no plain views returns null.
    		leafView = null;
    		
    		ViewGroup vg = (ViewGroup)view;
    		for (int i = 0; i < vg.getChildCount(); i++) {
    			View chview = vg.getChildAt(i);
    			leafView = getLeafView(chview);
    			if (leafView != null) {
    				break;
    			}
    		}
    		
    	}
    	return leafView;
    }

    // 開始計步器
    public static void startStepCounter(String settingPack, String targetSensorType) {
    	// The method is static and uses Unity's current activity. It turns the sensor service on
    	// and passes the chosen sensor type and settings string as extras.
    	Intent switchSensorIntent = new Intent().setClassName(UnityPlayer.currentActivity.getApplicationContext(), SwitchSensorService.class.getName());
    	switchSensorIntent.putExtra("enabled", true);
    	switchSensorIntent.putExtra("target_sensor", targetSensorType);
    	switchSensorIntent.putExtra("setting_pack", settingPack);
    	Log.d(TAG, "start SwitchSensorService to start stepCount");
    	UnityPlayer.currentActivity.startService(switchSensorIntent);
    }

    // 關閉計步器
    public static void stopStepCounter() {
    	// The same service is started with enabled=false and no other extras. That start request
    	// is how the service is told to stop counting.
    	Intent switchSensorIntent = new Intent().setClassName(UnityPlayer.currentActivity.getApplicationContext(), SwitchSensorService.class.getName());
    	switchSensorIntent.putExtra("enabled", false);
    	sendLog("start SwitchSensorService to stop stepCount");
    	UnityPlayer.currentActivity.startService(switchSensorIntent);
    }
    
    /**
     * 社群分享相關
     * @param shareImagePath - 分享之圖檔檔案路徑，無檔案者給 null
     * @param shareText - 分享文
     */
    public static void StartSocialShareService(String shareImagePath, String shareText) {
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");

    	if(shareImagePath != null) {
    		File imgFile = new  File(shareImagePath);
    		if(imgFile.exists()) {
    			Uri uri = Uri.fromFile(imgFile);              
    			sharingIntent.setData(uri);
    			sharingIntent.setType("image/*");
    			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
    		}
    	}

    	// Send text
    	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    	sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The chooser is created with an empty title. NEW_TASK is set on the inner intent because
    	// the start goes through Unity's static current activity.
    	Intent shareIntent = Intent.createChooser(sharingIntent, "");
    	UnityPlayer.currentActivity.startActivity(shareIntent);
    }
    
    public String GetCountryCode() {
    	// This returns the default locale's region code, which can be empty when the locale has no
    	// country.
    	return Locale.getDefault().getCountry();
    }
    
    public String GetLocaleDisplayCountry() {
    	return Locale.getDefault().getDisplayCountry();
    }
    
    public boolean IsSupportBluetoothLE() {
    	if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) { 
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    private boolean isBTDeviceServiceBound = false;
    /**
     * The bound flag and the service reference are set only when the connection arrives.
     * mBTDeviceService.Init runs once per connection.
     */
    private ServiceConnection mBTDeviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BTDeviceImportService.LocalBinder binder = (BTDeviceImportService.LocalBinder)service;
            mBTDeviceService = binder.getServerInstance();
            isBTDeviceServiceBound = true;
            mBTDeviceService.Init();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// This runs only when the service is lost unexpectedly, not on unbindService. That is
        	// why StopBTDeviceImportService clears the flag itself.
        	isBTDeviceServiceBound = false;
        }
    };
    
    private BTDeviceImportService mBTDeviceService;
    
    public void InitBTDeviceImportService() {
    	// The flag becomes true only in onServiceConnected, so this check guards only calls made
    	// after the connection has arrived.
    	if(!isBTDeviceServiceBound) {
	    	Intent intent = new Intent(this, BTDeviceImportService.class);
	    	bindService(intent, mBTDeviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else {
    		sendLog("BTDeviceService already init");
    	}
    }
    
    public void StopBTDeviceImportService() {
    	if(isBTDeviceServiceBound) {
    		// The flag is cleared before unbinding because no disconnect callback follows an
    		// explicit unbind. mBTDeviceService keeps its last reference.
    		isBTDeviceServiceBound = false;
            unbindService(mBTDeviceConnection);
    	}
    	else {
    		sendLog("BTDeviceService not created");
    	}
    }
    
    public void BTDeviceImportServiceDoSearch() {
    	// The three command methods silently do nothing until the service is bound and its
    	// instance has been received.
    	if(isBTDeviceServiceBound && mBTDeviceService != null) {
    		mBTDeviceService.Search();	
    	}
    }
    
    public void BTDeviceImportServiceDoConnect(String address) {
    	if(isBTDeviceServiceBound && mBTDeviceService != null) {
    		mBTDeviceService.Connect(address);	
    	}
    }
    
    public void BTDeviceImportServiceDoReset() {
    	if(isBTDeviceServiceBound && mBTDeviceService != null) {
    		mBTDeviceService.Reset();	
    	}
    }
    
    /**
     * 複製DB
     */
    public static void CopyDB()
    {
        // This copies the "steps_holder" database file into the Download folder on external
        // storage, overwriting any file with that name there.
        File oldfile = UnityPlayer.currentActivity.getDatabasePath( "steps_holder" );
        if( oldfile == null )
            return;

        String newdbPath = "";
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try
        {
            //儲存SDcard
            newdbPath = Environment.getExternalStorageDirectory().getPath() + "/Download/" + "steps_holder" ;

            // The output file is opened before the input, so a missing source can still leave an
            // empty target file. Errors are only printed.
            fos = new FileOutputStream(newdbPath);
            fis = new FileInputStream(oldfile);

            int ch;
            while ((ch=fis.read())!= -1)
            {
                fos.write(ch);
            }

        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                fos.close();
                fis.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 取消通知
     */
    public void cancelLocalNotification()
    {
        // This cancels the alarms whose PendingIntents use request codes 100, 101 and 102.
        // PendingIntent matching compares the request code and the intent but not its extras, so
        // alarms scheduled with any other notifyID stay set.
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
        
        // 實際進行cancel的動作
        am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, 100, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, 101, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        am.cancel(PendingIntent.getBroadcast(UnityPlayer.currentActivity, 102, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        // 實際進行cancelNotification的動作
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears every notification the app has already posted, not only the ones from these
        // three alarms.
        nm.cancelAll();
        
        sendLog("Cancel current notifications...");
    }
    
    /**
     * 設定kickoff的時間
     * @param notifyID : 通知ID
     * @param title : 標題
     * @param desc : 描述
     * @param secondsFromNow : 距離幾秒後通知
     */
    public void scheduleLocalNotification(int notifyID, String title, String desc, int secondsFromNow)
    {
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        sendLog("Schedule notification " + notifyID + " on " + secondsFromNow + " seconds later..." + desc);

        Calendar c = Calendar.getInstance();
        // The delay is added to the current wall-clock time. A value of 0 or a negative value
        // gives a time that is now or in the past, and such an alarm fires at once.
        c.add(Calendar.SECOND, secondsFromNow); // run alarm secondsFromNow seconds after the current time
        long alarmTime = c.getTimeInMillis();
        
        Intent myIntent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
        myIntent.putExtra("notifyID", notifyID);
        myIntent.putExtra("title", title);
        myIntent.putExtra("desc", desc);
                
        // notifyID is the PendingIntent request code, so scheduling the same ID again replaces the
        // earlier alarm. FLAG_UPDATE_CURRENT swaps in the new title and description.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(UnityPlayer.currentActivity, notifyID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    
    public String getIpAddress()
    {
    	WifiManager wifiMan = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
        
        return ip;
    }
    
    public boolean isAppInstalled(String packageName){  
    	PackageManager packageManager = getPackageManager();  
    	boolean installed = false;  
    	try{  
    		// Only the exception matters here. Any package the PackageManager knows counts as
    		// installed.
    		packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);  
    		installed = true;  
    	}catch(PackageManager.NameNotFoundException e){  
    		installed = false;  
    	}  
    	return installed;  
    }
    
    ExceptionDBHelper mExceptionHelper;
    public String getAllUncaughtExceptionsJson()
    {
    	// The "[]" default is what Unity receives when the helper throws a JSONException.
    	String json = "[]";
    	try {
			json = mExceptionHelper.getAllUncaughtExceptionsJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return json;
    }
    
    public void uncaughtExceptionsDidReport()
    {
    	sendLog("Uncaught exceptions did report.");
    	// Unity is expected to call this after it has sent the JSON from
    	// getAllUncaughtExceptionsJson. Clearing earlier would lose records that were not yet
    	// reported.
    	mExceptionHelper.clear();
    }
    
    public void throwExceptionInUnity(final String condition, final String stackTrace)
    {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendLog("Exception from Unity catched.\n"+ condition + "\n" + stackTrace );
		    	Exception e = new Exception(condition+"\n"+stackTrace);
		    	// The record is written to the database before the handler runs. With the default
		    	// handler the process ends there, and the record survives for the next report.
		    	mExceptionHelper.addUncaughtException(condition, stackTrace);
		    	Thread t = Thread.currentThread();
		    	// This hands a synthetic exception, built from Unity's condition and stack trace,
		    	// to the UI thread's uncaught-exception handler, as if the app itself had crashed.
		    	t.getUncaughtExceptionHandler().uncaughtException(t, e);
			}
		});
    	
    }
    
    public static void sendBackRegisterationID(String regID)
    {
        sendLog("Current Device's Registration ID is: " + regID);
        UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "RegisterationIDDidFetch", regID);
    }
    
    public void registerCloudMessage()
    {
        sendLog("Start registering google cloud message");
        
        // When Play Services is unavailable, checkPlayServices may show a dialog or finish the
        // activity, and no registration is attempted.
        if (checkPlayServices()) {
            mGCM = GoogleCloudMessaging.getInstance(this);
            String regID = getRegistrationId();
            
            // An empty string means there is no stored ID, or the app's versionCode has changed
            // since the ID was stored. Either case triggers a new registration.
            if (regID.isEmpty()) {
                registerInBackground();
            } else {
                sendBackRegisterationID(regID);
            }
        } else {
            sendLog("No valid Google Play Services APK found.");
        }
    }
    
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // The instance is created again when this task runs without
                    // registerCloudMessage having set the field first.
                    if (mGCM == null) {
                        mGCM = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
                    }
                    String regID = mGCM.register(SENDER_ID);
                    // This uses the same preferences file, named after the activity class's simple
                    // name, that getRegistrationId reads. commit() blocks, which is acceptable on
                    // this background thread.
                    UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getClass().getSimpleName(), Context.MODE_PRIVATE)
                            .edit().putString(PROPERTY_REG_ID, regID).putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
                    SWUnityExternalJavaPlugin.sendBackRegisterationID(regID);
                } catch (IOException ex) {
                    sendLog("Error :" + ex.getMessage());
                }
                return null;
            }
            
            @Override protected void onPostExecute(Object result) {}
        }.execute(null, null, null);
    }
    
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Both failure branches return false. A non-recoverable error also finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                sendLog("This device is not supported - Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    String getRegistrationId() {
        final SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getClass().getSimpleName(), Context.MODE_PRIVATE);
        // A missing ID reads as "", and so does an ID saved for a different versionCode. A missing
        // version reads as Integer.MIN_VALUE and is compared like any stored version.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // For example, an ID stored under versionCode 12 is dropped once the app reports 13, so
        // the caller registers again.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    int getAppVersion() {
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager()
            .getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            // The lookup is for the app's own package, so the NameNotFoundException branch turns
            // any failure into an unchecked crash.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * 步數上傳相關
     */
    public void resetUnstoredSteps()
    {
        // Unity calls this after it has uploaded the steps from queryUnstoredSteps, so the helper
        // can mark those activities as stored.
        mStepHelper.setActivitiesStored();
    }
    
    public void queryUnstoredSteps() {
        List<ActivityItem> activityList = mStepHelper.queryUnstoredActivities();
        // With no unstored rows, Unity gets "AllStepsStored" instead of an empty array.
        if(activityList.size() > 0) {
            boolean hasData = false;
            String dataList = "[";
            
            for (ActivityItem act : activityList) {
                String data = "";
                if(!hasData) {
                    data += "{";
                    hasData = true;
                }
                else {
                    data += ", {";
                }
                        
                // Each item becomes an object whose date is activity_date divided by 1000. For
                // example, two items give [{"date":1500000000,"walking":10,"running":2}, {...}],
                // with entries after the first joined by ", ".
                data += "\"date\":" + String.valueOf(act.activity_date/1000) + "," + "\"walking\":" + String.valueOf(act.walking)+ "," + "\"running\":" + String.valueOf(act.running) + "}";
                
                dataList += data;
            }
            dataList += "]";
                       
            UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "UnstoredStepsDidQuery", dataList);
        }
        else {
            UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "AllStepsStored", "success");
        }
    }
    
    StepDBHelper mStepHelper;
    public static String getDeviceInfo()
    {
    	String manufacturer = android.os.Build.MANUFACTURER;
    	String model = android.os.Build.MODEL;
    	int sdkVersion = android.os.Build.VERSION.SDK_INT;
    	// The JSON is built by concatenation. For example, it gives
    	// {"manufacturer":"X","device_model":"Y","sdk_version":"19"}, with the SDK level written
    	// as a string.
    	return "{\"manufacturer\":\""+ manufacturer + "\",\"device_model\":\"" + model + "\",\"sdk_version\":\"" + sdkVersion + "\"}";
    }
    
    public void showGameDidSync()
    {
    	// The toast is posted to the main looper because Unity calls into Java from its own
    	// thread.
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	Toast.makeText(SWUnityExternalJavaPlugin.this, "Game data synced", Toast.LENGTH_LONG).show();
            
            }
        });
    	
    }

    public void verifyApk(String validateUrl, String reportUrl, String platform, final String authToken, String descyptD, String descyptN)
    {
    	// The checks run in order and the first failure is reported: debuggable build, then no
    	// signatures, then no installer. Only a package that passes all three goes to the server.
    	// Any exception along the way is only logged.
    	if(checkDebuggable())
    	{
    		reportVerificationFailed(reportUrl, null, null, platform, VERIFY_ERROR_DEBUGGEABLE, authToken);
    	}
    	else
    	{
    		try {
    			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
    			if (packageInfo.signatures.length == 0) {
    				reportVerificationFailed(reportUrl, null, null, platform, VERIFY_ERROR_SIGNATURE, authToken);
    			}
    			else {
    				Signature signature = packageInfo.signatures[0];
    				// The signature value is the SHA digest of the first signing certificate,
    				// Base64-encoded without line breaks.
    				MessageDigest md = MessageDigest.getInstance("SHA");
    				md.update(signature.toByteArray());
    				final String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    				String installer = getPackageManager().getInstallerPackageName(getPackageName());
    				// A null installer is reported with code 2. An empty signature or installer is
    				// never reported, because validateApk skips the request for those.
    				if (installer == null) {
    					reportVerificationFailed(reportUrl, currentSignature, null, platform, VERIFY_ERROR_INSTALLER, authToken);
    				}
    				else {
                    	validateApk(validateUrl, reportUrl, descyptD, descyptN, platform, currentSignature, installer, authToken);
    				}
    			}
    		}
    		catch (Exception e) {
    			sendLog(e.toString());
    		}
    	}
    }
    
    void validateApk(final String validateUrl, final String reportUrl, final String descyptD, final String descyptN, final String platform, final String signature, final String installer, final String authToken)
    {
    	new Thread(new Runnable() {
    		public void run() {
    			// The request runs on a new thread. A non-200 response or any exception ends it
    			// silently, so Unity then gets neither a success nor a failure message.
    			if (!signature.isEmpty() && !installer.isEmpty()) {
    				HttpClient client = new DefaultHttpClient();
    				HttpPost post = new HttpPost(validateUrl);
    				List<NameValuePair> params = new ArrayList<NameValuePair>();
    				params.add(new BasicNameValuePair("signature", signature));
    				params.add(new BasicNameValuePair("installer", installer));
    				params.add(new BasicNameValuePair("client_version", SWUnityExternalJavaPlugin.this.versionName()));
    				params.add(new BasicNameValuePair("platform", platform));

    				UrlEncodedFormEntity ent;
    				try {
    					ent = new UrlEncodedFormEntity(params);
    					post.setEntity(ent);
    					HttpResponse responsePOST = client.execute(post); 
    					int statusCode = responsePOST.getStatusLine().getStatusCode();
    					if (statusCode == 200) {
    						String response = EntityUtils.toString(responsePOST.getEntity());
    						JSONObject jobj = new JSONObject(response);
    						// The server's "message" plays two roles: a hex number to check when
    						// success is true, or the failure text passed on when it is false.
    						Boolean result = jobj.getBoolean("success");
    						final String passport = signature + ":" + installer;
    						String message = jobj.getString("message");
    						if (result) {
    							// The hex message is raised to the power d modulo n, using the d
    							// and n strings passed in from Unity. The result is printed as
    							// lowercase hex and compared with fighter's hash of the
    							// "signature:installer" string.
    							BigInteger d = new BigInteger(descyptD);
    	    					BigInteger n = new BigInteger(descyptN);
    	    					BigInteger o = new BigInteger(message, 16);
    	    					BigInteger r = o.modPow(d, n);
    	    					// BigInteger.toString(16) drops leading zeros, and fighter builds
    	    					// its hex the same way, so both sides compare equal without
    	    					// padding.
    	    					String str = r.toString(16).toLowerCase();
    							if (str.equals(SWUnityExternalJavaPlugin.this.fighter(passport)))
    								{
                        				UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "AppVerificationSucceed", "succeed");
                        				sendLog("Walkr Verified.");
    								}
    							else {
    								reportVerificationFailed(reportUrl, signature, installer, platform, VERIFY_ERROR_DECRYPT, authToken);
    							}
    						}
    						else {
								// When the server returns success=false, its message is passed
								// through as the failure code, in place of one of the constants
								// above.
								reportVerificationFailed(reportUrl, signature, installer, platform, message, authToken);
							}
    					}
    				}
    				catch (Exception e) {}

    			}
    		}
    	}).start();
    }
    
    void reportVerificationFailed(final String reportUrl, final String signature, final String installer, final String platform, final String message, final String authToken)
    {
    	// This can run on the caller's thread or on validateApk's thread. The HTTP report goes out
    	// on yet another thread.
    	sendLog("Start reporting bad verification: " + message);
    	
    	new Thread(new Runnable() {
    		public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(reportUrl);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The auth token, signature and installer are included only when they are
                // non-null, so early failures send fewer fields.
                if (authToken != null) {
                	params.add(new BasicNameValuePair("auth_token", authToken));
                }
                
                params.add(new BasicNameValuePair("client_version", SWUnityExternalJavaPlugin.this.versionName()));
                params.add(new BasicNameValuePair("platform", platform));
                params.add(new BasicNameValuePair("message", message));
                if (signature != null) {
                	params.add(new BasicNameValuePair("signature", signature));
                }
                if (installer != null) {
                	params.add(new BasicNameValuePair("installer", installer));
                }
                
                UrlEncodedFormEntity ent;
    			try {
    				ent = new UrlEncodedFormEntity(params);
                    post.setEntity(ent);
                    HttpResponse responsePOST = client.execute(post); 
                    int statusCode = responsePOST.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                    	sendLog("Bad verification reported.");
                    }
    			}
    			catch (Exception e) {}
			}
    	}).start();
    	
        // Unity is told at once, without waiting for the report request. A report that fails does
        // not change what Unity receives.
        UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "AppVerificationFailed", message);
    }
    
    boolean checkDebuggable()
    {
    	// This is true when the debuggable flag is set in the manifest, which verifyApk reports as
    	// code 4.
    	return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    
    private String fighter(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The string is hashed with MD5 using the platform's default charset. The 16-byte
            // digest is then read as a positive number.
            byte messageDigest[] = digest.digest(s.getBytes());
 
            // Create Hex String
            BigInteger n = new BigInteger(1, messageDigest);
            // The number is printed in hex, so a digest with leading zero bytes yields fewer than
            // 32 characters.
            String hashtext = n.toString(16);
            return hashtext.toLowerCase();
        }
 
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String versionName()
    {
        PackageInfo pInfo;
        String version = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // This can return null if the lookup fails. The verification requests then send a null
            // client_version.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    public static String getStringResourceByName(Context context, String aString) {
    	  String packageName = context.getPackageName();
    	  int resId = context.getResources().getIdentifier(aString, "string", packageName);
    	  // If no string resource has this name, the name itself is returned. For example, a
    	  // missing "title_x" gives back "title_x".
    	  if (resId != 0) { 
    	    return context.getString(resId);
    	  } else {
    	    return aString;
    	  }
    	}
    
    /**
     * Call this in order to go back to home screen
     */
    public void leaveWalkr() {
    	// This starts the launcher's home screen without finishing this activity, so the app
    	// simply moves to the background.
    	Intent i = new Intent();
    	i.setAction(Intent.ACTION_MAIN); 
    	i.addCategory(Intent.CATEGORY_HOME);  
    	startActivity(i);
    }
    
    /**
     * for recording motion activity
     */
	AccelerometerManager mAccelerometer;
    ServiceConnection mAccelerometerConnection;
    public void unbindAccelerometerConnection()
    {
        // The connection is cleared after unbinding, so this method can be called repeatedly, as
        // onDestroy, onFinished and recordMotionActivity all do.
        if(mAccelerometerConnection != null)
        {
        	unbindService(mAccelerometerConnection);
        	mAccelerometerConnection = null;
        }
    }
    
    public void endRecordMotionActivity(boolean saveResult)
    {
    	if(mAccelerometer != null)
    	{
    		// This does nothing until the service has connected. The result arrives later through
    		// onFinished.
    		mAccelerometer.EndRecord(saveResult);
    	}
    }
    
    @Override
    public void onFinished(boolean saveResult, String resultInJson) {
    	// The binding is released before Unity is told, so one recording session ends with one
    	// unbind.
    	unbindAccelerometerConnection();
		if(saveResult)
		{
			UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "ActivityDidRecord", resultInJson);
		}
		else
		{
			UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "ActivityRecordFailed", resultInJson);
		}
		
	}
    
    public void recordMotionActivity(final int recordActivity, final float totalSteps) {
        // 先解除舊的連接
        unbindAccelerometerConnection();
        
    	// Each call replaces any earlier session. The new connection object captures this call's
    	// activity type and step total.
    	mAccelerometerConnection = new ServiceConnection() {
        	
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                AccelerometerManager.AccelerometerManagerBinder binder = (AccelerometerManager.AccelerometerManagerBinder)service;
                mAccelerometer = binder.getServerInstance();
                // Recording starts before the listener is set, so the listener must be attached
                // before the service can finish and call back.
                mAccelerometer.StartRecord(recordActivity,totalSteps);  
                mAccelerometer.setRecordActivityListener(SWUnityExternalJavaPlugin.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            	mAccelerometer = null;
            	mAccelerometerConnection = null;
            }
        };
        
        Intent intent = new Intent(this, AccelerometerManager.class);
        // BIND_ABOVE_CLIENT gives the service a higher importance than this activity while
        // recording.
        bindService(intent, mAccelerometerConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }
    
    public void requestSupportPedometerSensors()
    {
    	SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	int[] targetSensorType = new int[] {Sensor.TYPE_STEP_DETECTOR,Sensor.TYPE_ACCELEROMETER};
    	ArrayList<String> suppportSensors = new ArrayList<String>();
    	// The order of the array sets the order in the result. For example, with both sensors
    	// present Unity gets ["step_detector","accelerometer"], and with neither it gets [].
    	for (int avaliableType : targetSensorType) {
			if(sensorManager.getDefaultSensor(avaliableType) != null)
			{
				suppportSensors.add("\"" + sensorIdentifier(avaliableType) + "\"");
			}
		}
    	
    	String resultJson = "[" + TextUtils.join(",", suppportSensors) + "]";
    	
    	UnityPlayer.UnitySendMessage(UNITY_ADAPTER, "SupportPedometerSensorsDidGet", resultJson);
    }
    
    String sensorIdentifier(int sensor)
    {
    	String identifier = "unknown";
    	// Only the two sensor types that are queried have names. Any other type maps to "unknown".
    	switch (sensor) {
			case Sensor.TYPE_STEP_DETECTOR:
			{
				identifier = "step_detector";
				break;
			}
			case Sensor.TYPE_ACCELEROMETER:
			{
				identifier = "accelerometer";
				break;
			}
		}
    	return identifier;
    }
    
    private static void sendLog(String message) {
        Log.d(TAG, message);
    }
    
    /**
     * ANDROID BT服務
     */
    final static int REQUEST_ENABLE_BT = 1317256;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // The outcome of the enable-Bluetooth request is forwarded only if the device
                // service is connected. Otherwise it is dropped.
                if (resultCode == RESULT_OK) {
                	if(mBTDeviceService != null) {
                		mBTDeviceService.SendInitInfoToUnity(true);
                	} 
                }
                else  {
                	if(mBTDeviceService != null) {
                		mBTDeviceService.SendInitInfoToUnity(false);
                	} 
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
