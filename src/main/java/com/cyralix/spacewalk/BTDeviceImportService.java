/*
 * Works as a bound service driven by calls from Unity. Init checks the Bluetooth adapter and
 * either reports the outcome as BTDeviceDidInit or asks the user to enable Bluetooth. Search
 * starts an LE scan, and each device address not seen before is sent once to Unity as JSON.
 * Connect stops the scan and replaces any earlier GATT connection with one to the given address,
 * whose state changes are reported with that address. Reset and onDestroy stop scanning, close the
 * connection and forget the addresses found.
 */
package com.cyralix.spacewalk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds Bluetooth LE devices and connects to one, telling Unity what it finds and each change of
 * the connection.
 */
public class BTDeviceImportService extends Service {
    public class LocalBinder extends Binder {
        public BTDeviceImportService getServerInstance() {
            return BTDeviceImportService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Addresses already sent to Unity. add returns false for a repeat, so each device is reported
     * once until Reset clears the set.
     */
    private final Set<String> mFoundAddresses = new HashSet<String>();
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    /**
     * Lets stopScan call the scanner only after Search has started a scan.
     */
    private boolean mScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (mFoundAddresses.add(device.getAddress())) {
                // JSONObject.quote turns the name and address into escaped JSON strings.
                String found = "{\"name\":" + JSONObject.quote(device.getName()) + ",\"address\":"
                        + JSONObject.quote(device.getAddress()) + "}";
                UnityPlayer.UnitySendMessage(SWUnityExternalJavaPlugin.UNITY_ADAPTER, "BTDeviceDidFind", found);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is ignored, and any state other than connected, including
            // connecting, is reported as a disconnect.
            UnityPlayer.UnitySendMessage(SWUnityExternalJavaPlugin.UNITY_ADAPTER, newState == BluetoothProfile.STATE_CONNECTED
                    ? "BTDeviceDidConnect" : "BTDeviceDidDisconnect", gatt.getDevice().getAddress());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void Init() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            SendInitInfoToUnity(false);
        } else if (!mAdapter.isEnabled()) {
            // Nothing is sent to Unity on this path; the answer arrives in the Activity's
            // onActivityResult under REQUEST_ENABLE_BT.
            UnityPlayer.currentActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    SWUnityExternalJavaPlugin.REQUEST_ENABLE_BT);
        } else {
            SendInitInfoToUnity(true);
        }
    }

    public void SendInitInfoToUnity(boolean success) {
        UnityPlayer.UnitySendMessage(SWUnityExternalJavaPlugin.UNITY_ADAPTER, "BTDeviceDidInit", success ? "success" : "fail");
    }

    public void Search() {
        // Requires a non-null adapter, so Init must have found one first.
        mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        mScanning = true;
    }

    public void Connect(String address) {
        stopScan();
        // Only one GATT connection is held at a time; the previous one is closed first.
        closeGatt();
        // autoConnect false makes a direct connection attempt; state changes go to mGattCallback.
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void Reset() {
        stopScan();
        closeGatt();
        mFoundAddresses.clear();
    }

    private void stopScan() {
        if (mScanning) {
            mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            mScanning = false;
        }
    }

    private void closeGatt() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    public void onDestroy() {
        Reset();
        super.onDestroy();
    }
}
