// Stand-in for firebase-iid's FirebaseInstanceId: Firebase is not served by Maven Central and
// needs Google Play services on a device. Only what the app calls is here.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

/**
 * Hands out a locally generated token, kept until deleteInstanceId drops it. The next
 * getInstanceId then generates a new one.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {

    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The returned task is already complete, so listeners run as soon as they are added.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        final String current = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
