/*
 * Builds a one-shot compression job. with creates it, and load, ignoreBy, setTargetDir and
 * setCompressListener fill its fields. launch runs compress on a new thread: compress checks the
 * file, reads only the bounds, picks the sample size, decodes, rotates by getRotation's EXIF angle
 * and writes the JPEG. onStart runs on the thread that calls launch.
 */
package com.valmevan.lestorage.repository.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image compressor: decodes with a power-of-two sample size so the long side is at most
 * MAX_SIDE, applies the EXIF rotation and writes a JPEG at QUALITY into the target folder.
 * Files no larger than ignoreBy KB are handed back as they are. Results arrive on the main thread.
 */
public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final Context mContext;
    private File mFile;
    private int mIgnoreKb = 100;
    private String mTargetDir;
    private OnCompressListener mListener;

    private Luban(Context context) {
        mContext = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        mFile = file;
        return this;
    }

    public Luban ignoreBy(int sizeKb) {
        mIgnoreKb = sizeKb;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        mTargetDir = targetDir;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        mListener = listener;
        return this;
    }

    public void launch() {
        // Created on the caller's thread but bound to the main looper, so posts from the worker
        // run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (mListener != null) {
            mListener.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File result = compress();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) mListener.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) mListener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        if (mFile == null || !mFile.exists()) {
            throw new IOException("image file does not exist");
        }
        // Compared in bytes: the default 100 gives 102,400. A file at or under that size is
        // returned as it is, with no rotation and no copy.
        if (mFile.length() <= mIgnoreKb * 1024L) {
            return mFile;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        // BitmapFactory leaves the sizes at -1 when it cannot read the header, so this rejects
        // files that are not images.
        if (longSide <= 0) {
            throw new IOException("not an image: " + mFile);
        }
        int sample = 1;
        // Doubles the sample until the long side fits: 4000 px goes 1, then 2 (2000), then 4
        // (1000), so the sample is 4. An image already at or under 1280 keeps sample 1.
        while (longSide / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        // A fresh Options object, so the bounds-only flag from the first pass is not carried into
        // the real decode.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("decode failed: " + mFile);
        }
        int degree = getRotation(mFile);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // The true filter flag smooths the rotated pixels; width and height swap for 90 and
            // 270.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File dir = new File(mTargetDir != null ? mTargetDir : mContext.getCacheDir().getPath());
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The name is the current millis, an underscore and a number from 0 to 999, then .jpg.
        File out = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
            fos.flush();
        } finally {
            fos.close();
            bitmap.recycle();
        }
        return out;
    }

    private static int getRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Normal, mirrored and transposed orientations, and an unreadable EXIF block, all give 0.
        return 0;
    }

    public interface OnCompressListener {
        void onStart();

        void onSuccess(File file);

        void onError(Throwable e);
    }
}
