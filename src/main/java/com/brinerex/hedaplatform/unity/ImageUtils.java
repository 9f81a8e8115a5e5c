/*
 * Reads images at reduced size and makes thumbnails from them. decodeSampled first reads only an
 * image's dimensions, then decodes it shrunk by a power of two that keeps it at least the wanted
 * size. createImageThumbnail scales that bitmap further, turns it upright by its EXIF orientation
 * and writes it as JPEG, while loadImgThumbnail crops it to an exact size in memory.
 */
package com.brinerex.hedaplatform.unity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片压缩、旋转和缩略图。
 */
public class ImageUtils {

    /** 压缩图片文件名的前缀（时间） */
    public static String getTempFileName() {
        // The timestamp goes to the millisecond and ends in an underscore, so a name can follow
        // it.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS_").format(new Date());
    }

    /**
     * 把 largeImagePath 压缩成长边不超过 square_size 像素的 JPEG（按拍摄方向转正），
     * 以 quality 质量写到 thumbfilePath。
     */
    public static void createImageThumbnail(Context context, String largeImagePath, String thumbfilePath,
                                            int square_size, int quality) throws IOException {
        Bitmap bitmap = decodeSampled(largeImagePath, square_size, square_size);
        if (bitmap == null) {
            throw new IOException("cannot decode " + largeImagePath);
        }
        // This only scales down: a 2000 x 1500 bitmap with square_size 800 gets scale 0.4 and
        // becomes 800 x 600, while a bitmap smaller than the square keeps scale 1.
        float scale = Math.min(1f, (float) square_size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The rotation is added after the scale, so the already scaled image is turned by 0, 90,
        // 180 or 270 degrees.
        matrix.postRotate(getDegree(largeImagePath));
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File out = new File(thumbfilePath);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(out);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /** w x h 的缩略图，读不到图片时为 null */
    public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
        Bitmap bitmap = decodeSampled(filePath, w, h);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, w, h);
    }

    /** 按 2 的幂缩小读入，结果不小于 w x h */
    private static Bitmap decodeSampled(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // The sample doubles while half the current size still covers w x h. A 4000 x 3000 image
        // with w = h = 800 stops at 2, because 3000 / 4 = 750 is too small, so it decodes at 2000
        // x 1500.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** EXIF 中的旋转角度 */
    private static int getDegree(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; any other orientation, or EXIF that
            // cannot be read, gives 0.
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
