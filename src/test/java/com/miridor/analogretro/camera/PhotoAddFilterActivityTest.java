/*
 * Drives PhotoAddFilterActivity under Robolectric with native graphics. It feeds the screen either
 * file URIs through the album extras or bitmaps held in ImageManager's list plus a TEMPLATE_ID.
 * Template choice, filter rendering, the sliders, holding, saving, tips and back are all checked
 * by drawing views into bitmaps and reading their pixels. Photos are filled with the single colour
 * PHOTO, so a changed centre pixel shows a filter at work. open waits for the progress dialog to
 * come and go. waitUntil then steps the main looper one task at a time while background threads
 * decode, filter and save. TemplateManager and TRoundImageViewLayout are also tested directly.
 */
package com.miridor.analogretro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.filter.bpmg.AppTestBase;
import com.filter.bpmg.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ImageLayoutInfo;
import unnamed.ImageManager;
import unnamed.GallerySaver;
import unnamed.PrefChecker;
import unnamed.TemplateManager;
import unnamed.TemplateRegion;
import wantu.sephiroth.android.library.imagezoom.TRoundImageViewLayout;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAddFilterActivityTest extends AppTestBase {

    /**
     * Compared per channel with a tolerance of 8, which leaves room for JPEG rounding.
     */
    private static final int PHOTO = 0xFF3070D0;
    /**
     * The colour a saved file must have 8 px in from its bottom-right corner.
     */
    private static final int WATERMARK = 0xFFE09A2A;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list belongs to a singleton, so photos an earlier test added would otherwise be laid
        // into this test's template.
        ImageManager.getInstance().getBitmaps().clear();
        // Committed off, so no test writes an image unless it turns auto-save on itself.
        setAutoSave(false);
    }

    @Test
    public void albumPhotoPicksTemplateByRatio_unreadableUriCloses() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 400×300 photo has ratio 4/3, so the 4:3 template is chosen. The container's width
            // / height must be within 0.02 of 1.333.
            photo(400, 300).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PhotoAddFilterActivity activity = open(albumIntent(file));
        View container = activity.findViewById(R.id.filterimagecontainer);
        assertEquals(4 / 3f, (float) container.getWidth() / container.getHeight(), 0.02f);
        assertColor(PHOTO, centre(container));

        PhotoAddFilterActivity bad = Robolectric.buildActivity(PhotoAddFilterActivity.class,
                albumIntent(new File(app.getCacheDir(), "missing.jpg"))).setup().get();
        // A missing file ends the screen with the crop-error toast instead of a template.
        waitUntil(bad::isFinishing);
        assertEquals(app.getString(R.string.error_crop_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldBitmapsFillTemplateById_autoSaved() throws Exception {
        View container = openHeld(4).findViewById(R.id.filterimagecontainer); // 16:9
        assertEquals(16 / 9f, (float) container.getWidth() / container.getHeight(), 0.02f);
        // Auto-save draws the image 1 s after onCreate: started again, now that the first start's
        // one-off costs are paid, the screen is laid out by then.
        ImageManager.getInstance().getBitmaps().clear();
        setAutoSave(true);
        container = openHeld(4).findViewById(R.id.filterimagecontainer);
        // The media scanner records each saved path, and that is how the test learns the file's
        // name.
        waitUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        Bitmap saved = decode(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The auto-saved image is 1.5 times the container's width: a 720 px container gives 1080
        // px.
        assertEquals(container.getWidth() * 3 / 2, saved.getWidth());
        assertColor(PHOTO, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Config(qualifiers = "zh-rCN")
    @Test
    public void filterRendersAndFadesInWithChineseName_swipeSteps() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        TRoundImageViewLayout compose = activity.findViewById(R.id.iv_compose);
        TextView name = activity.findViewById(R.id.tv_filtername);
        // The zh-rCN qualifier makes the filter names appear in Chinese; tile 1 and the next
        // filter are matched by those names.
        tile(activity, 1).performClick(); // Grey
        // The fade-in animation is set once the filtered image is ready, so the pixel is read only
        // after that.
        waitUntil(() -> compose.getAnimation() instanceof AlphaAnimation);
        int grey = centre(compose);
        // Red equal to blue within 2 means a grey pixel. The next line rules out PHOTO's own blue,
        // so an unfiltered photo fails.
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        assertFalse(Math.abs(Color.blue(grey) - Color.blue(PHOTO)) < 20);
        waitUntil(() -> "黑白".contentEquals(name.getText()));
        assertEquals(View.VISIBLE, name.getVisibility());

        // A leftward drag from x 250 to 50 steps to the next filter in the strip.
        swipe(activity.findViewById(R.id.view_touch), 250, 50); // to the left: next filter
        waitUntil(() -> "怀旧".contentEquals(name.getText()));

        // Two held photos in a template of two regions, side by side: both are filtered and shown.
        List<TemplateRegion> regions = TemplateManager.getInstance().getTemplateById(0).regions;
        // Template 0 belongs to the singleton, so its regions are changed in place and restored in
        // the finally block for later tests.
        TemplateRegion whole = regions.remove(0);
        // Corners as x,y pairs in fractions of the template: this one is the left half, from (0,0)
        // to (0.5,1). The next one is the right half.
        regions.add(new TemplateRegion(new float[]{0, 0, 0.5f, 0, 0.5f, 1, 0, 1}, new float[8]));
        regions.add(new TemplateRegion(new float[]{0.5f, 0, 1, 0, 1, 1, 0.5f, 1}, new float[8]));
        try {
            ImageManager.getInstance().getBitmaps().clear();
            // The list is emptied and one photo is added; openHeld adds a second, one for each
            // region.
            ImageManager.getInstance().getBitmaps().add(photo(300, 400));
            PhotoAddFilterActivity pair = openHeld(0);
            TRoundImageViewLayout both = pair.findViewById(R.id.iv_compose);
            tile(pair, 1).performClick();
            waitUntil(() -> both.getAnimation() instanceof AlphaAnimation);
            Bitmap shot = shot(both);
            // x at a quarter and three quarters of the width samples the middle of each half. Both
            // halves must match the single-photo grey.
            for (int x : new int[]{shot.getWidth() / 4, shot.getWidth() * 3 / 4}) {
                int pixel = shot.getPixel(x, shot.getHeight() / 2);
                assertEquals(Color.red(grey), Color.red(pixel), 2);
                assertEquals(Color.blue(grey), Color.blue(pixel), 2);
            }
        } finally {
            regions.clear();
            // Puts back the single whole region even if an assertion above failed.
            regions.add(whole);
        }
    }

    @Test
    public void effectBarSetsAlpha_softenBarStoresLevel() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        activity.findViewById(R.id.btn_filter).performClick();
        // The button opens the panel that holds both sliders; 400 ms lets it slide in.
        idle(400);
        View levelLayout = activity.findViewById(R.id.ly_soft_level);
        TextView tag = activity.findViewById(R.id.tv_soft_tag);
        TextView level = activity.findViewById(R.id.tv_soft_level);

        SeekBar effect = activity.findViewById(R.id.filter_seekbar);
        // The release is kept back so the level readout can be checked mid-drag, while it shows
        // the effect tag and "+ progress".
        MotionEvent up = drag(effect, 0.45f);
        assertEquals(View.VISIBLE, levelLayout.getVisibility());
        assertEquals(app.getString(R.string.effect), tag.getText().toString());
        assertEquals("+ " + effect.getProgress(), level.getText().toString());
        effect.dispatchTouchEvent(up);
        assertEquals(View.INVISIBLE, levelLayout.getVisibility());
        assertEquals(45, effect.getProgress(), 3);
        // The effect level is the alpha of both compose views: progress 45 gives 0.45.
        assertEquals(effect.getProgress() / 100f, activity.findViewById(R.id.iv_compose).getAlpha(), 1e-4f);
        assertEquals(effect.getProgress() / 100f, activity.findViewById(R.id.iv_fadecompose).getAlpha(), 1e-4f);

        SeekBar soften = activity.findViewById(R.id.sk_soften);
        up = drag(soften, 0.2f);
        assertEquals(app.getString(R.string.soft), tag.getText().toString());
        soften.dispatchTouchEvent(up);
        assertEquals(20, soften.getProgress(), 3);
        // The soften bar sets the activity's softLevel field to progress / 100, for example 20 →
        // 0.2.
        assertEquals(soften.getProgress() / 100f, (float) ReflectionHelpers.getField(activity, "softLevel"), 1e-4f);
    }

    @Test
    public void holdingShowsTheOriginal() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        applyGrey(activity);
        View container = activity.findViewById(R.id.filterimagecontainer);
        View touch = activity.findViewById(R.id.view_touch);
        long t = SystemClock.uptimeMillis();
        // While the finger is down, the container shows the unfiltered PHOTO. Lifting it brings
        // back the grey.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(200);
        assertColor(PHOTO, centre(container));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        int grey = centre(container);
        assertEquals(Color.red(grey), Color.blue(grey), 2);
    }

    @Test
    public void saveWritesWhatTheScreenShows_failureToasts() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        applyGrey(activity);
        View container = activity.findViewById(R.id.filterimagecontainer);
        int shown = centre(container);
        // The screen is drawn for the file on the UI thread, not while that thread changes it.
        boolean[] drawnElsewhere = new boolean[1];
        ((ViewGroup) container).addView(new View(app) {
            @Override
            public void draw(Canvas canvas) {
                drawnElsewhere[0] |= Looper.myLooper() != Looper.getMainLooper();
            }
        });
        activity.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertFalse(drawnElsewhere[0]);
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        Bitmap saved = decode(path);
        // Unlike auto-save, a manual save is the container's own width, and its centre matches
        // what the screen showed.
        assertEquals(container.getWidth(), saved.getWidth());
        assertColor(shown, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertColor(WATERMARK, saved.getPixel(saved.getWidth() - 8, saved.getHeight() - 8));

        // The photo folder can't be made: a plain file stands in its place.
        File root = new File(GallerySaver.getRootDir());
        // The saved file is removed first, because File.delete only removes an empty directory.
        new File(path).delete();
        assertTrue(root.delete() && root.createNewFile());
        // The first save's dialog must be gone before the second press.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.btn_save).performClick();
        waitUntil(() -> app.getString(R.string.photo_share_save_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backPopsAFragmentThenCloses() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        FragmentManager fm = activity.getSupportFragmentManager();
        // A back-stack entry with no view, so that back has something to pop.
        fm.beginTransaction().add(new Fragment(), "f").addToBackStack(null).commit();
        fm.executePendingTransactions();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The pop runs as a posted task, so the looper is stepped before the count is checked.
        idle(10);
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tipsShowAfterAFilterUntilDismissedOnce() throws Exception {
        PhotoAddFilterActivity activity = openHeld(1);
        View swipeTip = activity.findViewById(R.id.layout_tip_fliping);
        View randomTip = activity.findViewById(R.id.layout_tip_random);
        // Both tips stay hidden until a filter is first applied, and they show after it.
        assertEquals(View.INVISIBLE, swipeTip.getVisibility());
        applyGrey(activity);
        assertEquals(View.VISIBLE, swipeTip.getVisibility());
        assertEquals(View.VISIBLE, randomTip.getVisibility());

        // The random button dismisses both tips. Picking Sepia (tile 2) afterwards does not bring
        // them back.
        activity.findViewById(R.id.btn_random).performClick();
        assertEquals(View.INVISIBLE, swipeTip.getVisibility());
        assertEquals(View.INVISIBLE, randomTip.getVisibility());
        tile(activity, 2).performClick();
        TextView name = activity.findViewById(R.id.tv_filtername);
        waitUntil(() -> "Sepia".contentEquals(name.getText()));
        assertEquals(View.INVISIBLE, swipeTip.getVisibility());
        assertEquals(View.INVISIBLE, randomTip.getVisibility());
    }

    @Test
    public void templateByRatioIsTheNearest() {
        TemplateManager templates = TemplateManager.getInstance();
        // 0.7 lies 0.033 from 2/3 and 0.633 from 4/3. 1.2 lies 0.133 from 4/3. 3 lies beyond 16/9
        // (1.778), the widest ratio asserted.
        assertEquals(2 / 3f, templates.getTemplateByRatio(0.7f).ratio, 1e-4f);
        assertEquals(4 / 3f, templates.getTemplateByRatio(1.2f).ratio, 1e-4f);
        assertEquals(16 / 9f, templates.getTemplateByRatio(3f).ratio, 1e-4f);
    }

    @Test
    public void regionViewCentreCropsIntoThePolygonOnly_insetBySpacing() {
        Bitmap photo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(40, 0, 80, 40, blue);
        // A triangle: its 40x40 bounds take the middle 40x40 of the photo, half red, half blue.
        Bitmap out = draw(Arrays.asList(new Point(0, 0), new Point(40, 0), new Point(0, 40)),
                Collections.nCopies(3, new PointF()), photo, 0);
        // The triangle's bounds are 40×40, so the 80×40 photo is centre-cropped to x 20–60: red on
        // the left, blue on the right. (30,30) lies beyond the hypotenuse, since 30 + 30 > 40, and
        // (50,50) lies outside the bounds; both keep the green background.
        assertColor(Color.RED, out.getPixel(5, 5));
        assertColor(Color.BLUE, out.getPixel(30, 5));
        assertColor(Color.GREEN, out.getPixel(30, 30));
        assertColor(Color.GREEN, out.getPixel(50, 50));

        // A full 60×60 square whose corners are shifted inward by spacing 20. The checks put the
        // left edge between 8 and 12 px, and y 52 outside the region.
        out = draw(Arrays.asList(new Point(0, 0), new Point(60, 0), new Point(60, 60), new Point(0, 60)),
                Arrays.asList(new PointF(1, 1), new PointF(-1, 1), new PointF(-1, -1), new PointF(1, -1)), photo, 20);
        assertColor(Color.GREEN, out.getPixel(8, 30));
        assertColor(Color.RED, out.getPixel(12, 30));
        assertColor(Color.GREEN, out.getPixel(30, 52));
    }

    private Bitmap draw(List<Point> region, List<PointF> shifts, Bitmap photo, int spacing) {
        // Laid out at 60×60 before configByInfo, so the region's points are in this view's pixels.
        TRoundImageViewLayout view = new TRoundImageViewLayout(app, null);
        view.layout(0, 0, 60, 60);
        ImageLayoutInfo info = new ImageLayoutInfo(Collections.singletonList(region),
                Collections.singletonList(shifts), Collections.singletonList(photo), 0, false, true, 0);
        info.setSpacing(spacing);
        view.configByInfo(info);
        Bitmap out = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // Green marks every pixel the region leaves undrawn.
        out.eraseColor(Color.GREEN);
        view.draw(new Canvas(out));
        return out;
    }

    private void setAutoSave(boolean on) {
        // commit writes at once, so the value is in place when the activity reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefChecker.AUTO_SAVE_KEY, on).commit();
    }

    private static Bitmap photo(int w, int h) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One flat colour, so any sampled pixel is PHOTO unless a filter changed it.
        photo.eraseColor(PHOTO);
        return photo;
    }

    private Intent albumIntent(File file) {
        // The same extras an album caller sends: a flag plus a list of file URI strings, here with
        // one entry.
        return new Intent(app, PhotoAddFilterActivity.class).putExtra("PHOTO_FROM_ALBUM", true)
                .putStringArrayListExtra("URIS_FROM_ALBUM",
                        new ArrayList<>(Collections.singletonList(Uri.fromFile(file).toString())));
    }

    private PhotoAddFilterActivity openHeld(int templateId) throws Exception {
        // A 300×400 portrait photo is added to the held list; the template id alone picks the
        // layout.
        ImageManager.getInstance().getBitmaps().add(photo(300, 400));
        return open(new Intent(app, PhotoAddFilterActivity.class).putExtra("TEMPLATE_ID", templateId));
    }

    /** Started, laid out and done preparing its photo (the progress dialog has come and gone). */
    private PhotoAddFilterActivity open(Intent intent) throws Exception {
        PhotoAddFilterActivity activity = Robolectric.buildActivity(PhotoAddFilterActivity.class, intent)
                .setup().get();
        // Requires a dialog to have appeared and closed; a screen that never shows one fails here
        // after 10 s.
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && !dialog.isShowing();
        });
        return activity;
    }

    private void applyGrey(PhotoAddFilterActivity activity) throws Exception {
        tile(activity, 1).performClick();
        TextView name = activity.findViewById(R.id.tv_filtername);
        // Waits on the name in the default locale, which appears once the filter is in place.
        waitUntil(() -> "Grey".contentEquals(name.getText()));
    }

    private static View tile(PhotoAddFilterActivity activity, int index) {
        ViewGroup strip = activity.findViewById(R.id.listview_filter);
        // The strip's only child holds the tiles in filter order: index 1 is Grey and 2 is Sepia.
        return ((ViewGroup) strip.getChildAt(0)).getChildAt(index);
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart on the view's vertical middle, for example 250 → 150 → 50.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Presses the bar and moves to the fraction of its track; returns the release to send. */
    private static MotionEvent drag(SeekBar bar, float fraction) {
        // The target inside the track: width 600 with 30 px padding on each side and fraction 0.45
        // gives 30 + 0.45 × 540 = 273. DOWN lands 20 px to the right, and MOVE brings the thumb
        // back, so the bar sees a drag.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 20, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        return MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0);
    }

    /** Read whole, not by path: decodeFile needs java.io opened to Robolectric on this JDK. */
    private static Bitmap decode(String path) throws Exception {
        byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Bitmap shot(View view) {
        // Bitmap.createBitmap throws on a zero width or height, so the view must already be laid
        // out.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static int centre(View view) {
        // The middle pixel: a 720×540 view is sampled at (360, 270).
        return shot(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Alpha is not compared; each colour channel may differ by up to 8.
        assertEquals(message, Color.red(expected), Color.red(actual), 8);
        assertEquals(message, Color.green(expected), Color.green(actual), 8);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 8);
    }

    private static void idle(long ms) {
        // One jump: every task due within ms runs, including tasks posted along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets background threads work and runs the main looper's tasks one by one (its clock moving
     * to each) until the condition holds.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Zero means nothing is scheduled, so the test sleeps in real time to let background
            // threads post. Otherwise one task runs and the looper's clock moves to its time.
            if (looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Reached with the condition still false only when the 10 s of wall clock ran out, and
        // then this fails.
        assertTrue(condition.getAsBoolean());
    }
}
