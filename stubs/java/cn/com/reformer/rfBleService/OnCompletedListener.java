/* Stand-in for the BLE door controller SDK's result callback (plain stand-in, not rebuilt; written from the app's callers). */
package cn.com.reformer.rfBleService;

public interface OnCompletedListener {
    void OnCompleted(byte[] data, int status);
}
