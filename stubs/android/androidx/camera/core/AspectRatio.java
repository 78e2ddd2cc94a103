// Stand-in for the CameraX alpha (camera-core) AspectRatio: that alpha is not served and a
// camera needs a device. Only what the app uses is here.
package androidx.camera.core;

public enum AspectRatio {
    RATIO_16_9
}
