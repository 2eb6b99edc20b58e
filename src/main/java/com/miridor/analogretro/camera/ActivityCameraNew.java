/*
 * Runs a full-screen camera screen on top of CameraCaptureActivity. It lays out a GL preview, lets
 * the user pick a colour filter and set its strength, take photos (optionally after a countdown)
 * and record clips of up to about a minute by long-pressing the shutter. A captured frame arrives
 * in a(byte[]), where a worker thread decodes, rotates, mirrors, crops and saves it before
 * HKProEditAdjustActivity opens with the filter id, level and the orientation tracked from
 * accelerometer and magnetometer readings. Recording runs through startRecording and
 * stopRecording, with a 100 ms timer driving the progress ring and the encoder result arriving in
 * a(boolean). Listeners, handlers and callbacks share fields such as timerState, flashIndex,
 * filterLevel, selectedInfoId, captureMode and resumed, and the handlers are built on the main
 * thread so background work reports back there.
 */
package com.miridor.analogretro.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetix.beautyui.RoundProgressBar;
import com.sytetix.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.sytetix.fotoproedit.activity.HKProEditAdjustActivity;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.example.administrator.myapplication.NoActiivty;
import com.flurry.android.FlurryAgent;
import com.miridor.analogretro.application.InstaCameraApplication;
import com.miridor.analogretro.camera.adapter.FilterAdapter;
import com.miridor.analogretro.camera.model.FilterInfoManager;
import com.miridor.analogretro.commonview.CircleProgressBar;
import com.miridor.analogretro.commonview.EnumState;
import com.miridor.analogretro.commonview.FilterListView;
import com.miridor.analogretro.commonview.SAutoBgFrameLayout;
import com.miridor.analogretro.main.photoselector.SinglePhotoSelectorActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.camera.export.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.export.CameraCaptureActivity;
import jp.co.cyberagent.android.gpuimage.grafika.filter.export.GPUImageBeautyFilterFactory;

import unnamed.AnalyticsLogger;
import unnamed.Analytics;
import unnamed.BitmapDecoder;
import unnamed.CameraController;
import unnamed.CameraOrientationHelper;
import unnamed.CameraRotationHelper;
import unnamed.CountdownTimer;
import unnamed.DensityUtils;
import unnamed.ErrorDialogHelper;
import unnamed.FilePathProvider;
import unnamed.FilterFactory;
import unnamed.FilterItem;
import unnamed.FirstRunFlags;
import unnamed.ImageSaver;
import unnamed.GallerySaver;
import unnamed.ImageSizeHelper;
import unnamed.PermissionDialogHelper;
import unnamed.PermissionUtils;
import unnamed.PrefChecker;
import unnamed.PreferenceStore;
import unnamed.ToastHelper;
import unnamed.VideoDirectoryProvider;

/**
 * Registered in onCreate as the capture and operate callback receiver of the preview view and as
 * the CameraController event listener; the single-letter overrides further down are those
 * callbacks.
 */
public class ActivityCameraNew extends CameraCaptureActivity implements CameraGLSurfaceView.b, CameraGLSurfaceView.c, CameraController.CameraEventListener {
    /**
     * Created anew by registerSensors on every resume; it receives both accelerometer and
     * magnetometer events and is the listener that unregisterSensors removes from both sensors.
     */
    SensorEventListener sensorListener;


    private String tag = "ActivityCameraNew";

    /**
     * Request code for the gallery picker; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    public final int photoPickerRequestCode = 1243;


    private GestureDetector gestureDetector;

    private int screenWidth;
    private int screenHeight;


    private FrameLayout previewContainer;


    private FrameLayout bottomBar;
    private ImageView flashView;

    private TextView filterNameText;


    private Button backButton;

    private ImageView switchCameraView;
    private ImageView frameButton;


    /**
     * Orientation codes kept in orientation and sent to the editor under "ori"; computeOrientation
     * always returns one of these four, and the field starts at reversePortraitOrientation.
     */
    private final int reversePortraitOrientation = 6;
    private final int landscapeRightOrientation = 3;
    private final int portraitOrientation = 1;
    private final int landscapeLeftOrientation = 8;
    private int orientation = reversePortraitOrientation;

    /**
     * Position in the list from getFlashLightList; flashClickListener advances it modulo the list
     * size, and updateFlashButton ignores an index past the end of the list.
     */
    private int flashIndex = 0;
    private int progressBarStep = 0;

    /**
     * Filled from MediaStore.EXTRA_OUTPUT in onCreate when the launching intent has extras;
     * hasOutputUri records whether a non-null value was found.
     */
    private Uri outputUri;
    private boolean hasOutputUri = false;
    /**
     * Falls back to the original filter when the intent carries no "SelectedInfoId"; replaced by
     * the item id whenever a filter is selected.
     */
    private int selectedInfoId = FilterInfoManager.ORIGINAL_ID;
    private FrameLayout filterContainer;

    public static String captureStateKey = "capture_state";


    /**
     * Cleared by startRecording on success and restored by stopRecording, so flinging across the
     * preview cannot change the filter while a clip is recording.
     */
    private boolean swipeEnabled = true;


    private SensorManager sensorManager;
    SensorEventListener auxSensorListener;
    private Sensor orientationSensor;
    private Sensor accelSensor;
    private Sensor magneticSensor;

    /**
     * Name of the last filter item selected in the list; openEditor logs it when a fresh capture
     * goes to the editor.
     */
    private String currentFilterName = "OR";

    /**
     * The fixed US locale keeps the digits in video file names the same whatever the device
     * language; newVideoFileName builds on it through currentTimestamp.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);


    /**
     * Filter strength in the range 0..1. The seek bar maps 0..100 onto it, so the default 0.7
     * starts the bar at 70, and the value travels to the editor with each photo.
     */
    private float filterLevel = 0.7f;


    private ImageView waitView;


