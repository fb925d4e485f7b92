/*
 * Connects a BLE connection manager to the base OTA manager for firmware upgrades.
 * mBluetoothEventCallback, registered with the BleManager, turns its connection, notification and
 * block events into the base class's connection, data and MTU calls. The overridden device, GATT,
 * connect and send hooks route back through the same BleManager. smartStartOTA chooses between the
 * normal path, which starts the upgrade at once, and the fast path, which sets isFastOTA and
 * reports a connection so mBtEventCallback starts the upgrade. iUpgradeCallback relays progress to
 * the caller's callback.
 */
package org.qtproject.example.kugamer.other_sdk_ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.tool.DeviceStatusManager;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.UUID;

import org.qtproject.example.kugamer.other_sdk_ota.ble.BleManager;
import org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces.BleEventCallback;
import org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces.OnWriteDataCallback;

public class OTAManager extends BluetoothOTAManager {

    private BleManager connectManager;
    /**
     * 是否为快速OTA
     */
    private boolean isFastOTA = false;
    /**
     * The caller's callback, replaced by each normal or fast start that finds a device. It may be
     * null, because every relay in iUpgradeCallback checks it first.
     */
    private IUpgradeCallback iUpgradeCallbackView;
    //根据连接来更新OTA
    private BleEventCallback mBluetoothEventCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            onBtDeviceConnection(device, changeConnectStatus(status));
        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
            super.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
            onReceiveDeviceData(device, data);
        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            super.onBleDataBlockChanged(device, block, status);
            // Block-size changes are reported as MTU changes against the GATT the BleManager
            // currently holds.
            onMtuChanged(connectManager.getConnectedBtGatt(), block, status);
        }
    };

    /**
     * Both startOTA calls pass this relay rather than the caller's callback, so a null caller
     * callback is tolerated.
     */
    private IUpgradeCallback iUpgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            if( iUpgradeCallbackView != null )
                iUpgradeCallbackView.onStartOTA();
        }

        @Override
        public void onProgress(int type, float progress) {
            if( iUpgradeCallbackView != null )
                iUpgradeCallbackView.onProgress( type, progress );
        }

        @Override
        public void onStopOTA() {
            if( iUpgradeCallbackView != null )
                iUpgradeCallbackView.onStopOTA();
        }

        @Override
        public void onCancelOTA() {
            if( iUpgradeCallbackView != null )
                iUpgradeCallbackView.onCancelOTA();
        }

        @Override
        public void onError(BaseError error) {
            if( iUpgradeCallbackView != null )
                iUpgradeCallbackView.onError(error);
            // The error is forwarded first, so the caller sees it before any disconnect below.
            // Only the three listed sub-codes disconnect; other errors are only forwarded.
            int subCode = error.getSubCode();
            // 超时或连接异常时断开设备
            switch (subCode) {
                case 12290:
                case 12292:
                case 20481: {
                    // getConnectedDevice asks the BleManager, so nothing is disconnected when no
                    // device is connected.
                    BluetoothDevice connectedDevice = getConnectedDevice();
                    if (null != connectedDevice) {
                        disconnectBluetoothDevice(connectedDevice);
                    }
                    break;
                }
            }
        }

        @Override
        public void onNeedReconnect(String addr) {

        }
    };

    private BtEventCallback mBtEventCallback = new BtEventCallback() {//ota升级相关接口
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Only a connected status (1) with a pending fast start goes ahead. The flag is
            // cleared before starting, so a repeated connected event does not start a second
            // upgrade.
            if (null != device && status == 1 && isFastOTA ) {
                isFastOTA = false;
                startOTA(iUpgradeCallback);//device是能够进行ota固件更新的类型，那么就开始OTA升级
            }
        }

        @Override
        public void onError(BaseError error) {
            super.onError(error);
            Log.d(TAG, "onError: " + error.toString());
        }
    };

    /**
     * Both callbacks are registered before the settings are applied. The settings ask for a
     * 512-byte MTU, a 3000 ms timeout and a 500 ms BLE interval, with device authentication on and
     * reconnect and the remote server off.
     */
    public OTAManager(Context context, BleManager provider) {
        super(context);
        connectManager = provider;
        connectManager.registerBleEventCallback(mBluetoothEventCallback);
        registerBluetoothCallback(mBtEventCallback);
        BluetoothOTAConfigure configure = new BluetoothOTAConfigure();
        configure.setPriority(0);
        configure.setUseAuthDevice(true);
        configure.setBleIntervalMs(500);
        configure.setMtu(512);
        configure.setTimeoutMs(3000);
        configure.setUseJLServer(false);
        configure.setUseReconnect(false);
        configure(configure);
    }

    @Override
    public void release() {
        // The base class is released first, then both callbacks are detached. connectManager is
        // nulled last, so any later call to a method that uses it throws NullPointerException.
        super.release();
        unregisterBluetoothCallback(mBtEventCallback);
        connectManager.unregisterBleEventCallback(mBluetoothEventCallback);
        connectManager = null;
    }

    /**
     * With no connected device nothing happens. The normal path is taken only when
     * checkDeviceIsCertify accepts the device and DeviceStatusManager already holds info for it;
     * every other case takes the fast path.
     */
    public void smartStartOTA(String filePath , IUpgradeCallback callback){
        BluetoothDevice device = connectManager.getConnectedBtDevice();
        if( device == null )
            return;
        if (checkDeviceIsCertify(device)) {
            if( DeviceStatusManager.getInstance().getDeviceInfo(device) != null ) {
                normalStartOTA( filePath , callback);
            }else {
                fastStartOTA( filePath , callback);
            }
        }else {
            fastStartOTA( filePath , callback);
        }
    }



    /**
     * 启动OTA操作
     * filePath 固件文件路径
     */
    public void normalStartOTA( String filePath , IUpgradeCallback callback) {
        // Returns silently when there is no device and keeps the previous callback. Otherwise the
        // firmware path and the callback are stored before startOTA runs.
        if(connectManager.getConnectedBtDevice() == null)
            return;
        getBluetoothOption().setFirmwareFilePath(filePath);
        iUpgradeCallbackView = callback;
        startOTA(iUpgradeCallback);
    }

    /**
     * 启动快速OTA
     */
    public void fastStartOTA(String filePath , IUpgradeCallback callback) {
        // A fast start still waiting for its connected event blocks any new fast start until
        // onConnection clears the flag.
        if (isFastOTA) {
            JL_Log.e(TAG, "fastStartOTA already start,Please wait.");
            return;
        }
        BluetoothDevice device = connectManager.getConnectedBtDevice();
        if (device != null) {
            // Set only with a device, so a start without one does not block later starts.
            isFastOTA = true;
            getBluetoothOption().setFirmwareFilePath(filePath);
            iUpgradeCallbackView = callback;
            // Feeds a connected status (1) to the base class as if the link had just come up. This
            // is the same call mBluetoothEventCallback makes for real BLE events.
            onBtDeviceConnection(device, 1);//连接上device，那么就进行配置然后OTA升级
        }
    }
    /**
     * The base-class hooks below delegate to the BleManager, so the library sees the same device
     * and GATT as the BLE layer.
     */
    @Override
    public BluetoothDevice getConnectedDevice() {
        return connectManager.getConnectedBtDevice();
    }

    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        return connectManager.getConnectedBtGatt();
    }

    @Override
    public void connectBluetoothDevice(BluetoothDevice device) {
        connectManager.connectBleDevice(device);
    }

    @Override
    public void disconnectBluetoothDevice(BluetoothDevice device) {
        JL_Log.d(TAG, "disconnectBluetoothDevice");
        connectManager.disconnectBleDevice(device);
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // Queues a write to the BleManager's service and write characteristic and returns true at
        // once. The write's result callback does nothing, so the outcome is not reported back.
        connectManager.writeDataByBleAsync(device,BleManager.BLE_UUID_SERVICE,BleManager.BLE_UUID_WRITE,data,new OnWriteDataCallback() {
            @Override
            public void onBleResult(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean result, byte[] data) {

            }
        });
        return true;
    }
    // 将BLE连接状态转换为OTA库的连接状态
    private int changeConnectStatus(int status) {
        Log.d(TAG, "changeConnectStatus: status : " + status);
        // Maps connecting to 3 and connected to 1. Any other status becomes 0.
        int connectStatus = 0;
        switch (status) {
            case BluetoothProfile.STATE_CONNECTING:
                connectStatus = 3;
                break;
            case BluetoothProfile.STATE_CONNECTED:
                connectStatus = 1;
                break;
        }
        return connectStatus;
    }
}
