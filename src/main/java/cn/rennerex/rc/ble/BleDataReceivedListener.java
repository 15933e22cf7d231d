package cn.rennerex.rc.ble;

/**
 * Receives BLE payloads that are not command frames, as raw bytes.
 */
public interface BleDataReceivedListener {
    public void onBleDataReceived(byte[] data);
}
