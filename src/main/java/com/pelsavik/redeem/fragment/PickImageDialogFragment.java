/*
 * Runs an image pick as a dialog. Once its view exists it starts a FilePickUtils camera request.
 * When a path comes back, it decodes the file into a Bitmap, passes the path and bitmap to the
 * callback from setCallback, and dismisses itself. Permission and activity results reach this
 * fragment and are forwarded to FilePickUtils' callback manager.
 */
package com.pelsavik.redeem.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.imagepicker.FilePickUtils;
import com.imagepicker.LifeCycleCallBackManager;
import com.pelsavik.redeem.R;
import com.pelsavik.redeem.utility.Callback2Values;

public class PickImageDialogFragment extends DialogFragment {

    /**
     * Obtained from FilePickUtils in onViewCreated; the two result handlers forward to it.
     */
    private LifeCycleCallBackManager lifeCycleCallBackManager;
    private Callback2Values<String, Bitmap> callback = null;

    public PickImageDialogFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Touching outside the dialog does not close it.
        getDialog().setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.dialog_fragment_pick_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PickImageDialogFragment me = this;

        FilePickUtils filePickUtils = new FilePickUtils(this, new FilePickUtils.OnFileChoose() {
            @Override
            public void onFileChoose(String path, int requestCode, int reqCode) {
                // A null path leaves the dialog open and calls nothing. With no callback set, the
                // dialog still closes. decodeFile returns null for an undecodable file, so the
                // callback can get a path with a null bitmap.
                if(path != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if(me.callback != null)
                        me.callback.call(path, bitmap);
                    me.dismiss();
                }
            }
        });

        lifeCycleCallBackManager = filePickUtils.getCallBackManager();
        // The manager is stored before the request starts, so results can be forwarded as they
        // come back.
        filePickUtils.requestImageCamera(115, false, false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Until onViewCreated stores the manager, results go to the superclass only.
        if (lifeCycleCallBackManager != null)
            lifeCycleCallBackManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lifeCycleCallBackManager != null)
            lifeCycleCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void setCallback(Callback2Values<String, Bitmap> callback) {
        this.callback = callback;
    }
}
