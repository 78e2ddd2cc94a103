// Stand-in for the CameraX alpha (camera-core) CameraX: that alpha is not served and a camera
// needs a device. Only what the app calls is here.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the bound use cases. When the owner starts, each bound Preview gets its output; when the
 * owner is destroyed, its use cases are unbound.
 */
public final class CameraX {

    public enum LensFacing {
        BACK
    }

    private static final List<UseCase> BOUND = new ArrayList<>();

    private CameraX() {

    }

    public static void bindToLifecycle(LifecycleOwner owner, final UseCase... useCases) {
        BOUND.addAll(Arrays.asList(useCases));
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                    for (UseCase useCase : useCases) {
                        if (useCase instanceof Preview && BOUND.contains(useCase)) {
                            ((Preview) useCase).deliverOutput();
                        }
                    }
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    BOUND.removeAll(Arrays.asList(useCases));
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
    }

    public static void unbindAll() {
        BOUND.clear();
    }
}
