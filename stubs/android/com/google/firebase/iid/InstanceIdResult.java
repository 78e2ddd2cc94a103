// Stand-in for firebase-iid's InstanceIdResult: Firebase is not served by Maven Central and
// needs Google Play services on a device. Only what the app calls is here.
package com.google.firebase.iid;

/**
 * Result of FirebaseInstanceId.getInstanceId.
 */
public interface InstanceIdResult {

    String getToken();
}
