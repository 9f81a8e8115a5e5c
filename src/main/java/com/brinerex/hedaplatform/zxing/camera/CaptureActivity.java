package com.brinerex.hedaplatform.zxing.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.brinerex.hedaplatform.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * QR scanner. The camera is a device: this stand-in takes its picture from the file the system
 * property "capture.image" names (PNG or JPEG) and decodes it with ZXing. The text goes back
 * with result code 10 under RESULT; nothing found cancels.
 */
public class CaptureActivity extends Activity {
    public static final String RESULT = "result";
    /** The result code callers accept. */
    public static final int RESULT_SCANNED = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(System.getProperty("capture.image"));
        if (text != null) {
            setResult(RESULT_SCANNED, new Intent().putExtra(RESULT, text));
        } else {
            Toast.makeText(this, R.string.scr_scan_failed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String decode(String path) {
        Bitmap bitmap = null;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // no picture
        }
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
