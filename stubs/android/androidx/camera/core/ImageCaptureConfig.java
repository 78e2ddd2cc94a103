// Stand-in for the CameraX alpha (camera-core) ImageCaptureConfig: that alpha is not served and a
// camera needs a device. Only what the app calls is here; the settings are accepted and ignored.
package androidx.camera.core;

public final class ImageCaptureConfig {

    private ImageCaptureConfig() {

    }

    public static final class Builder {

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(AspectRatio aspectRatio) {
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig();
        }
    }
}
