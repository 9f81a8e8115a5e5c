/* Stand-in for the BLE door controller service (plain stand-in, not rebuilt; written from the app's callers): the controllers in range are the MAC addresses in the system property rfble.devices (comma-separated, each optionally MAC=key; none when unset); openDoor answers on the main looper with status 0 for a listed controller, 1 (wrong password) when its key differs from the one given, else 2 (connection failed). */
package cn.com.reformer.rfBleService;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

public class BleService extends Service {
    private final LocalBinder binder = new LocalBinder();
    private final RfBleKey rfBleKey = new RfBleKey();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public RfBleKey getRfBleKey() {
        return rfBleKey;
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    public class RfBleKey {
        private OnCompletedListener listener;

        public void init(Object config) {
        }

        public ArrayList<BleDevContext> getDiscoveredDevices() {
            ArrayList<BleDevContext> devices = new ArrayList<BleDevContext>();
            for (String address : entries()) {
                String[] parts = address.trim().split("=")[0].split(":");
                if (parts[0].length() == 0) {
                    continue;
                }
                BleDevContext dev = new BleDevContext();
                dev.name = "Door " + (devices.size() + 1);
                dev.mac = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    dev.mac[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                devices.add(dev);
            }
            return devices;
        }

        public void openDoor(final byte[] mac, int timeout, String key) {
            int found = 2;
            ArrayList<BleDevContext> devices = getDiscoveredDevices();
            for (String address : entries()) {
                String[] parts = address.trim().split("=");
                if (parts[0].length() > 0 && Arrays.equals(devices.remove(0).mac, mac)) {
                    found = parts.length > 1 && !parts[1].equals(key) ? 1 : 0;
                }
            }
            final int status = found;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnCompleted(mac, status);
                    }
                }
            });
        }

        private String[] entries() {
            return System.getProperty("rfble.devices", "").split(",");
        }

        public void setOnCompletedListener(OnCompletedListener listener) {
            this.listener = listener;
        }

        public void free() {
            listener = null;
        }
    }
}
