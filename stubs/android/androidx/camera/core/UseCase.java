// Stand-in for the CameraX alpha (camera-core) UseCase: that alpha is not served and a camera
// needs a device. It only gives Preview and ImageCapture a common type for bindToLifecycle.
package androidx.camera.core;

public abstract class UseCase {

    UseCase() {

    }
}
