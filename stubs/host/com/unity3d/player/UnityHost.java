// The start: plays the device (under Robolectric) and the Unity engine, which calls the launcher
// activity's public methods by name as the game's scripts do. Run as
//   mvn -q test -Dtest=UnityHost -Dunity.script=FILE
// Each script line `method|arg|...` calls that method; host lines start with `@` (see README.md).
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private Application app;
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    private final Map<String, ServiceController<? extends Service>> startedServices = new HashMap<>();
    private int logsShown;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpDevice();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        // The runtime's crash handler: the app would die here; the host says so and goes on
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                System.out.println("app crashed: " + e);
            }
        });
        settle();
        String script = System.getProperty("unity.script", "");
        if (script.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\|", -1);
            try {
                if (line.startsWith("@")) {
                    hostLine(parts);
                } else {
                    call(parts);
                }
            } catch (Throwable e) {
                System.out.println("!! " + e);
            }
            settle();
        }
    }

    private void setUpDevice() {
        PackageManager pm = app.getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature("3082016b30820114a00302010202")};
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(pm).installPackage(store);
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBillingService"), new PlayStoreBillingService());
        // The app's own bound services are created on bind and destroyed on the last unbind
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private void call(String[] parts) throws Exception {
        String name = parts[0];
        int argCount = parts.length - 1;
        for (Method method : activity.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int given = 0;
            for (Class<?> type : types) {
                given += type == Context.class ? 0 : 1;
            }
            if (!method.getName().equals(name) || given != argCount) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0, next = 1; i < types.length; i++) {
                args[i] = types[i] == Context.class ? activity : convert(types[i], parts[next++]);
            }
            Object value = method.invoke(activity, args);
            if (method.getReturnType() != void.class) {
                System.out.println("=> " + value);
            }
            return;
        }
        throw new NoSuchMethodException(name + " with " + argCount + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private void hostLine(String[] parts) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (parts[0]) {
            case "@result": {
                int requestCode = Integer.parseInt(parts[1]);
                int resultCode = Integer.parseInt(parts[2]);
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    if (started.requestCode == requestCode && resultCode == Activity.RESULT_OK
                            && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                        shadowOf(adapter).setEnabled(true);
                    }
                }
                Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(activity, requestCode, resultCode, null);
                break;
            }
            case "@alarms": {
                AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                // On a device, AlarmManager delivers each alarm's broadcast when its trigger time
                // comes. Here every scheduled alarm fires at once, whatever its time. Each is
                // cancelled first, and its receiver class is built fresh and called directly with
                // the saved intent.
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                    alarms.cancel(alarm.operation);
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    Object receiver = Class.forName(intent.getComponent().getClassName()).newInstance();
                    ((android.content.BroadcastReceiver) receiver).onReceive(app, intent);
                }
                break;
            }
            case "@sensor": {
                SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                boolean steps = parts[1].equals("step_detector");
                Sensor sensor = sensors.getDefaultSensor(steps ? Sensor.TYPE_STEP_DETECTOR : Sensor.TYPE_ACCELEROMETER);
                float[] values = steps ? new float[] {1f}
                        : new float[] {Float.parseFloat(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5])};
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setTimestamp(Long.parseLong(parts[2]) * 1000000L).setValues(values).build(), sensor);
                break;
            }
            case "@scan": {
                BluetoothDevice device = adapter.getRemoteDevice(parts[2]);
                shadowOf(device).setName(parts[1]);
                // A scan result on a device carries the advertised scan record and a measured
                // signal strength. This one has no scan record and a fixed RSSI of -50. The
                // callback type passed below, 1, is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
                ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                    callback.onScanResult(1, result);
                }
                break;
            }
            case "@connect":
                shadowOf(adapter.getRemoteDevice(parts[1])).simulateGattConnectionChange(
                        BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                break;
            case "@stop":
                controller.pause().stop();
                break;
            case "@wait":
                Thread.sleep(Long.parseLong(parts[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown host line " + parts[0]);
        }
    }

    /** Lets the main looper and background work settle, then prints what a person would see. */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (!item.tag.equals("Unity") && !item.tag.startsWith("AppCenter")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + describe(started));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        if (toasts.size() > toastsShown) {
            toastsShown = toasts.size();
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder posted = new StringBuilder();
        for (android.service.notification.StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
            Notification n = shown.getNotification();
            posted.append(" [").append(shown.getId()).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(']');
        }
        show("notifications:", posted.toString());
        show("alarms scheduled:", "" + shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        show("Download folder:", Arrays.toString(new File(Environment.getExternalStorageDirectory(), "Download").list()));
        StringBuilder views = new StringBuilder();
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < player.getChildCount(); i++) {
            View view = player.getChildAt(i);
            views.append(' ').append(view.getClass().getSimpleName()).append(view.getVisibility() == View.VISIBLE ? "" : "(hidden)");
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                View inner = ((ViewGroup) view).getChildAt(0);
                views.append(" holding ").append(inner instanceof ViewGroup && ((ViewGroup) inner).getChildCount() > 0
                        ? ((ViewGroup) inner).getChildAt(0).getContentDescription() : inner.getClass().getSimpleName());
            }
        }
        show("over the game:", views.toString());
        System.out.flush();
    }

    private final Map<String, String> shown = new HashMap<>();

    private void show(String what, String state) {
        if (!state.equals(shown.put(what, state))) {
            System.out.println(what + " " + state);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(" type ").append(intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    /** Creates each started service of the app and hands it its intent; stops those that stopped themselves. */
    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindings here too: those it binds to the app's own services itself
            if (intent.getComponent() == null || boundServices().containsKey(intent.getComponent())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = startedServices.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                startedServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                startedServices.remove(name);
            }
        }
    }

    private static Map<?, ?> boundServices() throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field real = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
        real.setAccessible(true);
        Object services = real.get(instrumentation);
        Field records = services.getClass().getDeclaredField("records");
        records.setAccessible(true);
        return (Map<?, ?>) records.get(services);
    }
}
