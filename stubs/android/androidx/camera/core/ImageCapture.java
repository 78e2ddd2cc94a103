// Stand-in for the CameraX alpha (camera-core) ImageCapture: that alpha is not served and a
// camera needs a device. Only what the app calls is here; the picture is a placeholder frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 960;
    private static final int PLACEHOLDER_COLOR = 0xFF708090;

    public enum CaptureMode {
        MIN_LATENCY
    }

    public enum ImageCaptureError {
        FILE_IO_ERROR
    }

    public interface OnImageSavedListener {

        void onImageSaved(File file);

        void onError(ImageCaptureError imageCaptureError, String message, Throwable cause);
    }

    public ImageCapture(ImageCaptureConfig config) {

    }

    /**
     * Later on the main thread (the executor is not used), writes a 1280x960 solid slate-gray
     * JPEG to file and calls onImageSaved, or onError when the file cannot be written.
     */
    public void takePicture(final File file, Executor executor, final OnImageSavedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(PLACEHOLDER_COLOR);
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException ex) {
                    listener.onError(ImageCaptureError.FILE_IO_ERROR, String.valueOf(ex.getMessage()), ex);
                    return;
                } finally {
                    bitmap.recycle();
                }
                listener.onImageSaved(file);
            }
        });
    }
}
