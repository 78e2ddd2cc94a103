/*
 * Stand-in for LifeCycleCallBackManager of the image picker library (com.imagepicker), which Maven
 * Central does not serve. The fragment that started a pick forwards its permission and activity
 * results here so the picker can continue.
 */
package com.imagepicker;

import android.content.Intent;

public interface LifeCycleCallBackManager {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
