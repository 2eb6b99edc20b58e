/*
 * Stand-in for the camera engine's GL preview view (outside code that no registry serves): a GL
 * renderer over android.hardware.Camera with filtered preview, photo and video capture. It is not
 * rebuilt. This plain View holds the device camera the activity opens through
 * unnamed.CameraController and stands in for what the camera would see with one still picture, the
 * "frame": the image file named by the system property camera.frame, or, when none is named or it
 * can't be read, a plain picture of its own (a 480 x 640 portrait: sky, ground and a yellow sun at
 * the top left). The preview draws the frame cropped to the preview ratio (mirrored for the front
 * camera); a photo is the frame turned the way the camera's sensor would hand it over, encoded as
 * JPEG off the main thread (the device's own JPEG is used when it gives one) and handed to the
 * screen's a(byte[]) on the main thread; clips are made of the frame too (see
 * CameraCaptureActivity). Filters, filter level and softening are stored, not rendered.
 */
package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;
import unnamed.BitmapDecoder;
import unnamed.CameraController;

public class CameraGLSurfaceView extends View {

    /** Capture events: a photo's JPEG, a clip encoded, the shutter's moment. */
    public interface b {
        void a(byte[] jpeg);

        void a(boolean error);

        void i();
    }

    /** Camera operation events. */
    public interface c {
        /** The open camera's flash modes are known (getFlashLightList). */
        void f();

        /** A camera switch is done. */
        void g();

        /** The preview surface changed size. */
        void j();

        /** An auto focus ended, with its success. */
        void b(boolean focused);
    }

    public enum EnumCameraCaptureState {
        STATE_TAKE_PHOTO, STATE_CONTINOUS_RECORD, STATE_PREPARE_CONTINOUS_RECORD
    }

    public enum EnumPreviewRatio {
        Ratio_one2one, Ratio_four2three, Ratio_none, Ratio_fullscreen
    }

    /** System property naming the image file the stand-in camera sees. */
    public static final String FRAME_PROPERTY = "camera.frame";

    private static final String TAG = "CameraGLSurfaceView";
    private static String framePath;
    private static Bitmap frame;

    private b captureCallBack;
    private c operateCallBack;
    private CameraController.CameraSetup setup;
    private Camera camera;
    private boolean front = false;
    private boolean surfaceReady = false;
    private boolean previewing = false;
    private volatile boolean takingPhoto = false;
    private boolean switchingCamera = false;
    private boolean soundOn = false;
    private boolean useAutoFocus = false;
    private int bgColor = Color.BLACK;
    private int desiredWidth, desiredHeight;
    private int previewWidth, previewHeight;
    private int containerWidth, containerHeight;
    private int displayOrientation = 90;
    private EnumPreviewRatio previewRatio = EnumPreviewRatio.Ratio_four2three;
    private EnumPreviewRatio videoRatio = EnumPreviewRatio.Ratio_four2three;
    private EnumCameraCaptureState captureState = EnumCameraCaptureState.STATE_TAKE_PHOTO;
    private final ArrayList<String> flashModes = new ArrayList<>();
    private String flashMode;
    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    private float filterLevel, softenLevel;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraCaptureCallBack(b callBack) {
        captureCallBack = callBack;
    }

    public void setCameraOperateCallBack(c callBack) {
        operateCallBack = callBack;
    }

    // ---- the camera, driven by CameraCaptureActivity ----