    /**
     * The width and height read here feed the bottom-strip height in applyLayoutSizes, the size
     * passed to the base setup in onCreate and the fullscreen crop ratio in a(byte[]).
     */
    private void readScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

    }

    /**
     * Hidden in onCreate, again on every resume and once a captured frame arrives in a(byte[]).
     */
    private View fillLightView;
    private ImageView fullscreenView;

    private View topView;
    private View bottomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NoActiivty na = new NoActiivty();
        na.onLoad(getApplicationContext());

        // Window features have to be requested before setContentView, so the title is removed and
        // fullscreen set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(com.filter.bpmg.R.layout.activity_camera_new_main);

        if (getIntent() != null) {
            selectedInfoId = getIntent().getIntExtra("SelectedInfoId", FilterInfoManager.ORIGINAL_ID);
        }

        w = new CameraController.CameraSetup(this);
        BeautyCameraGLSurfaceView previewView = (BeautyCameraGLSurfaceView) findViewById(com.filter.bpmg.R.id.cameraPreview_surfaceView);
        previewView.setCameraCaptureCallBack(this);
        previewView.setCameraOperateCallBack(this);
        super.a(previewView, this, true);


        // Shutter sound setting; it counts as off when the preference was never stored.
        boolean isSoundOn = PrefChecker.getBoolean(PrefChecker.KEY_SOUND_ON, this, false);
        u.setSoundOn(isSoundOn);
        u.setVideoBgColor(1.0f, 1.0f, 1.0f);

        readScreenSize();

        a(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);

        // Requests a 1440x1080 preview; logPreviewRatioOnce later compares the ratio actually
        // granted with this desired one.
        u.setDesiredPreviewSize(1440, 1080);

        if (getIntent().getExtras() != null) {
            outputUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
            hasOutputUri = outputUri != null;
        }

        switchCameraView = (ImageView) findViewById(com.filter.bpmg.R.id.img_switch_camera);

        flashView = (ImageView) findViewById(com.filter.bpmg.R.id.img_flash_camera);

        delayView = (ImageView) findViewById(com.filter.bpmg.R.id.btn_delay);

        previewContainer = (FrameLayout) findViewById(com.filter.bpmg.R.id.cameraPreview_afl);

        captureBar = (FrameLayout) findViewById(com.filter.bpmg.R.id.bar_capturePhoto);

        recordProgressBar = (CircleProgressBar) findViewById(com.filter.bpmg.R.id.circleProgressBar);
        recordProgressText = (TextView) findViewById(com.filter.bpmg.R.id.progressBarText);

        filterNameText = (TextView) findViewById(com.filter.bpmg.R.id.filterText);

        takePicTip = (ImageView) findViewById(com.filter.bpmg.R.id.takepicTip);

        backButton = (Button) findViewById(com.filter.bpmg.R.id.btn_back);
        noTouchContainer = (FrameLayout) findViewById(com.filter.bpmg.R.id.notouchcontainer);
        noTouchContainer.setVisibility(View.INVISIBLE);

        waitView = (ImageView) findViewById(com.filter.bpmg.R.id.img_wait_take_photo);

        fillLightView = findViewById(com.filter.bpmg.R.id.view_filllight_use);

        fillLightView.setVisibility(View.INVISIBLE);

        fullscreenView = (ImageView) findViewById(com.filter.bpmg.R.id.iv_fullscreen);
        fullscreenView.setVisibility(View.INVISIBLE);

        topView = findViewById(com.filter.bpmg.R.id.top_view);
        bottomView = findViewById(com.filter.bpmg.R.id.bottom_view);

        filterContainer = (FrameLayout) findViewById(com.filter.bpmg.R.id.ly_filter_container);

        filterListView = (FilterListView) findViewById(com.filter.bpmg.R.id.filter_list_view);

        frameButton = (ImageView) findViewById(com.filter.bpmg.R.id.btn_frame);

        filterSeekBar = (SeekBar) findViewById(com.filter.bpmg.R.id.filter_seekbar);
        // The bar works in whole percent; filterSeekListener divides its progress by 100 to get
        // filterLevel.
        filterSeekBar.setMax(100);
        filterSeekBar.setProgress((int) (filterLevel * 100));
        filterSeekBar.setOnSeekBarChangeListener(filterSeekListener);

        filterProgressText = (TextView) findViewById(com.filter.bpmg.R.id.tv_filter_progress);

        recordTipLayout = (FrameLayout) findViewById(com.filter.bpmg.R.id.layout_tip_record);

        captureButton = (SAutoBgFrameLayout) findViewById(com.filter.bpmg.R.id.btn_capture);
        filterButton = (SAutoBgFrameLayout) findViewById(com.filter.bpmg.R.id.btn_filter);
        galleryButton = (SAutoBgFrameLayout) findViewById(com.filter.bpmg.R.id.btn_gallery);

        bottomBar = (FrameLayout) findViewById(com.filter.bpmg.R.id.bottom_action_bar);

        roundProgressBar = (RoundProgressBar) findViewById(com.filter.bpmg.R.id.round_progressbar);

        // The shutter answers a long press with video recording and a plain click with a photo
        // through toolbarClickListener.
        captureButton.setOnLongClickListener(shutterLongClickListener);

        captureButton.setOnClickListener(toolbarClickListener);

        filterButton.setOnClickListener(toolbarClickListener);

        galleryButton.setOnClickListener(toolbarClickListener);

        backButton.setOnClickListener(toolbarClickListener);

        switchCameraView.setOnClickListener(switchClickListener);

        flashView.setOnClickListener(flashClickListener);

        frameButton.setOnClickListener(toolbarClickListener);

        delayView.setOnClickListener(toolbarClickListener);

        // Built here on the main thread so that RecordTickTask, which runs on a Timer thread,
        // delivers its ticks to the UI through it.
        timerHandler = new RecordTimerHandler();

        // Sets autofocus, the filter level and an empty filter type and softening now that the
        // base setup above has run.
        configureCamera();

        // Touches on the preview go through previewTouchListener into the gesture detector, which
        // turns them into taps that close the filter panel and flings that change the filter.
        previewView.setOnTouchListener(previewTouchListener);
        gestureDetector = new GestureDetector(this, gestureListener);

        // Layout of the preview and bars waits for the first global layout pass, when view sizes
        // and the preview size are known.
        setupPreviewLayout();

        takePicTip.setVisibility(View.INVISIBLE);

        setupFilterList();

        showRecordTipsIfNeeded();

        // The microphone probe starts a second later on a background thread; until it reports,
        // recordAllowed stays true.
        checkAudioAvailability();

        applyLayoutSizes();
    }

    /**
     * Posted to topView so the sizes change once the view is attached. The top strip collapses to
     * 0 and the bottom strip takes the height left below a 4:3 picture as wide as the screen: on a
     * 1080x1920 screen, 1080*4/3 = 1440, leaving 1920 - 1440 = 480 px.
     */
    private void applyLayoutSizes() {
        topView.post(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topView.getLayoutParams();
                params.height = 0;
                topView.requestLayout();

                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
                int height = screenHeight - (int) (screenWidth * 4 / 3f);
                params2.height = height;
                bottomView.requestLayout();


                topView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     * Shows the recording tip only while the stored flag is still true (its default); the flag is
     * set to false at once, so every later call hides the tip. Any toolbar click or shutter long
     * press hides it as well.
     */
    private void showRecordTipsIfNeeded() {
        boolean showTips = PreferenceStore.getBoolean("ShowRecordTips", true);
        if (showTips) {
            PreferenceStore.putBoolean("ShowRecordTips", false);
            recordTipLayout.setVisibility(View.VISIBLE);
        } else {
            recordTipLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the list from FilterFactory and selects the entry at index 2 as the starting filter;
     * selections are reported to filterItemListener.
     */
    private void setupFilterList() {
        FilterAdapter adapter = new FilterAdapter(this, FilterFactory.getFilterItems());
        filterListView.setAdapter(adapter);
        filterListView.setCommonListener(filterItemListener);
        filterListView.setSelectedByIndex(2);
        Log.v("DEV", " ----- RandomSelected:");
    }

    /**
     * Starts with no filter type and zero softening while the level already equals filterLevel, so
     * a filter chosen later appears at the seek bar's strength. Nothing happens while u is null.
     */
    private void configureCamera() {
        if (u != null) {
            u.setUseAutoFocus(true);
            u.setFilterLevel(filterLevel);
            u.setFilterType(null);
            u.setSoftenLevel(0f);
        }
    }

    /**
     * A confirmed single tap on the preview only closes an open filter panel and otherwise does
     * nothing.
     */
    private void handlePreviewTap() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
        }
    }

    /**
     * Switches between square and 4:3: square goes to 4:3 with the white icon set, and 4:3 or no
     * ratio goes to square with the dark set. Any other ratio, fullscreen for example, is left as
     * it is. Preview and video size both change, so recordings follow the chosen frame.
     */
    private void togglePreviewRatio() {
        CameraGLSurfaceView.EnumPreviewRatio currentRatio = u.getPreviewRatio();
        if (currentRatio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
            frameButton.setImageResource(com.filter.bpmg.R.drawable.btn_frame_three2four_white);
            u.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three);
            u.updateVideoSize(CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three);
            updateRatioButtons(true);
        } else if (currentRatio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three ||
                currentRatio == CameraGLSurfaceView.EnumPreviewRatio.Ratio_none) {
            frameButton.setImageResource(com.filter.bpmg.R.drawable.btn_frame_one2one);
            u.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one);
            u.updateVideoSize(CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one);
            updateRatioButtons(false);
        }
    }

    /**
     * The flash and delay icons also depend on the ratio, because their methods pick white for
     * every non-square ratio, so they are redrawn here too; updateFlashButton also applies the
     * current flash mode again.
     */
    private void updateRatioButtons(boolean useWhite) {
        if (useWhite) {
            backButton.setBackgroundResource(com.filter.bpmg.R.drawable.btn_back_white);
            switchCameraView.setImageResource(com.filter.bpmg.R.drawable.btn_cam_switch_white);
        } else {
            backButton.setBackgroundResource(com.filter.bpmg.R.drawable.btn_back);
            switchCameraView.setImageResource(com.filter.bpmg.R.drawable.btn_cam_switch);
        }
        updateFlashButton(flashIndex);
        updateDelayIcon(timerState);
    }

    /**
     * The delay button reaches only two states, TIME_NONE and TIME_3; the other TimeState values
     * appear in updateTimerLabel but are never set here. Turning the delay on also flashes "3"
     * through applyTimerSetting.
     */
    private void toggleDelayTimer() {
        if (timerState == EnumState.TimeState.TIME_NONE) {
            timerState = EnumState.TimeState.TIME_3;
        } else {
            timerState = EnumState.TimeState.TIME_NONE;
        }
        updateDelayIcon(timerState);
        applyTimerSetting();
    }

    /**
     * Makes the view visible, plays the animation resource on it and hides it again at the end
     * unless keepVisible is set; takePhoto passes false so the tip shows briefly and disappears.
     */
    private void animateView(final View view, int animationResId, final boolean keepVisible) {
        view.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, animationResId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!keepVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Keeps the number above the seek bar thumb: the left margin is 40 dp plus the progress share
     * of the bar width less 37 dp. Where 40 dp = 120 px and 37 dp = 111 px, a 900 px bar at
     * progress 50 gives 120 + (int)(789 * 0.5) = 120 + 394 = 514 px.
     */
    private void updateFilterLabel(int progress) {
        filterProgressText.setText(String.valueOf(progress));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
        params.leftMargin = DensityUtils.dpToPx(this, 40.0f) + (int) ((filterSeekBar.getWidth() - DensityUtils.dpToPx(this, 37.0f)) * progress / 100.0f);
        filterProgressText.requestLayout();
    }

    /**
     * Moves to the UI thread before touching the flash view, because updateFlashButton changes
     * images and applies the flash mode.
     */
    @Override
    public void f() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFlashButton(flashIndex);
            }
        });

    }

    /**
     * Clears resumed so that a clip whose encoder finishes while the screen is paused is deleted
     * in a(boolean) rather than played. Sensors are released and the shutter returns to its idle
     * image with the ring hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        Log.i(tag, "onPause complete");

        unregisterSensors();

        captureButton.setBackgroundResource(com.filter.bpmg.R.drawable.btn_cam);
        roundProgressBar.setVisibility(View.INVISIBLE);
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Back closes an open filter panel first; only a press with the panel hidden finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            toggleFilterPanel(false);
            return;
        }
        finish();
    }

    /**
     * Every volume key works as the shutter: it stops a running recording, otherwise it takes a
     * photo or drives the countdown like a shutter click. Returning true stops the system from
     * also changing the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                    stopRecording();
                } else {
                    // 0: taking a picture
                    captureMode = 0;
                    onCaptureClick();
                    FlurryAgent.logEvent("ActivityCamera_VOLUME");
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * The display orientation is recomputed for the current lens before the base resume runs. Temp
     * photos are wiped and sensors registered again on each resume. The preview restarts only if
     * camera permission is already held; otherwise onRequestPermissionsResult restarts it once the
     * permission is granted.
     */
    @Override
    protected void onResume() {
        int orientation = CameraOrientationHelper.getDisplayOrientation(this, u.isFrontFacing());
        u.setCamDisplayOrientation(orientation);
        super.onResume();

        clearTempPhotos(this);

        registerSensors();


        fillLightView.setVisibility(View.INVISIBLE);
        D = false;
        resumed = true;

        if (PermissionUtils.hasPermissions(this, new String[]{"android.permission.CAMERA"})) {
            resumeCameraPreview();
        }

        ImageSaver.getInstance().reset();
        logPreviewRatioOnce();
    }

    /**
     * Logs the granted preview ratio next to the desired one, both as height over width (the
     * desired 1440x1080 gives 1080/1440 = 0.75), but only while the flag is still true; afterwards
     * the flag is stored as false and nothing more is logged.
     */
    private void logPreviewRatioOnce() {
        if (FirstRunFlags.getBoolean(FirstRunFlags.KEY_PREVIEW_RATIO_LOGGED, true)) {
            float previewRatio = (float) (u.getPreviewHeight()) / u.getPreviewWidth();
            float desiredRatio = (float) (u.getDesiredHeight()) / u.getDesiredWidth();
            Analytics.logPreviewRatio(String.valueOf(previewRatio), String.valueOf(desiredRatio));
            FirstRunFlags.putBoolean(FirstRunFlags.KEY_PREVIEW_RATIO_LOGGED, false);

        }
    }

    /**
     * Resets the countdown ring. With a delay chosen it is shown at progress 0 and full alpha;
     * with no delay, or when hiding, it becomes GONE. Clearing progressVisible stops the fades in
     * showCountdownNumber from changing alpha until the next digit starts.
     */
    private void showRecordProgress(boolean isVisible) {
        if (isVisible) {
            recordProgressBar.clearAnimation();
            progressVisible = false;
            recordProgressBar.setAlpha(1);
            if (timerState != EnumState.TimeState.TIME_NONE) {
                recordProgressBar.setVisibility(View.VISIBLE);
                recordProgressBar.setProgress(0);
            } else {
                recordProgressBar.setVisibility(View.GONE);
            }
        } else {
            recordProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Picks the icon and applies the mode, using the white set for every ratio except square. With
     * no flash modes the button becomes unclickable and shows the off icon; an index past the list
     * end changes nothing. Torch shares the "on" icon, and a mode other than auto, off, on or
     * torch leaves icon and mode as they were.
     */
    private void updateFlashButton(int flashIndex) {
        int whiteRatio;
        if (u.getPreviewRatio() != CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
            whiteRatio = 1;
        } else {
            whiteRatio = 0;
        }
        ArrayList<String> flashModeList = u.getFlashLightList();
        if (flashModeList.size() == 0) {
            flashView.setClickable(false);

            if (whiteRatio > 0) {
                flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashoff_white);
            } else {
                flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashoff);
            }
        } else if (flashIndex < flashModeList.size()) {
            flashView.setClickable(true);

            if (flashModeList.get(flashIndex).equals(android.hardware.Camera.Parameters.FLASH_MODE_AUTO)) {
                if (whiteRatio > 0) {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashauto_white);
                } else {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashauto);
                }

                u.setCameraFlashlight(android.hardware.Camera.Parameters.FLASH_MODE_AUTO);
            }
            if (flashModeList.get(flashIndex).equals(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {

                if (whiteRatio > 0) {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashoff_white);
                } else {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashoff);
                }
                u.setCameraFlashlight(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
            }
            if (flashModeList.get(flashIndex).equals(android.hardware.Camera.Parameters.FLASH_MODE_ON)) {
                if (whiteRatio > 0) {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashon_white);
                } else {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashon);
                }

                u.setCameraFlashlight(android.hardware.Camera.Parameters.FLASH_MODE_ON);
            }
            if (flashModeList.get(flashIndex).equals(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
                if (whiteRatio > 0) {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashon_white);
                } else {
                    flashView.setImageResource(com.filter.bpmg.R.drawable.btn_flashon);
                }
                u.setCameraFlashlight(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    /**
     * Any delay other than TIME_NONE shows the three-second icon, in white for every non-square
     * ratio.
     */
    private void updateDelayIcon(EnumState.TimeState timeState) {
        int whiteRatio;
        if (u.getPreviewRatio() != CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
            whiteRatio = 1;
        } else {
            whiteRatio = 0;
        }
        if (timeState == EnumState.TimeState.TIME_NONE) {
            if (whiteRatio > 0) {
                delayView.setImageResource(com.filter.bpmg.R.drawable.btn_delay_white);
            } else {
                delayView.setImageResource(com.filter.bpmg.R.drawable.btn_delay);
            }
        } else {
            if (whiteRatio > 0) {
                delayView.setImageResource(com.filter.bpmg.R.drawable.btn_delay3_white);
            } else {
                delayView.setImageResource(com.filter.bpmg.R.drawable.btn_delay3);
            }
        }
    }

    /**
     * With no delay the photo is taken at once. With a delay the first press creates and starts a
     * countdown, and later presses stop a counting one or resume a stopped one. The handler sets
     * countdownTimer back to null on messages 0 and 2, so the next press then starts a fresh
     * countdown.
     */
    private void onCaptureClick() {
        Log.i(tag, "onCaptureClick: ");
        showRecordProgress(true);

        if (timerState == EnumState.TimeState.TIME_NONE) {
            takePhoto();
        } else {
            if (countdownTimer == null) {
                startCountdown();
            } else {
                if (countdownTimer.isCounting()) {
                    countdownTimer.stopCounting();
                } else {
                    countdownTimer.resumeCounting();
                }
            }
        }
    }


    /**
     * Shows the current delay as a digit and passes the state to a running countdown, so changing
     * the delay during a count affects it; startCountdown also calls this on every countdown step.
     */
    private void applyTimerSetting() {
        updateTimerLabel();

        if (countdownTimer != null) {
            countdownTimer.setTimeState(timerState);
        }
    }

    /**
     * Maps each delay state to its digit; TIME_NONE and any state without a case give an empty
     * label, and then nothing is shown.
     */
    private void updateTimerLabel() {
        String label = "";
        switch (timerState) {
            case TIME_NONE:
                label = "";
                break;
            case TIME_1:
                label = "1";
                break;
            case TIME_2:
                label = "2";
                break;
            case TIME_3:
                label = "3";
                break;
            case TIME_5:
                label = "5";
                break;
            default:
                break;
        }
        if (label != null && label.length() > 0) {
            showCountdownNumber(label);
        }
    }


    /**
     * Does nothing while getIsTakingPhoto reports a capture in progress, so repeated presses do
     * not stack captures. Otherwise it fades in the shutter tip, starts the blinking wait image
     * and calls takePhoto on u; a(byte[]) ends the wait animation when the bytes arrive.
     */
    public void takePhoto() {
        if (!u.getIsTakingPhoto()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateView(takePicTip, com.filter.bpmg.R.anim.fade_in, false);
                }
            });
            showWaitAnimation();
            u.takePhoto();
        }
    }

    /**
     * Receives the captured bytes. The wait animation and fill light are turned off on the main
     * thread, message 2 to the countdown handler drops any countdown without a restart, the touch
     * blocker goes up and the preview stops until the editor opens. Decoding and cropping run on
     * the executor.
     */
    @Override
    public void a(final byte[] jpegData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideWaitAnimation();
                fillLightView.setVisibility(View.INVISIBLE);
            }
        });
        // Counts frames waiting for the editor; openEditor resets it to 0.
        pendingPhotos++;

        handler.sendEmptyMessage(2);

        noTouchContainer.setVisibility(View.VISIBLE);
        u.stopPreview();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Decodes with sampling against maxSide on both sides; the exact limit comes from
                // ImageSizeHelper.
                int maxSide = ImageSizeHelper.getMaxImageSize(1);
                Bitmap realImage = BitmapDecoder.decodeSampled(jpegData, jpegData, maxSide, maxSide);
                Log.v(tag, "realImage:" + realImage.getWidth() + " ," + realImage.getHeight() + " maxSize:" + maxSide);
                // The rotation depends on which way the lens faces; a front-camera image is also
                // mirrored horizontally after rotating.
                Matrix matrix = new Matrix();
                matrix.postRotate(CameraRotationHelper.getRotation(u.isFrontFacing()));
                if (u.isFrontFacing()) {
                    matrix.postScale(-1, 1);
                }
                realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
                int destWidth = realImage.getWidth();
                int destHeight = realImage.getHeight();

                // Shrinks the longer side to maxSide and keeps the aspect ratio: with maxSide
                // 2048, a 4000x3000 image has ratio 1.333, so destWidth = 2048 and destHeight =
                // (int)(2048 / 1.333) = 1536.
                if (Math.max(realImage.getWidth(), realImage.getHeight()) > maxSide) {//resize
                    float ratio = (float) (realImage.getWidth()) / (float) (realImage.getHeight());
                    if (ratio > 1) {
                        destWidth = destWidth > maxSide ? maxSide : destWidth;
                        destHeight = (int) (destWidth / ratio);
                    } else {
                        destHeight = destHeight > maxSide ? maxSide : destHeight;
                        destWidth = (int) (destHeight * ratio);
                    }
                }

                // An odd side loses one pixel so both sides are even, for example 1537x2049
                // becomes 1536x2048.
                if (destWidth % 2 != 0 || destHeight % 2 != 0) {
                    if (destWidth % 2 != 0) {
                        destWidth = destWidth - 1;
                    }
                    if (destHeight % 2 != 0) {
                        destHeight = destHeight - 1;
                    }
                }
                Bitmap destBitmap = Bitmap.createScaledBitmap(realImage, destWidth, destHeight, true);


                // Square ratio: crop the centre to the shorter side, so 2048x1536 gives size 1536
                // and left = (2048 - 1536) / 2 = 256. The 4:3 ratio and any ratio without a branch
                // keep the whole frame.
                if (u.getPreviewRatio() == CameraGLSurfaceView.EnumPreviewRatio.Ratio_one2one) {
                    int left = 0;
                    int top = 0;
                    int size;
                    if (destWidth > destHeight) {
                        size = destHeight;
                        left = (destWidth - size) / 2;
                    } else {
                        size = destWidth;
                        top = (destHeight - size) / 2;
                    }
                    destBitmap = Bitmap.createBitmap(destBitmap, left, top, size, size);
                } else if (u.getPreviewRatio() == CameraGLSurfaceView.EnumPreviewRatio.Ratio_fullscreen) {
                    float rate = 1f * screenWidth / screenHeight;
                    if (1f * destWidth / destHeight >= rate) {
                        int left = (int) ((destWidth - destHeight * rate) / 2);
                        destBitmap = Bitmap.createBitmap(destBitmap, left, 0, (int) (destHeight * rate), destHeight);
                    } else {
                        destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destWidth, (int) (destWidth / rate));
                    }
                }

                // Each capture is written to the same origin.jpg path and replaces the previous
                // one; the editor opens on the main thread after the save call returns.
                String file = FilePathProvider.getFilePath(InstaCameraApplication.appContext, "origin.jpg");

                ImageSaver.getInstance().saveBitmap(destBitmap, file, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logCameraEvent();
                        openEditor(false, null);
                    }
                });
            }
        });
    }

    private void logCameraEvent() {
        Analytics.logCapture("Camera");
    }

    /**
     * Deletes the files directly inside camera_photo_temp under the gallery root without entering
     * subfolders. A missing directory is skipped and any exception is only logged, so onResume
     * goes on.
     */
    private static void clearTempPhotos(Context context) {
        try {
            File fileDir = new File(GallerySaver.getRootDir() + "/camera_photo_temp");
            if (fileDir.exists() && fileDir.isDirectory()) {
                String[] list = fileDir.list();
                for (int i = 0; i < list.length; i++) {
                    new File(fileDir, list[i]).delete();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void setupPreviewLayout() {
        captureBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Returns early until a non-zero preview size is available; the listener stays
                // registered, so a later layout pass tries again.
                if (u.getPreviewHeight() == 0 || u.getPreviewWidth() == 0) {
                    return;
                }
                int specHeight = ActivityCameraNew.this.getResources().getDisplayMetrics().heightPixels;
                int specWidth = ActivityCameraNew.this.getResources().getDisplayMetrics().widthPixels;


                // The bottom bar's minimum height is 130 dp scaled by the screen width over 320
                // dp. At 3 px per dp on a 1080x1920 screen: 1080 / 960 * 390 = 438 px, which
                // leaves 1920 - 438 = 1482 px for the camera.
                int MIN_BOTTOM_BAR_HEIGHT = (int) ((specWidth / (float) DensityUtils.dpToPx(ActivityCameraNew.this, 320.0f)) * DensityUtils.dpToPx(ActivityCameraNew.this, 130.0f));

                int takingBarH = 0;

                int mCameraHeight = specHeight - MIN_BOTTOM_BAR_HEIGHT;
                // The preview's width and height are taken swapped, treating the preview as
                // portrait.
                int mCaptureHeight = u.getPreviewWidth();
                int mCaptureWidth = u.getPreviewHeight();
                float screenRatio = (float) specWidth / (float) mCameraHeight;
                float captureRatio = (float) mCaptureWidth / (float) mCaptureHeight;
                // When the camera area is narrower than the preview ratio, the bar takes what a
                // width-fitted preview leaves. A 1440x1080 preview gives captureRatio 1080/1440 =
                // 0.75 > 1080/1482 = 0.729, so the fitted preview is 1080 * 1440 / 1080 = 1440 px
                // tall and the bar 1920 - 1440 = 480 px; otherwise the minimum height is used.
                if (screenRatio < captureRatio) {
                    int restScreenWidth = (int) ((float) specWidth * mCaptureHeight / mCaptureWidth);
                    takingBarH = specHeight - restScreenWidth;
                } else {
                    takingBarH = MIN_BOTTOM_BAR_HEIGHT;
                }

                Log.v(tag, tag + " takingBarH:" + takingBarH + " MIN takingBarH:" + MIN_BOTTOM_BAR_HEIGHT);

                // The preview container always covers the whole screen and the bars lie on top of
                // it.
                FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                previewParams.leftMargin = 0;
                previewParams.height = specHeight;
                previewParams.width = specWidth;
                previewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                previewContainer.setLayoutParams(previewParams);

                // The size stored in s and t is passed to u here and again in j().
                t = specHeight;
                s = specWidth;
                u.setSurfaceContainerSize(s, t);
                Log.v("DEV----", "ScreenSize:" + specWidth + " ," + specHeight);


                // The capture bar is pinned to the bottom with the height computed above.
                FrameLayout.LayoutParams ctrParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ctrParams.leftMargin = 0;
                ctrParams.bottomMargin = 0;
                ctrParams.height = takingBarH;
                ctrParams.width = specWidth;
                ctrParams.gravity = Gravity.BOTTOM;
                captureBar.setLayoutParams(ctrParams);

                FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                ctrParams.bottomMargin = 0;
                ctrParams.height = takingBarH;
                ctrParams.width = specWidth;
                ctrParams.gravity = Gravity.BOTTOM;
                bottomBar.setLayoutParams(bottomParams);


                // Parks the filter panel above the top edge by its own height; toggleFilterPanel
                // slides it down from there.
                FrameLayout.LayoutParams filterContainerParams = (FrameLayout.LayoutParams) filterContainer.getLayoutParams();
                filterContainerParams.leftMargin = 0;
                filterContainerParams.topMargin = -filterContainerParams.height;
                filterContainerParams.width = specWidth;
                filterContainerParams.gravity = Gravity.TOP;
                filterContainer.setLayoutParams(filterContainerParams);


                // The seek bar and its number sit 10 dp and 45 dp above the capture bar.
                FrameLayout.LayoutParams seekBarParams = (FrameLayout.LayoutParams) filterSeekBar.getLayoutParams();
                seekBarParams.bottomMargin = DensityUtils.dpToPx(ActivityCameraNew.this, 10.0f) + takingBarH;
                seekBarParams.gravity = Gravity.BOTTOM;
                filterSeekBar.setLayoutParams(seekBarParams);

                FrameLayout.LayoutParams progressTextParams = (FrameLayout.LayoutParams) filterProgressText.getLayoutParams();
                progressTextParams.bottomMargin = DensityUtils.dpToPx(ActivityCameraNew.this, 45.0f) + takingBarH;
                progressTextParams.gravity = Gravity.BOTTOM;
                filterProgressText.setLayoutParams(progressTextParams);

                FrameLayout.LayoutParams recordTipParams = (FrameLayout.LayoutParams) recordTipLayout.getLayoutParams();
                // Places the tip just above the shutter: with a 480 px bar and a 240 px button it
                // sits 480 - (480 - 240) / 2 + 10 = 370 px from the bottom.
                recordTipParams.bottomMargin = takingBarH - (takingBarH - captureButton.getHeight()) / 2 + 10;
                recordTipParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                recordTipLayout.requestLayout();

                layoutTopButtons(specWidth);

                v.sendMessage(v.obtainMessage(2));

                takePicTip.bringToFront();

                // The listener removes itself after its first full run so the layout is computed
                // once; below Jelly Bean the older method name is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    captureBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    captureBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    /**
     * Spreads five slots as wide as the back button across the screen with four equal gaps. With a
     * 120 px back button on 1080 px, space = (1080 - 600) / 4 = 120, so the frame button sits 240
     * px from the left and the flash button 240 px from the right.
     */
    private void layoutTopButtons(int specWidth) {
        int buttonWidth = backButton.getWidth();
        int space = (specWidth - buttonWidth * 5) / 4;
        FrameLayout.LayoutParams frameButtonParams = (FrameLayout.LayoutParams) frameButton.getLayoutParams();
        frameButtonParams.leftMargin = buttonWidth + space;
        frameButtonParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        frameButton.requestLayout();

        FrameLayout.LayoutParams flashImageViewParams = (FrameLayout.LayoutParams) flashView.getLayoutParams();
        flashImageViewParams.rightMargin = buttonWidth + space;
        flashImageViewParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        flashView.requestLayout();
    }

    /**
     * Counts the recording timer's 100 ms ticks; cancelRecordTimers resets it to 0 and
     * RecordTickTask stops the recording after 600.
     */
    private int tickCount = 0;

    /**
     * Handles countdown messages 0 to 4 on the main thread. restartPending records that the last
     * countdown ended with message 0, so that message 3 starts another; message 2 clears it.
     */
    public class CountdownHandler extends Handler {

        public boolean restartPending = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 drops the finished countdown, marks a restart as pending, hides the
                // ring and shows the camera switch again.
                case 0: {
                    countdownTimer = null;
                    restartPending = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRecordProgress(false);
                            switchCameraView.setVisibility(View.VISIBLE);

                        }
                    });
                    break;
                }
                // Message 1 moves the ring on by one and wraps it back to 0 at the maximum; the
                // camera switch stays hidden while counting.
                case 1: {
                    int currentProgress = recordProgressBar.getProgress();
                    recordProgressBar.setProgress(++currentProgress);
                    if (currentProgress == recordProgressBar.getMaxProgress()) {
                        recordProgressBar.setProgress(0);
                    }
                    switchCameraView.setVisibility(View.INVISIBLE);
                    break;
                }
                // Message 2, which a(byte[]) also sends when a photo arrives, forgets the
                // countdown without scheduling a restart.
                case 2: {
                    countdownTimer = null;
                    restartPending = false;
                    switchCameraView.setVisibility(View.VISIBLE);
                    break;
                }
                // Message 3 starts a new countdown only if a restart is pending, then runs the
                // switch-button reset of message 4.
                case 3: {
                    if (restartPending) {
                        startCountdown();
                    }
                }
                // falls through
                case 4: {
                    switchCameraView.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each start logs a userActive event and opens an analytics session that onStop closes; a
     * return within 90 s continues the same session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setContinueSessionMillis(90 * 1000);
        FlurryAgent.logEvent("userActive");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Fades the seek bar over 300 ms, from 0 to 1 when showing (after making it visible) or from 1
     * to 0 when hiding, and sets it invisible only once the fade ends.
     */
    private void animateFilterSeekBar(final boolean show) {
        if (show) {
            filterSeekBar.setVisibility(View.VISIBLE);
        }
        ObjectAnimator filterSeekAnim = ObjectAnimator.ofFloat(filterSeekBar, "alpha", show ? 0 : 1, !show ? 0 : 1);
        filterSeekAnim.setDuration(300);
        filterSeekAnim.start();
        filterSeekAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    filterSeekBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Stops toggleFilterPanel from starting while a hide is still sliding; a show clears it at
     * once.
     */
    private boolean filterAnimating = false;

    /**
     * Animates one value from 0 to the panel height over 300 ms and drives three things from it:
     * the panel's top margin, the bottom bar height (shrinking by the same amount on show, growing
     * on hide) and the scale of the shutter and ring.
     */
    private void toggleFilterPanel(final boolean show) {
        if (filterAnimating) return;

        // The start values are read once, so each frame offsets from them rather than from a
        // layout that has already moved.
        final int top = filterContainer.getTop();
        final int bottomHeight = bottomBar.getHeight();

        final int filterHeight = filterContainer.getHeight();

        filterAnimating = true;
        ValueAnimator variableAnimator = ValueAnimator.ofInt(0, filterHeight);
        variableAnimator.setDuration(300);
        variableAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animValue = (Integer) animation.getAnimatedValue();
                if (show) {
                    ((FrameLayout.LayoutParams) filterContainer.getLayoutParams()).topMargin = top + animValue;
                    filterContainer.requestLayout();

                    FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                    bottomParams.height = bottomHeight - animValue;
                    bottomParams.gravity = Gravity.BOTTOM;
                    bottomBar.requestLayout();

                    // The scale goes from 1 to 0.8 while showing; halfway through a 300 px panel
                    // it is 1 - 150 * 0.2 / 300 = 0.9. The seek bar alpha follows the share of the
                    // panel shown.
                    float scale = 1 - animValue * 0.2f / filterHeight;
                    captureButton.setScaleX(scale);
                    captureButton.setScaleY(scale);
                    roundProgressBar.setScaleX(scale);
                    roundProgressBar.setScaleY(scale);

                    filterSeekBar.setAlpha(animValue / (float) filterHeight);
                } else {
                    ((FrameLayout.LayoutParams) filterContainer.getLayoutParams()).topMargin = top - animValue;
                    filterContainer.requestLayout();

                    FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                    bottomParams.height = bottomHeight + animValue;
                    bottomParams.gravity = Gravity.BOTTOM;
                    bottomBar.requestLayout();

                    // Reverse of the show path: the scale climbs from 0.8 back to 1 and the seek
                    // bar fades out.
                    float scale = 0.8f + animValue * 0.2f / filterHeight;
                    captureButton.setScaleX(scale);
                    captureButton.setScaleY(scale);
                    roundProgressBar.setScaleX(scale);
                    roundProgressBar.setScaleY(scale);

                    filterSeekBar.setAlpha(1 - animValue / (float) filterHeight);

                    Log.v("DEV", " ---- scale:" + scale);
                }
            }
        });
        // Only a hide waits for the end to make panel and seek bar invisible and release the
        // guard; a show makes the panel visible at once so the slide can be seen.
        if (!show) {
            variableAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    filterContainer.setVisibility(View.INVISIBLE);
                    filterSeekBar.setVisibility(View.INVISIBLE);
                    filterAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            filterAnimating = false;
            filterContainer.setVisibility(View.VISIBLE);
        }
        variableAnimator.start();
    }

    /**
     * Encoder-finished callback. It closes the saving dialog opened by stopRecording and, if the
     * state is still one of the two recording states, cancels the timers. Without an error the
     * clip is deleted and rescanned when it was too short, when captureMode is 0 or when the
     * activity is not resumed; otherwise it is played back.
     */
    @Override
    public void a(boolean error) {
        Log.v("DEV", "onEncodeFinished");
        x = true;
        dismissRecordingDialog();
        if (u != null) {
            CameraGLSurfaceView.EnumCameraCaptureState state = u.getCaptureState();
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD
                    || state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD) {
                cancelRecordTimers();

                if (!error) {
                    if (recordTooShort || captureMode == 0 || resumed == false) {
                        x = true;
                        deleteRecursively(new File(outputPath));
                        GallerySaver.scanFile(outputPath, this);
                    } else {
                        playVideo(outputPath);
                    }
                }

            }
        }
    }

    @Override
    public void i() {

    }

    /**
     * Deletes depth first, removing children before their directory, since a directory delete only
     * succeeds once it is empty; a path that does not exist is left alone.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {

            if (file.isFile()) {
                file.delete(); // If it's a file, delete it
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++)
                    deleteRecursively(files[i]);
            }
            file.delete(); // After we deleted all files, delete the directory

        }

    }

    /**
     * Recording-failure path: the timers are cancelled, a short toast is shown, and the partial
     * file is deleted and its path rescanned.
     */
    @Override
    protected void c() {
        cancelRecordTimers();
        Toast.makeText(getApplicationContext(), "record failed.", Toast.LENGTH_SHORT).show();
        deleteRecursively(new File(outputPath));
        GallerySaver.scanFile(outputPath, this);
        x = true;

    }

    /**
     * dismiss is true for a photo picked from the gallery and false for a fresh capture: only
     * captures log the filter selection, and fromCameraKey carries !dismiss. The editor also
     * receives the filter id, level and sensor orientation, and a URI only when one is given. An
     * exception is logged and leaves the touch blocker as it was.
     */
    private void openEditor(boolean dismiss, Uri editorOutputUri) {
        try {

            if (!dismiss) {
                logFilterSelection(false, currentFilterName);
            }

            Intent intent = new Intent(this, HKProEditAdjustActivity.class);


            intent.putExtra(HKProEditAdjustActivity.selectedFilterIdKey, selectedInfoId);
            intent.putExtra(HKProEditAdjustActivity.selectedFilterLevelKey, filterLevel);
            intent.putExtra("ori", orientation);
            if (editorOutputUri != null) {
                intent.putExtra(HKProEditAdjustActivity.selectedImageUriKey, editorOutputUri.toString());
            }

            intent.putExtra(HKProEditAdjustActivity.fromCameraKey, !dismiss);
            startActivity(intent);
            overridePendingTransition(com.filter.bpmg.R.anim.fade_in, 0);
            System.gc();
            pendingPhotos = 0;
            noTouchContainer.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The preview dimensions are passed swapped, so a 1440x1080 preview plays as 1080 wide and
     * 1440 high; captureMode goes back to photo afterwards.
     */
    public void playVideo(String pathName) {
        Intent intent = new Intent(this, ActivityMediaPlayerTest.class);
        Bundle bundle = new Bundle();
        bundle.putString("movie_name", pathName);
        bundle.putInt("video_width", u.getPreviewHeight());
        bundle.putInt("video_height", u.getPreviewWidth());
        intent.putExtras(bundle);
        startActivity(intent);
        captureMode = 0;
    }

    private CountdownTimer countdownTimer = null;

    private CountdownHandler handler = new CountdownHandler();

    /**
     * Does nothing until a camera object exists; otherwise it resumes, restarts the preview and
     * clears the taking-photo flag so takePhoto works again after a capture. Failures are only
     * logged.
     */
    private void resumeCameraPreview() {
        try {
            if (u.getCamera() != null) {
                u.resumeAll();
                u.getCamera().startPreview();
                u.setIsTakingPhoto(false);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    private FilterListView filterListView;

    /**
     * With click set, the callback only toggles the strength bar and never opens it for index 0.
     * Without it, the bar opens when the panel is open, the bar hidden and the index not 0, and
     * then the name, id and filter type follow the item with the current level applied again.
     */
    private FilterListView.OnFilterClickListener filterItemListener = new FilterListView.OnFilterClickListener() {
        @Override
        public void onFilterClicked(int index, FilterItem item, boolean click) {
            Log.v("DEV", " ---- FilterList onItemClicked:" + index);
            if (click) {
                if (filterSeekBar.getVisibility() == View.VISIBLE) {
                    animateFilterSeekBar(false);
                } else if (index != 0) {
                    animateFilterSeekBar(true);
                }
            } else {
                if (filterContainer.getVisibility() == View.VISIBLE && filterSeekBar.getVisibility() != View.VISIBLE
                        && index != 0) {
                    animateFilterSeekBar(true);
                }
                if (item != null) {
                    currentFilterName = item.name;
                    logFilterSelection(true, currentFilterName);
                    showFilterName(item.name);
                    selectedInfoId = item.id;
                    u.setFilterLevel(filterLevel);
                    u.setFilterType(FilterFactory.getFilterType(selectedInfoId));
                }
            }

        }
    };

    /**
     * Makes the name pop: over 300 ms it grows to 1.2 times its size while fading in, then fades
     * out over another 300 ms and becomes invisible; the scale starts again from 1 the next time.
     */
    private void showFilterName(String filterName) {
        filterNameText.clearAnimation();
        filterNameText.setText(filterName);
        final ObjectAnimator filterNameAnim = ObjectAnimator.ofFloat(filterNameText, "anim", 0.0f, 1.0f).setDuration(300L);
        filterNameAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                filterNameText.setScaleX(1 + 0.2f * value);
                filterNameText.setScaleY(1 + 0.2f * value);
                filterNameText.setAlpha(value);
            }
        });
        filterNameAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                final ObjectAnimator hideAnim = ObjectAnimator.ofFloat(filterNameText, "alpha", 1.0f, 0.0f).setDuration(300L);
                hideAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterNameText.setVisibility(View.INVISIBLE);
                    }
                });
                hideAnim.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                filterNameText.setVisibility(View.VISIBLE);
            }
        });
        filterNameAnim.start();
    }

    /**
     * Applies the strength while dragging, so progress 45 gives filterLevel 0.45; the number is
     * visible only while the bar is being touched.
     */
    private SeekBar.OnSeekBarChangeListener filterSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filterLevel = progress / 100.f;
            u.setFilterLevel(filterLevel);
            Log.d("DEV", "onProgressChanged:" + progress);
            updateFilterLabel(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            filterProgressText.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Cycles through the supported modes: with three modes, index 2 goes to 3 % 3 = 0. An empty
     * list changes nothing.
     */
    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (u.getFlashLightList().size() != 0) {
                flashIndex++;
                flashIndex = flashIndex % u.getFlashLightList().size();
                updateFlashButton(flashIndex);
                FlurryAgent.logEvent("ActivityCamera_BtnFlash");
            }
        }
    };

    /**
     * Shows a digit for about two seconds: a 1 s fade in, then a 1 s fade out, after which the
     * text hides and both alphas return to 1. The ring fades and hides only while progressVisible
     * is true; it is set just after the animator starts and cleared by showRecordProgress(true),
     * so a shutter press stops the ring from fading.
     */
    private void showCountdownNumber(final String text) {
        recordProgressText.clearAnimation();
        recordProgressBar.clearAnimation();
        recordProgressText.setText(text);
        ValueAnimator recordTextAlphaAnim = ValueAnimator.ofFloat(0, 1);

        recordTextAlphaAnim.setDuration(1000);
        recordTextAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressVisible) {
                    float value = (Float) animation.getAnimatedValue();
                    recordProgressBar.setAlpha(value);
                    recordProgressText.setAlpha(value);
                }
            }
        });
        recordTextAlphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                recordProgressText.setVisibility(View.VISIBLE);
                recordProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator ani = ValueAnimator.ofFloat(1, 0);
                ani.setDuration(1000);

                ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (progressVisible) {
                            float value = (Float) animation.getAnimatedValue();
                            recordProgressBar.setAlpha(value);
                            recordProgressText.setAlpha(value);
                        }
                    }
                });
                ani.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (progressVisible) {
                            recordProgressBar.setVisibility(View.INVISIBLE);
                        }
                        recordProgressText.setVisibility(View.INVISIBLE);
                        recordProgressBar.setAlpha(1);
                        recordProgressText.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (progressVisible) {
                            recordProgressBar.setVisibility(View.INVISIBLE);
                        }
                        recordProgressText.setVisibility(View.INVISIBLE);
                        recordProgressBar.setAlpha(1);
                        recordProgressText.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                ani.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                recordProgressText.setVisibility(View.INVISIBLE);
                recordProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        recordTextAlphaAnim.start();

        progressVisible = true;
    }

    /**
     * Cancels timer and task, sets the tick count back to 0 and redraws the ring from the elapsed
     * time.
     */
    private void cancelRecordTimers() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        tickCount = 0;
        updateRecordProgress();
    }

    /**
     * Taps are handled in onSingleTapConfirmed rather than onSingleTapUp, so the first tap of a
     * double tap does not close the panel.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handlePreviewTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only mostly horizontal swipes switch the filter.
            if (swipeEnabled && e1 != null && e2 != null) {
                // Horizontal travel must exceed vertical travel by more than 50 px; then at least
                // 50 px sideways picks the direction. A move of 200 px to the left with 60 px
                // vertical gives 140 > 50 and selects the next filter. Returning false leaves the
                // fling unconsumed.
                float e1x = e1.getX();
                float e1y = e1.getY();
                float e2x = e2.getX();
                float e2y = e2.getY();

                if (Math.abs(e2x - e1x) - Math.abs(e2y - e1y) > 50 && Math.abs(velocityX) > 0) {
                    if (e1x - e2x > 50) {
                        filterListView.nextOneSelected(true);
                        Log.v(tag, "ScreenSliderRight");
                    } else if (e2x - e1x > 50) {
                        filterListView.nextOneSelected(false);
                        Log.v(tag, "ScreenSliderLeft");
                    }
                }
            }
            return false;
        }
    };

    private TextView recordProgressText;
    private ImageView delayView;

    private Timer recordTimer;
    private RecordTimerHandler timerHandler;
    private RecordTickTask recordTimerTask;

    /**
     * Latest smoothed angles in whole degrees, read by computeOrientation.
     */
    private float averagePitch = 0;
    private float averageRoll = 0;
    /**
     * With a window of 1 the smoothing passes values straight through: each history holds only the
     * newest angle and the loop below does not run.
     */
    int averageWindowSize = 1;
    private float[] pitchHistory = new float[averageWindowSize];
    private float[] rollHistory = new float[averageWindowSize];
    float[] rotationMatrix = new float[9];
    float[] inclinationMatrix = new float[9];
    float[] geomagnetic = new float[3];
    float[] orientationAngles = new float[3];

    // Converts the angle to degrees and averages it over the last averageWindowSize readings.
    private float smoothAngle(float angle, float[] history) {
        float sum = 0;
        float smoothAngle;
        float oldAngle;
        angle = Math.round(Math.toDegrees(angle));

        // Shifts the history left by one while summing the kept entries: with a window of 3
        // holding 10, 20, 30 and a new 40, the history becomes 20, 30, 40 and the result is 30.
        for (int c = 1; c < averageWindowSize; c++) {
            oldAngle = history[c];
            history[c - 1] = oldAngle;
            sum += oldAngle;
        }

        history[averageWindowSize - 1] = angle;
        sum += angle;

        smoothAngle = sum / averageWindowSize;
        return smoothAngle;
    }

    /**
     * Uses hysteresis. While the last result was reverse-portrait or landscape-left and roll stays
     * within ±30°, only the pitch sign chooses between those two. Otherwise a pitch of 30° or more
     * either way decides by its sign, and a flatter pitch lets the roll sign choose
     * landscape-right or portrait. Example: from portrait, pitch 10 and roll 45 give
     * landscape-right.
     */
    private int computeOrientation() {
        int result = landscapeLeftOrientation;

        if ((orientation == reversePortraitOrientation || orientation == landscapeLeftOrientation)
                && (averageRoll > -30.0f) && (averageRoll < 30.0f)) {
            if (averagePitch > 0.0f)
                result = landscapeLeftOrientation;
            else
                result = reversePortraitOrientation;
        } else {
            if (Math.abs(averagePitch) >= 30.0f) {
                if (averagePitch > 0.0f)
                    result = landscapeLeftOrientation;
                else
                    result = reversePortraitOrientation;
            } else {
                if (averageRoll > 0.0f)
                    result = landscapeRightOrientation;
                else
                    result = portraitOrientation;
            }
        }
        return result;
    }

    /**
     * Each unregister call is guarded, so a sensor the device lacks or a listener that was never
     * created is skipped.
     */
    private void unregisterSensors() {

        if ((null != auxSensorListener) && (null != orientationSensor))
            sensorManager.unregisterListener(auxSensorListener, orientationSensor);

        if ((null != sensorListener) && (null != accelSensor))
            sensorManager.unregisterListener(sensorListener, accelSensor);

        if ((null != sensorListener) && (null != magneticSensor))
            sensorManager.unregisterListener(sensorListener, magneticSensor);
    }

    /**
     * Called on every resume and creates a fresh listener; unregisterSensors in onPause removes it
     * from both sensors.
     */
    private void registerSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (sensorManager != null) {

            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {


                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // The event arrays are kept by reference. A rotation matrix is attempted
                        // only once gravity and geomagnetic are both set, and when it cannot be
                        // built the last orientation stays.
                        gravity = event.values;
                    }
                    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        geomagnetic = event.values;
                    }

                    if (gravity != null && geomagnetic != null) {
                        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {

                            SensorManager.getOrientation(rotationMatrix, orientationAngles);
                            averagePitch = smoothAngle(orientationAngles[1], pitchHistory);
                            averageRoll = smoothAngle(orientationAngles[2], rollHistory);

                            // This value goes to the editor under "ori" in openEditor.
                            orientation = computeOrientation();

                            Log.e(tag, "averagePitch=" + averagePitch + ", averageRoll" + averageRoll + ", orientation = " + orientation);
                        }
                    }

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.e(tag, "accuracy = " + accuracy);
                }
            };

            if (accelSensor != null) {

                sensorManager.registerListener(sensorListener,
                        accelSensor,
                        SensorManager.SENSOR_DELAY_UI);

            }
            if (magneticSensor != null) {

                sensorManager.registerListener(sensorListener,
                        magneticSensor,
                        SensorManager.SENSOR_DELAY_UI);

            }
        }

    }

    /**
     * Resets shutter and ring to idle first, so any state other than the two recording states ends
     * up idle with the other buttons untouched. Recording hides every control except the shutter
     * and ring, and the prepare state brings them all back.
     */
    private void updateCaptureStateUi(CameraGLSurfaceView.EnumCameraCaptureState state) {
        captureButton.setBackgroundResource(com.filter.bpmg.R.drawable.btn_cam);
        roundProgressBar.setVisibility(View.INVISIBLE);
        switch (state) {
            case STATE_PREPARE_CONTINOUS_RECORD:
                captureButton.setBackgroundResource(com.filter.bpmg.R.drawable.btn_cam);
                roundProgressBar.setVisibility(View.INVISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                galleryButton.setVisibility(View.VISIBLE);
                frameButton.setVisibility(View.VISIBLE);
                delayView.setVisibility(View.VISIBLE);
                flashView.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);


                break;
            case STATE_CONTINOUS_RECORD:

                roundProgressBar.setVisibility(View.VISIBLE);
                captureButton.setBackgroundResource(com.filter.bpmg.R.drawable.bg_recording_btn);
                filterButton.setVisibility(View.INVISIBLE);
                galleryButton.setVisibility(View.INVISIBLE);
                frameButton.setVisibility(View.INVISIBLE);
                delayView.setVisibility(View.INVISIBLE);
                flashView.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A long press stops a running recording. From the photo or prepare state it starts one if
     * camera, microphone and storage permissions are all held, closes the filter panel and sets
     * captureMode to 1; otherwise it requests them under code 245. Returning true keeps the click
     * listener from also firing.
     */
    private View.OnLongClickListener shutterLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            if (recordTipLayout != null) {
                recordTipLayout.setVisibility(View.GONE);
            }
            if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                stopRecording();
            } else if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD
                    || u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {
                if (PermissionUtils.hasPermissions(ActivityCameraNew.this,
                        new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                                "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                    startRecording();
                    AnalyticsLogger.logEvent("ActivityCamera_Video_Record_Clicked");

                    // hide FilterContainer
                    if (filterContainer.getVisibility() == View.VISIBLE) {
                        toggleFilterPanel(false);
                    }

                    // 1: recording a video
                    captureMode = 1;
                } else {
                    requestCameraPermissions();
                }

            }
            return true;
        }
    };

    /**
     * Requests the three recording permissions; the result comes back in
     * onRequestPermissionsResult under code 245, which only restarts the preview.
     */
    public void requestCameraPermissions() {
        PermissionUtils.requestPermissions(ActivityCameraNew.this, 245,
                new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                        "android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    /**
     * toolbarClickListener ignores every click while this is true.
     */
    private boolean clickLocked = false;

    /**
     * checkMicrophoneAsync tries these sources in this order and keeps the first that initializes.
     */
    private static final int[] audioSources = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Starts the probe one second after onCreate; the Handler is built on the main thread, so the
     * thread is launched from there.
     */
    private void checkAudioAvailability() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMicrophoneAsync(audioCheckHandler);
            }
        }, 1000);
    }

    /**
     * Probes the microphone on a new thread at 44.1 kHz, mono, 16-bit, with a 25600-byte buffer,
     * trying each source in turn. If no source initializes, or startRecording throws, it reports
     * false; otherwise a 1024-byte read counts as success when it returns zero or more bytes. The
     * result reaches recordAllowed through the handler, and the method itself always returns true.
     */
    private boolean checkMicrophoneAsync(final AudioCheckHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecord testRecord = null;
                boolean checkSucc = false;
                final int sample = 44100;

                // try the audio sources in turn until one initializes
                for (int source : audioSources) {
                    try {
                        testRecord = new AudioRecord(source, sample, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 25600);
                        if (testRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            testRecord = null;
                        }
                    } catch (Exception e) {
                        testRecord = null;
                    }
                    if (null != testRecord) {
                        break;
                    }
                }
                if (null == testRecord && handler != null) {
                    handler.sendMessage(handler.obtainMessage(handler.MSG_AUDIO_AVAILABILITY_CHECKED, false));
                } else {
                    ByteBuffer buffer;
                    try {
                        buffer = ByteBuffer.allocateDirect(1024);
                        testRecord.startRecording();
                    } catch (Exception e) {
                        testRecord.release();
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(handler.MSG_AUDIO_AVAILABILITY_CHECKED, false));
                        }
                        return;
                    }
                    try {
                        try {
                            buffer.clear();
                            // a brief read shows whether the microphone really delivers data
                            int bytesRead = testRecord.read(buffer, 1024);
                            checkSucc = bytesRead >= 0;
                        } finally {
                            buffer.clear();
                            testRecord.stop();
                        }
                    } catch (Exception e) {
                        checkSucc = false;
                    }
                    testRecord.release();
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(handler.MSG_AUDIO_AVAILABILITY_CHECKED, checkSucc));
                    }
                }
            }
        }).start();
        return true;
    }

    /**
     * Code 245 restarts the preview when the camera entry was granted. Code 246 calls
     * startRecording whatever was granted, leaving the outcome to its own checks and result
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 245:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equalsIgnoreCase("android.permission.CAMERA") && grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        resumeCameraPreview();
                    }
                }
                break;
            case 246:
                startRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Built with the activity on the main thread, so the probe thread's result arrives there and
     * is stored in recordAllowed for startRecording.
     */
    public class AudioCheckHandler extends Handler {

        public final int MSG_AUDIO_AVAILABILITY_CHECKED = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_AVAILABILITY_CHECKED:
                    recordAllowed = (Boolean) msg.obj;
                    break;
                default:
                    break;
            }
        }
    }

    private AudioCheckHandler audioCheckHandler = new AudioCheckHandler();
    /**
     * Starts true, so recording is allowed before the probe reports; a false result makes
     * startRecording show the permission dialog instead.
     */
    private boolean recordAllowed = true;

    /**
     * One listener for all toolbar buttons, chosen by view id; every handled click also hides the
     * recording tip. The shutter stops a running recording or else shoots with captureMode 0, and
     * the gallery pick comes back in onActivityResult.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickLocked) {

                switch (v.getId()) {
                    case com.filter.bpmg.R.id.btn_back:
                        finish();
                        FlurryAgent.logEvent("ActivityCamera_Back");
                        break;
                    case com.filter.bpmg.R.id.btn_capture:
                        if (u.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD) {
                            stopRecording();
                        } else {
                            captureMode = 0;
                            onCaptureClick();
                            AnalyticsLogger.logEvent("ActivityCamera_BtnShotClicked");
                        }
                        break;
                    case com.filter.bpmg.R.id.btn_gallery:
                        FlurryAgent.logEvent("ActivityCamera_PhotoSelectorClicked");

                        Intent intent = new Intent(ActivityCameraNew.this, SinglePhotoSelectorActivity.class);
                        startActivityForResult(intent, photoPickerRequestCode);
                        break;
                    case com.filter.bpmg.R.id.btn_frame:
                        togglePreviewRatio();
                        break;
                    case com.filter.bpmg.R.id.btn_filter:
                        toggleFilterPanel(filterContainer.getVisibility() != View.VISIBLE);
                        break;
                    case com.filter.bpmg.R.id.btn_delay:
                        toggleDelayTimer();
                        break;
                    default:
                        break;
                }
                if (recordTipLayout != null) {
                    recordTipLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Incremented for each captured frame in a(byte[]) and reset when the editor opens.
     */
    private int pendingPhotos = 0;


    private SeekBar filterSeekBar;

    /**
     * Gates the countdown fades in showCountdownNumber; set when a digit starts and cleared by
     * showRecordProgress(true).
     */
    private boolean progressVisible = false;

    private String fileNameSwitch = "";


    private TextView filterProgressText;

    /**
     * Handles only an OK result from the picker request: a missing intent shows a not-found toast,
     * a URI opens the editor in gallery mode and a null URI is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == Activity.RESULT_OK && requestCode == photoPickerRequestCode) {
            if (imageReturnedIntent == null) {
                ToastHelper.show(this, getResources().getString(com.filter.bpmg.R.string.photoPickerNotFoundText1));
            } else {
                Uri result = imageReturnedIntent.getData();
                if (result != null) {
                    AnalyticsLogger.logEvent("PickPhoto");
                    openEditor(true, result);
                }
            }
        }
    }

    /**
     * clicked chooses the event name: Filter_Cam_Click when a filter is chosen in the list,
     * Filter_Cam_Selected when a capture goes to the editor. Logging errors are printed and
     * swallowed so they cannot interrupt the camera.
     */
    private void logFilterSelection(boolean clicked, String filterName) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("Filter", filterName);
            FlurryAgent.logEvent(clicked ? "Filter_Cam_Click" : "Filter_Cam_Selected", params);
            Log.v(tag, (clicked ? "Filter_Cam_Click" : "Filter_Cam_Selected") + filterName);
            Answers.getInstance()
                    .logCustom(new CustomEvent(clicked ? "Filter_Cam_Click" : "Filter_Cam_Selected")
                            .putCustomAttribute("Filter", filterName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Main-thread side of RecordTickTask: message 1 redraws the ring and message 2 stops the
     * recording once the time limit has passed.
     */
    public class RecordTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateRecordProgress();
                    break;
                case 2:
                    stopRecording();
                    break;
                default:
                    break;
            }
        }
    }

    private static final String currentTimestamp() {
        GregorianCalendar calendar = new GregorianCalendar();
        return timestampFormat.format(calendar.getTime());
    }

    /**
     * Names clips VideoClip-yyyyMMdd-HHmmss.mp4; two recordings started within the same second
     * would get the same name.
     */
    private static final String newVideoFileName() {
        return "VideoClip-" + currentTimestamp() + ".mp4";
    }


    /**
     * The display orientation is computed for the opposite lens before p() is called; the
     * taking-photo flag is then cleared and the flash button redrawn, since the flash mode list is
     * read again for the lens now in use.
     */
    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("ActivityCamera_BtnSwitch");
            u.setCamDisplayOrientation(CameraOrientationHelper.getDisplayOrientation(ActivityCameraNew.this, !u.isFrontFacing()));
            p();
            u.setIsTakingPhoto(false);
            updateFlashButton(flashIndex);
        }
    };


    private RoundProgressBar roundProgressBar;


    class RecordTickTask extends TimerTask {
        @Override
        public void run() {
            // ticks every 100 ms; after 600 ticks the recording is stopped
            tickCount++;
            timerHandler.sendEmptyMessage(1);
            // The check is strictly greater, so the stop message goes out on tick 601, about 60.1
            // s in; the counter returns to 0 so the message is not sent again on the next tick.
            if (tickCount > 60 * 10) {
                tickCount = 0;
                timerHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Progress is elapsed wall-clock time as a percentage of one minute: 30000 ms gives 50 and
     * 60000 ms gives 100. It measures from recordStartTime rather than counting ticks, so late
     * ticks do not slow the ring.
     */
    private void updateRecordProgress() {

        long currentTime = System.currentTimeMillis();
        int maxTime = 60 * 1000;
        long recordTime = currentTime - recordStartTime;
        float progress = (recordTime) * 100f / maxTime;
        Log.v("devfilterlog", "progress:" + progress + " recordtime:" + recordTime);
        roundProgressBar.setProgress(progress);
    }

    private FrameLayout captureBar;

    /**
     * 0 means photo and 1 means video; a(boolean) deletes a finished clip while it is 0.
     */
    public int captureMode = 0;
    /**
     * Consumes every touch on the views it is attached to and passes only those on the preview
     * surface to the gesture detector.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == com.filter.bpmg.R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }

    };

    /**
     * Shows a permission dialog instead when the microphone probe failed. Otherwise the ring
     * appears, a timestamped path in the video directory becomes outputPath, and recordStartTime
     * is taken before b(outputPath), so the too-short check and the ring both measure from here.
     */
    public void startRecording() {
        if (!recordAllowed) {
            PermissionDialogHelper.show(this, null);

        } else {

            captureButton.setBackgroundResource(com.filter.bpmg.R.drawable.bg_recording_btn);
            roundProgressBar.setVisibility(View.VISIBLE);
            File f = new File(VideoDirectoryProvider.getVideoDirectory(InstaCameraApplication.appContext).toString(), newVideoFileName());
            outputPath = f.toString();
            recordStartTime = System.currentTimeMillis();
            recordTooShort = false;
            CameraCaptureActivity.EnumRecordResult recordResult = b(outputPath);
            switch (recordResult) {
                // On success the camera switch is hidden, swipes are disabled, the state becomes
                // recording and the 100 ms timer starts at once. A not-prepared result only moves
                // to the prepare state, and a permission denial shows a toast.
                case RESULT_SUCCESS:
                    if (switchCameraView != null && switchCameraView.getVisibility() == View.VISIBLE) {
                        switchCameraView.setVisibility(View.GONE);
                    }

                    swipeEnabled = false;
                    u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD);
                    updateCaptureStateUi(CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD);
                    recordTimer = new Timer();
                    recordTimerTask = new RecordTickTask();
                    recordTimer.schedule(recordTimerTask, 0, 100);
                    break;
                case RESULT_FAIL_NOT_PREPARE:
                    u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
                    break;
                case RESULT_FAIL_PERMISSION_DENY:
                    Toast.makeText(InstaCameraApplication.appContext, com.filter.bpmg.R.string.record_fail_toast, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean recordTooShort = false;

    private long recordStartTime = 0L;

    /**
     * A clip under 500 ms, for example a 300 ms press, is flagged too short so that a(boolean)
     * deletes it, and a toast explains why; the capture state is not changed in that branch.
     * Longer clips move to the prepare state, show the saving dialog that a(boolean) removes, and
     * are rescanned into the gallery.
     */
    private void stopRecording() {
        swipeEnabled = true;
        if (switchCameraView != null) {
            switchCameraView.setVisibility(View.VISIBLE);
        }
        long recordDuration = System.currentTimeMillis() - recordStartTime;
        if (recordDuration < 500) {
            recordTooShort = true;
            q();
            updateCaptureStateUi(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            Toast.makeText(InstaCameraApplication.appContext, com.filter.bpmg.R.string.video_too_short, Toast.LENGTH_SHORT).show();
        } else {
            q();
            u.setCaptureState(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            updateCaptureStateUi(CameraGLSurfaceView.EnumCameraCaptureState.STATE_PREPARE_CONTINOUS_RECORD);
            showRecordingDialog();
            GallerySaver.scanFile(outputPath, InstaCameraApplication.appContext);
        }

    }


    /**
     * Path of the current clip, set by startRecording and used for deletion, rescans and playback.
     */
    private String outputPath;

    /**
     * Hidden in onCreate; a(byte[]) shows it while a photo is processed and openEditor hides it
     * again, so it sits over the controls in between.
     */
    private FrameLayout noTouchContainer;

    private ImageView takePicTip;

    /**
     * Uses the Activity managed-dialog API with id 1; dismissRecordingDialog removes the same id.
     */
    private void showRecordingDialog() {
        showDialog(1);
    }

    private void dismissRecordingDialog() {
        removeDialog(1);
    }

    private SAutoBgFrameLayout captureButton, filterButton, galleryButton;
    /**
     * Cached pool used by a(byte[]) for decoding and saving, so each capture can get its own
     * worker thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();


    private FrameLayout recordTipLayout;

    /**
     * Blinks the wait image between full and 30% alpha every 100 ms until hideWaitAnimation clears
     * the animation.
     */
    private void showWaitAnimation() {
        waitView.setVisibility(View.VISIBLE);
        Animation alphaAnimation = new AlphaAnimation(1, 0.3f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        waitView.startAnimation(alphaAnimation);
    }

    private void hideWaitAnimation() {
        waitView.setVisibility(View.INVISIBLE);
        waitView.clearAnimation();
    }

    /**
     * The error is logged to analytics and the crash log, and the dialog is shown through
     * runOnUiThread; a failure to show it is logged as well.
     */
    @Override
    public void onCameraError(String message, Exception e) {
        Analytics.logError(message);
        Crashlytics.logException(e);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ErrorDialogHelper.show(ActivityCameraNew.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    @Override
    public void g() {
        u.setIsSwitchCamera(false);
    }

    @Override
    public void onCameraOpened(int cameraId) {

    }


    /**
     * Latest accelerometer values; null until the first reading, and until then the
     * rotation-matrix step does not run.
     */
    float[] gravity;


    /**
     * Applies again the container size that setupPreviewLayout stored in s and t.
     */
    @Override
    public void j() {
        u.setSurfaceContainerSize(s, t);
        Log.v("DEV----", "surface containerSize:" + s + " , " + t);
    }

    @Override
    public void b(boolean b) {

    }

    /**
     * Cleared in onPause and set in onResume; a(boolean) discards clips that finish while it is
     * false.
     */
    boolean resumed = true;

    /**
     * Builds a countdown for the current delay that reports to handler; each step shows the digit
     * again through applyTimerSetting.
     */
    private void startCountdown() {
        countdownTimer = new CountdownTimer(this, timerState, handler, new CountdownTimer.Callback() {

            @Override
            public void onCountdownStep() {
                applyTimerSetting();
            }
        });
        countdownTimer.start();
    }

    /**
     * Delay before a photo; TIME_NONE shoots at once. Only toggleDelayTimer changes it.
     */
    private EnumState.TimeState timerState = EnumState.TimeState.TIME_NONE;
    /**
     * Ring used by the photo countdown; the recording ring is roundProgressBar.
     */
    private CircleProgressBar recordProgressBar;

    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE beautyFilterType = null;

}
