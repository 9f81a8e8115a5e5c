/* Stand-in for the BLE door controller SDK's device entry (plain stand-in, not rebuilt; written from the app's callers). */
package cn.com.reformer.rfBleService;

public class BleDevContext {
    public String name;
    public byte[] mac;
}
