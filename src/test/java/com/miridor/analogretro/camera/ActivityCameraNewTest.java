/*
 * Drives ActivityCameraNew under Robolectric with native graphics. Each test starts the screen
 * with the camera, microphone and storage permissions granted, then works its buttons, keys and
 * touches. It checks the camera's preview state, the extras of the activity the screen starts, and
 * the JPEG written as origin.jpg in the files dir. Saved photos are sampled at fractions of their
 * size against SUN and SKY, so a turned or mirrored photo shows up as swapped quarters. Looper
 * time moves through idle, in 10 ms slices. awaitStarted also sleeps in real time, so capture and
 * recording threads can post back.
 */
package com.miridor.analogretro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.filter.bpmg.AppTestBase;
import com.filter.bpmg.R;
import com.miridor.analogretro.main.photoselector.SinglePhotoSelectorActivity;
import com.sytetix.beautyui.gpuimage.sample.activity.ActivityMediaPlayerTest;
import com.sytetix.fotoproedit.activity.HKProEditAdjustActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.camera.export.CameraGLSurfaceView;
import unnamed.FilterFactory;
import unnamed.FilterItem;
import unnamed.VideoDirectoryProvider;

/** The camera screen's jobs, on the camera stand-in's own frame (sun at the top left). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCameraNewTest extends AppTestBase {

    /**
     * start grants this set, and the permission test denies the same set so the screen opens
     * without a camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Expected at (0.25, 0.25) of an upright back-camera photo; a mirrored front-camera photo has
     * it at (0.75, 0.25) instead.
     */
    private static final int SUN = Color.rgb(255, 235, 59);
    /**
     * Expected at (0.75, 0.25) upright, and swapped with SUN's place when the photo is mirrored.
     */
    private static final int SKY = Color.rgb(79, 195, 247);

    @Before
    public void usePlainFrame() {
        // Any frame named through this property, from the command line or an earlier test, is
        // dropped, because the colour checks below expect the default frame with its sun at the
        // top left.
        System.clearProperty(CameraGLSurfaceView.FRAME_PROPERTY);
    }

    @After
    public void forgetCameras() {
        // ShadowCamera's camera infos outlive a test; the upside-down sensor test adds one, and
        // without clearing it, later tests would open that 270° sensor.
        ShadowCamera.clearCameraInfo();
    }

    private static ActivityCameraNew start() {
        // Granted before setup, because setup runs create, start and resume at once, and the
        // preview only gets a camera when the permissions are already there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(ActivityCameraNew.class).setup().get();
    }

    private static CameraGLSurfaceView preview(Activity activity) {
        // getCamera on this view is null while the camera permission is missing, as the permission
        // test asserts.
        return activity.findViewById(R.id.cameraPreview_surfaceView);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once on the calling thread, without any touch events.
        activity.findViewById(id).performClick();
    }

    /** Time passes in 10 ms steps, so that handler chains run at their pace. */
    private static void idle(long ms) {
        // The duration is rounded up to whole slices: idle(25) runs slices at 0, 10 and 20, which
        // is 30 ms, and idle(0) does nothing.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * At most 1000 rounds of 10 ms looper time plus 10 ms real sleep, so the wait is about 10 s or
     * more of wall clock. getNextStartedActivity consumes the intent it returns, so each start can
     * be awaited only once.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle(10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing was started");
    }

    private static Bitmap savedPhoto(Activity activity) throws Exception {
        // Read only after awaitStarted has seen the editor start, by which point the tests expect
        // the photo to be complete.
        byte[] jpeg = Files.readAllBytes(new File(activity.getFilesDir(), "origin.jpg").toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void assertColor(int expected, Bitmap photo, float x, float y) {
        // x and y are fractions of the size: on a 480-wide photo, x = 0.25 samples column 120.
        int pixel = photo.getPixel((int) (x * photo.getWidth()), (int) (y * photo.getHeight()));
        // Manhattan distance over the three channels, with alpha ignored. A pixel rgb(250,230,60)
        // against SUN gives 5 + 5 + 1 = 11 and passes. The limit of 40 allows for JPEG rounding.
        int distance = Math.abs(Color.red(pixel) - Color.red(expected)) + Math.abs(Color.green(pixel)
                - Color.green(expected)) + Math.abs(Color.blue(pixel) - Color.blue(expected));
        assertTrue(Integer.toHexString(pixel) + " at " + x + "," + y, distance < 40);
    }

    private static ViewGroup strip(Activity activity) {
        // The list's only child holds the tiles, so child n is the tile for
        // FilterFactory.getFilterItems().get(n), as the name checks below rely on.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_list_view)).getChildAt(0);
    }

    @Test
    public void opensOnStripItemTwoWithThePreviewAndTheRecordTipOnlyOnce() {
        // The first start selects tile 2, shows its name, starts the preview and shows the record
        // tip.
        ActivityCameraNew first = start();
        assertTrue(strip(first).getChildAt(2).isSelected());
        assertEquals(FilterFactory.getFilterItems().get(2).name,
                ((TextView) first.findViewById(R.id.filterText)).getText().toString());
        assertTrue(shadowOf(preview(first).getCamera()).isPreviewing());
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_tip_record).getVisibility());

        // Started again in the same test, with whatever the first start stored still present, the
        // screen keeps the record tip hidden.
        ActivityCameraNew second = Robolectric.buildActivity(ActivityCameraNew.class).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.layout_tip_record).getVisibility());
    }

    @Test
    public void shutterSavesTheUprightPhotoAndOpensTheEditor() throws Exception {
        ActivityCameraNew activity = start();
        // With the defaults untouched, the shutter hands the editor filter 2 at level 0.7 and
        // marks the photo as coming from the camera.
        click(activity, R.id.btn_capture);
        Intent editor = awaitStarted(activity);

        assertEquals(HKProEditAdjustActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(FilterFactory.getFilterItems().get(2).id,
                editor.getIntExtra(HKProEditAdjustActivity.selectedFilterIdKey, -1));
        assertEquals(0.7f, editor.getFloatExtra(HKProEditAdjustActivity.selectedFilterLevelKey, 0), 0.001f);
        assertEquals(6, editor.getIntExtra("ori", -1));
        assertTrue(editor.getBooleanExtra(HKProEditAdjustActivity.fromCameraKey, false));
        Bitmap photo = savedPhoto(activity);
        // width × 4 == height × 3 means a 3:4 portrait photo, for example 480 × 4 = 640 × 3 =
        // 1920. The sun staying in the top-left quarter shows it is upright.
        assertEquals(photo.getWidth() * 4, photo.getHeight() * 3);
        assertColor(SUN, photo, 0.25f, 0.25f);
        assertColor(SKY, photo, 0.75f, 0.25f);
    }

    @Test
    public void delayCountsThreeSecondsAndAPressPausesOrResumes() throws Exception {
        ActivityCameraNew activity = start();
        // Else the countdown's animations move the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        // The delay button arms a 3 s countdown, which the next shutter press starts. Pausing at
        // 1000 ms leaves 2000 ms. After resuming, no photo is taken at 1900 ms, and one is taken
        // by 2100 ms. The 5000 ms between proves the pause holds.
        click(activity, R.id.btn_delay);
        click(activity, R.id.btn_capture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleProgressBar).getVisibility());
        idle(1000);
        click(activity, R.id.btn_capture);
        idle(5000);
        assertFalse(preview(activity).getIsTakingPhoto());
        click(activity, R.id.btn_capture);
        idle(1900);
        assertFalse(preview(activity).getIsTakingPhoto());
        idle(200);
        assertTrue(preview(activity).getIsTakingPhoto());
        assertEquals(HKProEditAdjustActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void longPressRecordsAClipThatPlaysOrIsDroppedWhenTooShort() throws Exception {
        ActivityCameraNew activity = start();
        View shutter = activity.findViewById(R.id.btn_capture);
        // A long press starts continuous recording and hides the gallery button until the clip is
        // finished or dropped.
        shutter.performLongClick();
        assertEquals(CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINOUS_RECORD, preview(activity).getCaptureState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_gallery).getVisibility());
        // Wall-clock wait: the second recording below is stopped at once and rejected as too
        // short, so this one is held longer before the click ends it.
        Thread.sleep(700);
        shutter.performClick();
        // A dialog covers the time the clip takes to finish, and it is gone once the player
        // starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Intent player = awaitStarted(activity);
        assertEquals(ActivityMediaPlayerTest.class.getName(), player.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File clip = new File(player.getStringExtra("movie_name"));
        try (FileInputStream in = new FileInputStream(clip)) {
            // The clip's first two bytes, 0xFF 0xD8, are the ones that open a JPEG stream.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // Deleting this clip first means the video directory can only end up empty if the dropped
        // clip below is removed too.
        assertTrue(clip.delete());

        shutter.performLongClick();
        // Volume down stops the recording at once, which yields the too-short toast.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(activity.getString(R.string.video_too_short), ShadowToast.getTextOfLatestToast());
        File videos = VideoDirectoryProvider.getVideoDirectory(activity);
        // Removing the dropped clip runs off the UI thread, so this polls up to 500 rounds of
        // looper time plus sleep.
        for (int i = 0; i < 500 && videos.list().length > 0; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(0, videos.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_gallery).getVisibility());
    }

    @Test
    public void stripTapAndSwipePickTheFilterAndTheSliderItsStrength() throws Exception {
        ActivityCameraNew activity = start();
        List<FilterItem> items = FilterFactory.getFilterItems();
        // Tapping tile 3 selects its filter and shows its name.
        strip(activity).getChildAt(3).performClick();
        assertEquals(items.get(3).name, ((TextView) activity.findViewById(R.id.filterText)).getText().toString());

        View surface = preview(activity);
        long t = SystemClock.uptimeMillis();
        // A leftward drag across the preview, from x 250 through 150 to 50, steps to the next
        // filter, item 4.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
        assertTrue(strip(activity).getChildAt(4).isSelected());
        ((SeekBar) activity.findViewById(R.id.filter_seekbar)).setProgress(40);

        // The slider's 40 reaches the editor as level 0.4, so the level is progress / 100.
        click(activity, R.id.btn_capture);
        Intent editor = awaitStarted(activity);
        assertEquals(items.get(4).id, editor.getIntExtra(HKProEditAdjustActivity.selectedFilterIdKey, -1));
        assertEquals(0.4f, editor.getFloatExtra(HKProEditAdjustActivity.selectedFilterLevelKey, 0), 0.001f);
    }

    @Test
    public void ratioButtonSwitchesToASquarePhotoAndBack() throws Exception {
        ActivityCameraNew activity = start();
        // One press switches to a square photo. The second press returns the preview to the 4:3
        // ratio.
        click(activity, R.id.btn_frame);
        click(activity, R.id.btn_capture);
        awaitStarted(activity);
        Bitmap photo = savedPhoto(activity);
        assertEquals(photo.getWidth(), photo.getHeight());
        click(activity, R.id.btn_frame);
        assertEquals(CameraGLSurfaceView.EnumPreviewRatio.Ratio_four2three, preview(activity).getPreviewRatio());
    }

    @Test
    public void flashButtonCyclesTheCamerasModes() {
        ActivityCameraNew activity = start();
        Camera camera = preview(activity).getCamera();
        // Each press moves auto → on → off → auto, so three presses bring the camera back to where
        // it started.
        assertEquals("auto", camera.getParameters().getFlashMode());
        click(activity, R.id.img_flash_camera);
        assertEquals("on", camera.getParameters().getFlashMode());
        click(activity, R.id.img_flash_camera);
        assertEquals("off", camera.getParameters().getFlashMode());
        click(activity, R.id.img_flash_camera);
        assertEquals("auto", camera.getParameters().getFlashMode());
    }

    @Test
    public void switchedToTheFrontCameraTheVolumeKeyTakesAMirroredPhoto() throws Exception {
        ActivityCameraNew activity = start();
        // The front camera gets display orientation 90, and its photo is mirrored, so the sun
        // shows in the top-right quarter.
        click(activity, R.id.img_switch_camera);
        assertTrue(preview(activity).isFrontFacing());
        assertEquals(90, shadowOf(preview(activity).getCamera()).getDisplayOrientation());
        // Volume up takes a photo as the shutter does.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        awaitStarted(activity);
        Bitmap photo = savedPhoto(activity);
        assertColor(SUN, photo, 0.75f, 0.25f);
        assertColor(SKY, photo, 0.25f, 0.25f);
    }

    @Test
    public void galleryPickOpensTheEditorAndAnOkWithoutDataShowsAToast() {
        ActivityCameraNew activity = start();
        click(activity, R.id.btn_gallery);
        // The gallery button starts the photo selector for a result rather than the editor.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SinglePhotoSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The picked URI reaches the editor as a string. getBooleanExtra defaults to true here, so
        // the next assertion passes only if fromCameraKey is present and false.
        assertEquals(photo.toString(), editor.getStringExtra(HKProEditAdjustActivity.selectedImageUriKey));
        assertFalse(editor.getBooleanExtra(HKProEditAdjustActivity.fromCameraKey, true));

        // An OK result without data starts nothing and shows the photo-picker toast instead.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.photoPickerNotFoundText1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraPermissionThePreviewWaitsUntilItIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        ActivityCameraNew activity = Robolectric.buildActivity(ActivityCameraNew.class).setup().get();
        assertNull(preview(activity).getCamera());
        // The screen asks for the permissions itself, with request code 245, which the answer
        // below must reuse.
        assertEquals(245, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted in the app as well as in the result array, so any check of the permission the
        // screen makes also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(245, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(preview(activity).getCamera()).isPreviewing());
    }

    @Test
    public void backClosesTheFilterPanelThenTheScreen() {
        ActivityCameraNew activity = start();
        // The filter panel slides in and out, so 400 ms of looper time is given for each move.
        click(activity, R.id.btn_filter);
        idle(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_filter_container).getVisibility());
        // The first back only closes the open panel; the second finishes the screen.
        activity.onBackPressed();
        idle(400);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_filter_container).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // A sensor mounted upside down (270) still gives an upright preview and photo.
    @Test
    public void anUpsideDownBackSensorIsTurnedBack() throws Exception {
        // Camera id 0 is set up as a back sensor turned 270°; forgetCameras removes it after the
        // test.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ActivityCameraNew activity = start();
        // The preview is turned by the sensor's own 270°, and the photo still has its sun at the
        // top left.
        assertEquals(270, shadowOf(preview(activity).getCamera()).getDisplayOrientation());
        click(activity, R.id.btn_capture);
        awaitStarted(activity);
        assertColor(SUN, savedPhoto(activity), 0.25f, 0.25f);
    }
}
