// Stand-in for the CameraX alpha (camera-core) Preview: that alpha is not served and a camera
// needs a device. Only what the app calls is here; the output is an empty SurfaceTexture.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {

    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {

    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Called by CameraX when the bound lifecycle starts, on the main thread.
     */
    void deliverOutput() {
        if (listener != null) {
            listener.onUpdated(new PreviewOutput(new SurfaceTexture(0)));
        }
    }

    public interface OnPreviewOutputUpdateListener {

        void onUpdated(PreviewOutput previewOutput);
    }

    public static final class PreviewOutput {

        private final SurfaceTexture surfaceTexture;

        PreviewOutput(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }
    }
}
