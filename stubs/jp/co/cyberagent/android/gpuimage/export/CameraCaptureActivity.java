/*
 * Stand-in for the camera engine's capture activity (outside code that no registry serves), the
 * base class of the camera screen. Not the engine: it opens and releases the device camera
 * (android.hardware.Camera, through unnamed.CameraController) with the activity's life, asks for
 * the camera permission once when it is missing (request 245), and records clips. It is no video
 * encoder: a clip is a Motion-JPEG stream (the CameraGLSurfaceView stand-in's frame as JPEG,
 * written ten times a second, one JPEG after another) in the file asked for, whatever its name.
 */
package jp.co.cyberagent.android.gpuimage.export;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import unnamed.CameraController;

public class CameraCaptureActivity extends Activity {

    public enum EnumRecordResult {
        RESULT_SUCCESS, RESULT_FAIL_NOT_PREPARE, RESULT_FAIL_PERMISSION_DENY
    }

    private static final String TAG = "CameraCaptureActivity";
    private static final int PERMISSION_REQUEST = 245;
    private static final int MSG_CONTAINER_READY = 2;
    private static final int DIALOG_WAIT = 1;

    /** The camera view, bound by a(view, activity, keepScreenOn). */
    protected CameraGLSurfaceView u;
    /** Opens and releases the camera; the subclass sets it in onCreate. */
    protected CameraController.CameraSetup w;
    /** The preview container's width and height. */
    protected int s, t;
    /** Main-thread handler: message 2 tells that the preview's container has its size. */
    protected Handler v;
    /** No clip is being recorded or finished: a new one may start. */
    protected boolean x = true;
    /** The activity is paused: no clip may start. */
    protected boolean D = false;

    private Dialog waitDialog;
    private boolean resumedState = false;
    private boolean permissionAsked = false;
    private ClipRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CONTAINER_READY && u != null) {
                    u.onContainerReady();
                }
            }
        };
    }

    /** Binds the camera view; keepScreenOn keeps the screen lit while this activity shows. */
    protected void a(CameraGLSurfaceView view, Activity activity, boolean keepScreenOn) {
        u = view;
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** The container's first size and the capture state to start in. */
    protected void a(int width, int height, CameraGLSurfaceView.EnumCameraCaptureState state) {
        s = width;
        t = height;
        u.setSurfaceContainerSize(width, height);
        u.setCaptureState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedState = true;
        if (hasPermission(Manifest.permission.CAMERA)) {
            openCamera();
        } else if (!permissionAsked && Build.VERSION.SDK_INT >= 23) {
            permissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedState = false;
        D = true;
        q();
        if (u != null) {
            u.closeCamera();
        }
    }

    /** A camera permission granted while this activity shows opens the camera. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED && resumedState) {
                openCamera();
            }
        }
    }

    private void openCamera() {
        if (u != null && w != null && u.getCamera() == null) {
            u.openCamera(w, u.isFrontFacing());
        }
    }

    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Switches between the back and front camera; not while a clip is recorded. */
    protected void p() {
        if (u != null && recorder == null) {
            u.switchCamera();
        }
    }

    /**
     * Starts recording a clip into path. It fails without the microphone permission, and when
     * no camera is open, the activity is paused or the last clip is not finished yet.
     */
    protected EnumRecordResult b(String path) {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            return EnumRecordResult.RESULT_FAIL_PERMISSION_DENY;
        }
        if (u == null || u.getCamera() == null || D || !x || recorder != null) {
            return EnumRecordResult.RESULT_FAIL_NOT_PREPARE;
        }
        x = false;
        recorder = new ClipRecorder(path, u.clipFrameJpeg());
        recorder.start();
        return EnumRecordResult.RESULT_SUCCESS;
    }

    /**
     * Stops the clip being recorded, if any: the view goes back to the prepared state, and once
     * the file is closed the wait dialog (1) is closed and a(false) is called (c() if writing
     * failed).
     */
    protected void q() {
        ClipRecorder stopping = recorder;
        recorder = null;
        if (stopping != null) {
            u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            stopping.finish();
        }
    }

    /** Recording failed; the clip is lost. */
    protected void c() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_WAIT) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(com.filter.bpmg.R.string.processing_tip));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            waitDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Writes the frame's JPEG into the clip ten times a second until finished. */
    private class ClipRecorder extends Thread {
        private final String path;
        private final byte[] frameJpeg;
        private boolean finished = false;

        ClipRecorder(String path, byte[] frameJpeg) {
            super("clip-recorder");
            this.path = path;
            this.frameJpeg = frameJpeg;
        }

        synchronized void finish() {
            finished = true;
            notifyAll();
        }

        @Override
        public void run() {
            boolean failed = false;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
                synchronized (this) {
                    while (!finished) {
                        out.write(frameJpeg);
                        wait(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "recording " + path, e);
                failed = true;
            }
            final boolean error = failed;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    x = true;
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    if (recorder == ClipRecorder.this) {
                        recorder = null;
                        u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                    }
                    if (error) {
                        c();
                    } else {
                        u.notifyClipEncoded(false);
                    }
                }
            });
        }
    }
}
