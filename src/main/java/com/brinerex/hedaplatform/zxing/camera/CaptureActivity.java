/*
 * Opens the camera once the preview surface exists, feeds each preview frame to ZXing and finishes
 * with the first decoded text under RESULT and code RESULT_SCANNED. If the camera cannot be opened
 * or started it shows a toast and finishes with RESULT_CANCELED; the camera is released when the
 * surface goes away.
 */
package com.brinerex.hedaplatform.zxing.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.brinerex.hedaplatform.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * QR scanner: shows the camera's preview and decodes its frames (NV21) with ZXing until one holds a
 * code. The text goes back with result code 10 under RESULT; without a camera it cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String RESULT = "result";
    /** The result code callers accept. */
    public static final int RESULT_SCANNED = 10;
    private Camera camera;
    private Camera.Size size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // The preview size is read once here and used to read every frame.
            size = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, R.string.scr_no_camera, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before stopping and releasing so no frame reaches a released
            // camera; the null makes a second call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        try {
            // The luminance source reads the first width*height bytes, which in NV21 are the
            // brightness plane, cropped to the whole frame and not mirrored.
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_SCANNED, new Intent().putExtra(RESULT, text));
            finish();
        } catch (Exception e) {
            // no code in this frame: the next one
        }
    }
}