    /**
     * Opens the camera with that facing through setup, at the preview size nearest the desired
     * one, with the display orientation and flash mode set so far. False when it can't be opened.
     */
    public boolean openCamera(CameraController.CameraSetup setup, boolean front) {
        this.setup = setup;
        camera = setup.open(front);
        previewing = false;
        if (camera == null) {
            invalidate();
            return false;
        }
        this.front = front;
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
            camera.setParameters(params);
        }
        previewWidth = camera.getParameters().getPreviewSize().width;
        previewHeight = camera.getParameters().getPreviewSize().height;
        flashModes.clear();
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        if (modes != null) {
            flashModes.addAll(modes);
        }
        setup.setDisplayOrientation(displayOrientation);
        setup.setFlashMode(flashMode);
        try {
            camera.enableShutterSound(soundOn);
        } catch (RuntimeException e) {
            Log.w(TAG, "shutter sound", e);
        }
        requestLayout();
        invalidate();
        if (operateCallBack != null) {
            operateCallBack.f();
        }
        return true;
    }

    public void closeCamera() {
        if (setup != null) {
            setup.release();
        }
        camera = null;
        previewing = false;
        invalidate();
    }

    /** Opens the camera of the other facing, when the device has one, and reports g(). */
    public void switchCamera() {
        if (setup == null || camera == null) {
            return;
        }
        boolean target = !front;
        if (CameraController.findCameraId(target) >= 0 || Camera.getNumberOfCameras() == 0) {
            boolean wasPreviewing = previewing;
            if (!openCamera(setup, target)) {
                openCamera(setup, !target);
            }
            if (wasPreviewing && camera != null) {
                camera.startPreview();
                previewing = true;
            }
        }
        if (operateCallBack != null) {
            operateCallBack.g();
        }
    }

    /** The screen has sized the preview's container: frames may show from now on. */
    public void onContainerReady() {
        surfaceReady = true;
        invalidate();
    }

    /** Tells the screen a clip is finished (on the main thread). */
    public void notifyClipEncoded(boolean error) {
        if (captureCallBack != null) {
            captureCallBack.a(error);
        }
    }

    /** One frame of a clip as JPEG: the frame cropped to the video ratio, 480 pixels wide. */
    public byte[] clipFrameJpeg() {
        Bitmap source = getFrame();
        Rect crop = BitmapDecoder.centreCrop(source, 3, videoRatio == EnumPreviewRatio.Ratio_one2one ? 3 : 4);
        Bitmap out = Bitmap.createBitmap(480, 480 * crop.height() / crop.width(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (front) {
            canvas.scale(-1, 1, out.getWidth() / 2f, 0);
        }
        canvas.drawBitmap(source, crop, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        return jpeg(out);
    }

    // ---- what the screen calls ----

    public Camera getCamera() {
        return camera;
    }

    /** Starts showing the preview again (and an auto focus when asked for). */
    public void resumeAll() {
        if (camera == null) {
            return;
        }
        previewing = true;
        if (useAutoFocus) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        if (operateCallBack != null) {
                            operateCallBack.b(success);
                        }
                    }
                });
            } catch (RuntimeException e) {
                Log.w(TAG, "autoFocus", e);
            }
        }
        invalidate();
    }

    /** Freezes the preview on its last frame; safe off the main thread. */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
        postInvalidate();
    }

    /**
     * Takes a photo unless one is under way. The JPEG is made off the main thread (the device's own
     * bytes, or, when it gives none, the frame as the sensor would see it) and handed to a(byte[])
     * on the main thread, since the screen changes views there.
     */
    public void takePhoto() {
        if (camera == null || takingPhoto) {
            return;
        }
        takingPhoto = true;
        Camera.Size pictureSize = camera.getParameters().getPictureSize();
        final int sensorWidth = pictureSize != null ? pictureSize.width : 640;
        final int sensorHeight = pictureSize != null ? pictureSize.height : 480;
        final boolean frontPhoto = front;
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (captureCallBack != null) {
                    captureCallBack.i();
                }
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera cam) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final byte[] jpeg = data != null && data.length > 0 ? data
                                : sensorJpeg(sensorWidth, sensorHeight, frontPhoto);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (captureCallBack != null) {
                                    captureCallBack.a(jpeg);
                                }
                            }
                        });
                    }
                }, "camera-photo").start();
            }
        });
    }

    public boolean getIsTakingPhoto() {
        return takingPhoto;
    }

    public void setIsTakingPhoto(boolean takingPhoto) {
        this.takingPhoto = takingPhoto;
    }

    public boolean isFrontFacing() {
        return front;
    }

    public void setIsSwitchCamera(boolean switching) {
        switchingCamera = switching;
    }

    public ArrayList<String> getFlashLightList() {
        return flashModes;
    }

    public void setCameraFlashlight(String mode) {
        flashMode = mode;
        if (setup != null && camera != null) {
            setup.setFlashMode(mode);
        }
    }

    public void setCamDisplayOrientation(int degrees) {
        displayOrientation = degrees;
        if (setup != null && camera != null) {
            setup.setDisplayOrientation(degrees);
        }
    }

    public EnumPreviewRatio getPreviewRatio() {
        return previewRatio;
    }

    public void setPreviewRatio(EnumPreviewRatio ratio) {
        previewRatio = ratio;
        invalidate();
    }

    /** Clips recorded from now on are cropped to this ratio. */
    public void updateVideoSize(EnumPreviewRatio ratio) {
        videoRatio = ratio;
    }

    public EnumCameraCaptureState getCaptureState() {
        return captureState;
    }

    public void setCaptureState(EnumCameraCaptureState state) {
        captureState = state;
    }

    public void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    /** The camera's preview size in sensor terms (landscape); 0 until a camera was opened. */
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setSurfaceContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
    }

    /** Colour around the cropped preview, channels in 0..1. */
    public void setVideoBgColor(float r, float g, float b) {
        bgColor = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
        invalidate();
    }

    public void setUseAutoFocus(boolean use) {
        useAutoFocus = use;
    }

    public void setFilterType(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE type) {
        filterType = type;
    }

    public void setFilterLevel(float level) {
        filterLevel = level;
    }

    public void setSoftenLevel(float level) {
        softenLevel = level;
    }

    // ---- drawing ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                if (operateCallBack != null) {
                    operateCallBack.j();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        Rect area = previewArea();
        if (camera == null || !previewing || !surfaceReady) {
            paint.setColor(Color.BLACK);
            canvas.drawRect(area, paint);
            return;
        }
        Bitmap source = getFrame();
        canvas.save();
        if (front) {
            canvas.scale(-1, 1, area.exactCenterX(), 0);
        }
        canvas.drawBitmap(source, BitmapDecoder.centreCrop(source, area.width(), area.height()), area, paint);
        canvas.restore();
    }

    /** 3:4 from the top for 4:3, a square centred in that space for 1:1, else the whole view. */
    private Rect previewArea() {
        int w = getWidth();
        int h = getHeight();
        int tall = Math.min(h, w * 4 / 3);
        switch (previewRatio) {
            case Ratio_four2three:
            case Ratio_none:
                return new Rect(0, 0, w, tall);
            case Ratio_one2one:
                int top = Math.max(0, (tall - w) / 2);
                return new Rect(0, top, w, top + Math.min(w, h));
            default:
                return new Rect(0, 0, w, h);
        }
    }

    // ---- the frame ----

    /** The frame the stand-in camera sees, upright: read once per named file. */
    private static synchronized Bitmap getFrame() {
        String path = System.getProperty(FRAME_PROPERTY);
        if (frame == null || (path == null ? framePath != null : !path.equals(framePath))) {
            Bitmap read = path != null && !path.isEmpty() ? readFrame(path) : null;
            if (read == null && path != null && !path.isEmpty()) {
                Log.w(TAG, "camera.frame " + path + " can't be read; the plain frame is used");
            }
            frame = read != null ? read : plainFrame();
            framePath = path;
        }
        return frame;
    }

    private static Bitmap readFrame(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1600) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap plainFrame() {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(79, 195, 247));
        p.setColor(Color.rgb(56, 142, 60));
        canvas.drawRect(0, 320, 480, 640, p);
        p.setColor(Color.rgb(255, 235, 59));
        canvas.drawCircle(120, 160, 70, p);
        return bitmap;
    }

    /**
     * The frame as a sensor of sensorWidth x sensorHeight mounted at the camera's orientation
     * hands it over: cropped to the sensor's aspect and turned back by the mounting, so that the
     * turn the mounting asks for makes it upright again.
     */
    private static byte[] sensorJpeg(int sensorWidth, int sensorHeight, boolean front) {
        int mounting = CameraController.getCameraInfo(front).orientation;
        boolean sideways = mounting % 180 != 0;
        int uprightWidth = sideways ? sensorHeight : sensorWidth;
        int uprightHeight = sideways ? sensorWidth : sensorHeight;
        Bitmap source = getFrame();
        Bitmap upright = Bitmap.createBitmap(uprightWidth, uprightHeight, Bitmap.Config.ARGB_8888);
        new Canvas(upright).drawBitmap(source, BitmapDecoder.centreCrop(source, uprightWidth, uprightHeight),
                new Rect(0, 0, uprightWidth, uprightHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        Matrix turn = new Matrix();
        turn.postRotate(-mounting);
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, uprightWidth, uprightHeight, turn, true);
        return jpeg(sensor);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The supported size nearest the desired aspect, then the largest within the desired size. */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty() || desiredWidth <= 0 || desiredHeight <= 0) {
            return null;
        }
        float desiredAspect = (float) desiredWidth / desiredHeight;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || better(size, best, desiredAspect)) {
                best = size;
            }
        }
        return best;
    }

    private boolean better(Camera.Size a, Camera.Size b, float aspect) {
        float da = Math.abs((float) a.width / a.height - aspect);
        float db = Math.abs((float) b.width / b.height - aspect);
        if (Math.abs(da - db) > 0.01f) {
            return da < db;
        }
        boolean aFits = a.width <= desiredWidth && a.height <= desiredHeight;
        boolean bFits = b.width <= desiredWidth && b.height <= desiredHeight;
        if (aFits != bFits) {
            return aFits;
        }
        return aFits ? a.width * a.height > b.width * b.height : a.width * a.height < b.width * b.height;
    }
}
