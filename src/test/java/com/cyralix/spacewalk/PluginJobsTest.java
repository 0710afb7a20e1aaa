/*
 * Exercises the calls the launcher activity exposes to Unity on a Robolectric device: lifecycle,
 * device queries, banner ads, step counting, motion recording, sharing, notifications, crash
 * records, cloud messaging, APK verification and Bluetooth. Each test gets a fresh activity from
 * TestDevice.start, drives shadows of sensors, packages, alarms and the Bluetooth adapter, and
 * checks return values or the Unity messages. Sensor readings go through sense, which turns
 * millisecond times into the nanoseconds that sensor events carry. Calls that post to the main
 * thread are followed by idle before their effects are checked.
 */
package com.cyralix.spacewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyralix.iap.google.GoogleIapStartActivity;
import com.cyralix.spacewalk.view.BannerAdContainer;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * The controller is kept so a test can drive pause and stop.
     */
    private ActivityController<GoogleIapStartActivity> controller;
    private GoogleIapStartActivity activity;
    private Application app;
    private SensorManager sensors;

    @Before
    public void start() {
        controller = TestDevice.start();
        activity = controller.get();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a sensor of that type with the shadow SensorManager, so the activity's sensor
     * queries can find it.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * The timestamp is millis * 1,000,000 ns, so 1000 ms becomes 1,000,000,000 ns; the event goes
     * only to listeners of that sensor.
     */
    private void sense(Sensor sensor, long millis, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(millis * 1000000L).setValues(values).build(), sensor);
    }

    @Test
    public void lifecycleIsToldToUnity() {
        // After setup the activity is resumed, so it counts as alive; pausing and stopping clear
        // the flag.
        assertTrue(SWUnityExternalJavaPlugin.IsUnityAlive);
        controller.pause().stop();
        assertFalse(SWUnityExternalJavaPlugin.IsUnityAlive);
        // Exactly three messages are expected, so stopping sends nothing to Unity.
        assertEquals(Arrays.asList("SpacewalkApplication OnAndroidStart on start", "SpacewalkApplication OnAndroidResume on resume",
                "SpacewalkApplication OnAndroidPause on pause"), TestDevice.unityMessages());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // -1 with no sensor, 1 with only an accelerometer and 0 once a step detector exists, so
        // the detector wins.
        assertEquals(-1, activity.SupportStepSensorType());
        addSensor(Sensor.TYPE_ACCELEROMETER);
        assertEquals(1, activity.SupportStepSensorType());
        addSensor(Sensor.TYPE_STEP_DETECTOR);
        assertEquals(0, activity.SupportStepSensorType());
        activity.requestSupportPedometerSensors();
        // The list names step_detector before accelerometer.
        assertEquals("[\"step_detector\",\"accelerometer\"]", TestDevice.awaitUnity("SupportPedometerSensorsDidGet", 1));
        assertEquals("InAppConsumeFail", SWUnityExternalJavaPlugin.getStringResourceByName(activity, "InAppConsumeFail"));
        // A name with no string resource comes back unchanged.
        assertEquals("NoSuchName", SWUnityExternalJavaPlugin.getStringResourceByName(activity, "NoSuchName"));
        // The answer follows the package manager: false until the shadow has the package
        // installed.
        assertFalse(activity.isAppInstalled("com.android.vending"));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(activity.isAppInstalled("com.android.vending"));
        assertEquals("1.0", activity.versionName());
        // versionName and sdk_version come from the test environment's package and build, not from
        // constants here.
        assertEquals("35", new JSONObject(SWUnityExternalJavaPlugin.getDeviceInfo()).getString("sdk_version"));
    }

    @Test
    public void bannerShowsOverTheGameAndHides() {
        activity.createAdBanner("unit-1");
        idle();
        // The banner is the second child of the content view's first child, so it sits over the
        // game's view, and it starts INVISIBLE.
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        BannerAdContainer banner = (BannerAdContainer) player.getChildAt(1);
        assertTrue(banner.getAdContainer().getChildAt(0) instanceof AdView);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        activity.showAdBanner(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.hideAdBanner();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void stepsAreCountedQueriedStoredAndCopied() throws Exception {
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        // The 500 ms running interval makes the detector steps at 1000, 2000 and 2300 ms count as
        // walking, walking and running, since only the last gap, 300 ms, is under 500.
        SWUnityExternalJavaPlugin.startStepCounter("{\"running_interval\":500}", "step_detector");
        // The service is built from the intent that startStepCounter started, and later commands
        // use each next started intent with rising start ids, as the system would.
        ServiceController<SwitchSensorService> service = Robolectric.buildService(SwitchSensorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        sense(detector, 1000, 1);
        sense(detector, 2000, 1);
        sense(detector, 2300, 1);
        // Empty settings switch the counter to the accelerometer; the one more walking step
        // expected comes from readings after this switch.
        SWUnityExternalJavaPlugin.startStepCounter("", "accelerometer");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        sense(detector, 3000, 1);
        sense(accelerometer, 4000, 0, 0, 9);
        sense(accelerometer, 4100, 0, 0, 12);
        activity.queryUnstoredSteps();
        JSONObject hour = new JSONArray(TestDevice.awaitUnity("UnstoredStepsDidQuery", 1)).getJSONObject(0);
        assertEquals(3, hour.getInt("walking"));
        assertEquals(1, hour.getInt("running"));

        // CopyDB writes steps_holder into Download, which must exist first; equal lengths show the
        // whole database was copied.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        SWUnityExternalJavaPlugin.CopyDB();
        assertEquals(activity.getDatabasePath("steps_holder").length(),
                new File(Environment.getExternalStorageDirectory(), "Download/steps_holder").length());

        // After a reset the query has nothing to list and answers AllStepsStored "success".
        activity.resetUnstoredSteps();
        activity.queryUnstoredSteps();
        assertEquals("success", TestDevice.awaitUnity("AllStepsStored", 1));
        SWUnityExternalJavaPlugin.stopStepCounter();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // The stop command must unregister the service from sensors and make it stop itself.
        assertFalse(shadowOf(sensors).hasListener(service.get()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void motionRecordingAnswersTheStepsCounted() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        activity.recordMotionActivity(2, 10f);
        // idle lets any posted start of the recording run before the readings arrive.
        idle();
        sense(accelerometer, 1000, 0, 0, 9);
        sense(accelerometer, 1100, 0, 0, 13);
        activity.endRecordMotionActivity(true);
        JSONObject record = new JSONObject(TestDevice.awaitUnity("ActivityDidRecord", 1));
        assertEquals(2, record.getInt("activity"));
        // The record echoes activity 2, gives 11 steps and has an end no earlier than its start.
        assertEquals(11, record.getDouble("steps"), 0);
        assertTrue(record.getLong("end") >= record.getLong("start"));
        activity.recordMotionActivity(3, 0f);
        idle();
        // Ending with false answers ActivityRecordFailed, which still carries activity 3.
        activity.endRecordMotionActivity(false);
        assertEquals(3, new JSONObject(TestDevice.awaitUnity("ActivityRecordFailed", 1)).getInt("activity"));
    }

    @Test
    public void shareLeaveAndSyncReachThePerson() throws Exception {
        File image = File.createTempFile("share", ".png");
        SWUnityExternalJavaPlugin.StartSocialShareService(image.getPath(), "hello");
        // The started activity is a chooser, and its EXTRA_INTENT holds the share intent with the
        // image type and text.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.leaveWalkr();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        activity.showGameDidSync();
        idle();
        // The toast is posted, so idle must run before reading it.
        assertEquals("Game data synced", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsArePostedWhenAlarmsFireAndCancelled() {
        activity.scheduleLocalNotification(100, "Hello", "Come back", 60);
        activity.scheduleLocalNotification(101, "Ships", "Ready", 120);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric never fires alarms, so each scheduled alarm's saved intent is handed to
        // AlarmReceiver here.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());
        Notification ready = shadowOf(notifications).getNotification(101);
        assertEquals("Ships", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", ready.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the launcher activity.
        assertEquals(GoogleIapStartActivity.class.getName(),
                shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
        activity.cancelLocalNotification();
        // Cancelling clears every alarm and every posted notification.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void uncaughtExceptionsAreKeptUntilReported() throws Exception {
        // TestDevice.start cleared ExceptionDBHelper's shared helper, so the list starts empty.
        assertEquals("[]", activity.getAllUncaughtExceptionsJson());
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // This handler takes each exception that throwExceptionInUnity passes to the current
        // thread, so the test thread survives, and two are expected.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity.throwExceptionInUnity("NullReference", "at A()");
            activity.throwExceptionInUnity("IndexOutOfRange", "at B()");
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(2, crashes.size());
        JSONArray all = new JSONArray(activity.getAllUncaughtExceptionsJson());
        assertEquals(2, all.length());
        // Records keep their call order: condition and stack_trace of the first and second calls
        // sit at indexes 0 and 1.
        assertEquals("NullReference", all.getJSONObject(0).getString("condition"));
        assertEquals("at B()", all.getJSONObject(1).getString("stack_trace"));
        activity.uncaughtExceptionsDidReport();
        // Reporting clears the kept records.
        assertEquals("[]", activity.getAllUncaughtExceptionsJson());
    }

    @Test
    public void registrationIdIsKeptForTheNextCall() throws Exception {
        activity.registerCloudMessage();
        String id = TestDevice.awaitUnity("RegisterationIDDidFetch", 1);
        activity.registerCloudMessage();
        // Start and resume are messages 0 and 1 and the first fetch is 2, so the second call's
        // resend of the same id must be message 3.
        assertEquals("SpacewalkApplication RegisterationIDDidFetch " + id, TestDevice.unityMessages().get(3));
    }

    @Test
    public void apkVerificationIsRefusedAndReported() throws Exception {
        // The server thread adds requests while the test thread reads, so the list must allow
        // that.
        List<String> requests = new CopyOnWriteArrayList<String>();
        HttpServer server = TestDevice.server(() -> "{\"success\":false,\"message\":\"refused\"}", requests);
        PackageManager pm = app.getPackageManager();
        // Gives the app one fixed signing signature for the verification to send.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0102")};
        String validate = TestDevice.url(server, "/validate");
        String report = TestDevice.url(server, "/report");
        activity.verifyApk(validate, report, "android", "token", "3", "33");
        // With no installer set, verification fails with "2"; once the installer is the Play
        // Store, the server's "refused" message is forwarded.
        assertEquals("2", TestDevice.awaitUnity("AppVerificationFailed", 1));
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        activity.verifyApk(validate, report, "android", "token", "3", "33");
        assertEquals("refused", TestDevice.awaitUnity("AppVerificationFailed", 2));
        // Reports are sent in the background; it waits up to 100 x 20 ms for the three requests:
        // two reports and one validation.
        for (int i = 0; i < 100 && requests.size() < 3; i++) {
            Thread.sleep(20);
        }
        server.stop(0);
        String all = requests.toString();
        // The form fields must come in exactly this order, so these checks match whole substrings.
        assertTrue(all, all.contains("/report?auth_token=token&client_version=1.0&platform=android&message=2&signature="));
        assertTrue(all, all.contains("&installer=com.android.vending&client_version=1.0&platform=android"));
        assertTrue(all, all.contains("/report?auth_token=token&client_version=1.0&platform=android&message=refused&signature="));
    }

    @Test
    public void bluetoothDevicesAreFoundAndConnected() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        activity.InitBTDeviceImportService();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request is answered twice with its own request code: cancelled gives "fail",
        // and enabled with RESULT_OK gives "success".
        activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("fail", TestDevice.awaitUnity("BTDeviceDidInit", 1));
        shadowOf(adapter).setEnabled(true);
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals("success", TestDevice.awaitUnity("BTDeviceDidInit", 2));

        activity.BTDeviceImportServiceDoSearch();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Only the first device has a name; the second find is checked only for its address.
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")).setName("Band");
        // One address is seen twice, but only two finds are expected; start, resume, two inits and
        // two finds make the six messages.
        for (String address : new String[] {"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}) {
            scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, -50, 0));
        }
        assertEquals("{\"name\":\"Band\",\"address\":\"AA:BB:CC:DD:EE:01\"}", TestDevice.awaitUnity("BTDeviceDidFind", 1));
        assertTrue(TestDevice.awaitUnity("BTDeviceDidFind", 2).contains("AA:BB:CC:DD:EE:02"));
        assertEquals(6, TestDevice.unityMessages().size());

        activity.BTDeviceImportServiceDoConnect("AA:BB:CC:DD:EE:02");
        // Connecting stops the scan, so no scan callback is left.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals("AA:BB:CC:DD:EE:02", TestDevice.awaitUnity("BTDeviceDidConnect", 1));
        activity.BTDeviceImportServiceDoReset();
        // Reset must close the GATT that the connection opened.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).getBluetoothGatts().get(0)).isClosed());
        activity.StopBTDeviceImportService();
    }
}
