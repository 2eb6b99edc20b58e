/*
 * Drives HKProEditAdjustActivity as a user would, with native graphics so that the pixels of shown
 * and saved images can be checked. Each test starts from open, which writes a generated PNG to the
 * cache folder, starts the activity with that file's Uri, and waits until gl_container shows an
 * image and filterThumbPos has reached 6; later waits reuse both signals after each change.
 * Helpers read the shown bitmap and sample quadrant centres with a per-channel tolerance. They
 * also drive seek bars the way a lifted finger does, and save through the UI, returning the newest
 * file in the gallery folder.
 */
package com.sytetix.fotoproedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.filter.bpmg.AppTestBase;
import com.filter.bpmg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import unnamed.CustomDialog;
import unnamed.ImageSaver;
import unnamed.GallerySaver;
import unnamed.ImageSizeHelper;
import unnamed.PreferenceStore;

/** The editor driven as a user would: each test one job. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HKProEditAdjustActivityTest extends AppTestBase {

    /**
     * Red 0x80, green 0x60, blue 0x40: red exceeds blue by 64, which lets the filter test tell a
     * partly greyed result from a fully grey one.
     */
    private static final int BROWN = 0xFF806040;
    /**
     * Replaced on every start; all view lookups go through whichever activity was launched last.
     */
    private HKProEditAdjustActivity activity;

    /** w x h: top-left red, top-right green, bottom-left blue, bottom-right white. */
    private static Bitmap quadrants(int w, int h) {
        // For 40 x 20 the split falls at x 20 and y 10, so (10, 5) is red and (30, 15) is white;
        // after any quarter turn or flip each quadrant stays a solid block.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean left = x < w / 2;
                b.setPixel(x, y, y < h / 2 ? (left ? Color.RED : Color.GREEN) : (left ? Color.BLUE : Color.WHITE));
            }
        }
        return b;
    }

    private static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Opens the editor on a photo handed as a file Uri and waits until it shows. */
    private void open(Bitmap photo) throws Exception {
        // PNG is lossless, so the editor starts from exactly these colours.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(new Intent().putExtra(HKProEditAdjustActivity.selectedImageUriKey, Uri.fromFile(file).toString()));
        // Waiting on filterThumbPos as well as on an image keeps the tests from reading filter
        // thumbnails before they are rendered.
        waitFor(() -> shown() != null && activity.filterThumbPos >= 6);
    }

    private void start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), HKProEditAdjustActivity.class);
        // setup takes the activity through create, start, resume and visible, so its layout exists
        // once this returns.
        activity = Robolectric.buildActivity(HKProEditAdjustActivity.class, intent).setup().get();
    }

    private static void idle(int ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due, for work the
        // editor posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The image the editor shows now, or null before it has one. */
    private Bitmap shown() {
        ViewGroup container = activity.findViewById(R.id.gl_container);
        // Before the image is decoded the container has no child; callers treat null as a reason
        // to keep waiting.
        if (container.getChildCount() == 0) {
            return null;
        }
        BitmapDrawable d = (BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void release(int seekBarId, int progress) {
        SeekBar bar = (SeekBar) view(seekBarId);
        // setProgress reports the change with fromUser false and never signals a lifted finger, so
        // onStopTrackingTouch is called by hand afterwards.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red, so alpha is never compared; each channel
        // may differ by 12, e.g. an expected 0x80 passes for anything from 0x74 to 0x8C.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff;
            int a = (actual >> shift) & 0xff;
            assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), Math.abs(e - a) <= 12);
        }
    }

    /** The four quadrant colours of a bitmap, sampled at their centres. */
    private static void assertQuadrants(Bitmap b, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        int w = b.getWidth();
        int h = b.getHeight();
        // Samples (w/4, h/4) and the three matching points; for 40 x 20 these are (10, 5), (30,
        // 5), (10, 15) and (30, 15).
        assertColor(topLeft, b.getPixel(w / 4, h / 4));
        assertColor(topRight, b.getPixel(3 * w / 4, h / 4));
        assertColor(bottomLeft, b.getPixel(w / 4, 3 * h / 4));
        assertColor(bottomRight, b.getPixel(3 * w / 4, 3 * h / 4));
    }

    private static boolean isGrey(int c) {
        // A spread of up to 2 between neighbouring channels still counts as grey.
        return Math.abs(Color.red(c) - Color.green(c)) <= 2 && Math.abs(Color.green(c) - Color.blue(c)) <= 2;
    }

    private ViewGroup filterItem(int index) {
        // The filter strip's first child holds the tiles, and each tile's first child is its
        // thumbnail ImageView.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.filter_list_view)).getChildAt(0)).getChildAt(index);
    }

    private int filterThumbPixel(int index) {
        return ((BitmapDrawable) ((ImageView) filterItem(index).getChildAt(0)).getDrawable()).getBitmap().getPixel(5, 5);
    }

    private static Bitmap decode(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Closes the share layer if open, saves, waits for the layer and returns the newest saved file. */
    private File save() throws Exception {
        // After an earlier save the share layer is up, so it is closed and given 400 ms before
        // saving again.
        if (view(R.id.layout_share).getVisibility() == View.VISIBLE) {
            click(R.id.btn_close_share);
            idle(400);
        }
        click(R.id.btn_save);
        waitFor(() -> view(R.id.layout_share).getVisibility() == View.VISIBLE && activity.filterThumbPos >= 6);
        File newest = null;
        // The newest file is taken to be the one with the greatest name, which relies on saved
        // names sorting in save order.
        for (File f : new File(GallerySaver.getRootDir()).listFiles()) {
            if (newest == null || f.getName().compareTo(newest.getName()) > 0) {
                newest = f;
            }
        }
        return newest;
    }

    @Test
    public void opensCameraPhotoTurnedByOriAndClosesOnUnreadableUri() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "origin.jpg");
        ImageSaver.getInstance().saveBitmap(quadrants(40, 20), file.getPath(), true);
        start(new Intent().putExtra(HKProEditAdjustActivity.fromCameraKey, true).putExtra("ori", 1));
        waitFor(() -> shown() != null);
        // "ori" 1 turns the photo by 270 degrees: its left side comes to the bottom
        assertEquals(20, shown().getWidth());
        assertQuadrants(shown(), Color.GREEN, Color.WHITE, Color.RED, Color.BLUE);

        // An unreadable file Uri makes the editor give up: it toasts the crop error and finishes.
        start(new Intent().putExtra(HKProEditAdjustActivity.selectedImageUriKey, "file:///nowhere/missing.jpg"));
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.error_crop_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterThumbnailsStrengthAndCommit() throws Exception {
        open(plain(40, 20, BROWN));
        // The Grey tile's thumbnail pixel, which the full image must match once Grey is applied at
        // the same strength.
        int thumb = filterThumbPixel(1);

        filterItem(1).performClick(); // Grey, at the strength 70 like its thumbnail
        waitFor(() -> shown().getPixel(5, 5) != BROWN);
        int mixed = shown().getPixel(5, 5);
        assertColor(thumb, mixed);
        // BROWN's red exceeds its blue by 64; a 70 % mix toward grey leaves about 0.3 × 64 ≈ 19,
        // inside the 10 to 30 window, while full grey would leave nearly 0.
        assertTrue(Color.red(mixed) - Color.blue(mixed) > 10 && Color.red(mixed) - Color.blue(mixed) < 30);
        // A second tap on the tile already chosen opens its strength bar.
        filterItem(1).performClick();
        assertEquals(View.VISIBLE, view(R.id.ly_seek_filter).getVisibility());
        // At 100 the filter applies fully, so the pixel turns grey.
        release(R.id.filter_seekbar, 100);
        waitFor(() -> isGrey(shown().getPixel(5, 5)));

        click(R.id.btn_filter_done); // the grey image becomes the base: the original's thumbnail too
        waitFor(() -> activity.filterThumbPos >= 6);
        assertTrue(isGrey(filterThumbPixel(0)));
        assertEquals(View.INVISIBLE, view(R.id.ly_seek_filter).getVisibility());

        filterItem(2).performClick(); // Sepia, then the original again: done keeps the grey base
        waitFor(() -> !isGrey(shown().getPixel(5, 5)));
        filterItem(0).performClick();
        click(R.id.btn_filter_done);
        waitFor(() -> activity.filterThumbPos >= 6);
        assertTrue(isGrey(shown().getPixel(5, 5)));
    }

    @Test
    public void texturesBlendAndTheirBarRerenders() throws Exception {
        // Every channel of this photo is 0x20, which keeps the expected screen blend simple to
        // compute.
        open(plain(40, 40, 0xFF202020));
        click(R.id.btn_texture);
        assertEquals(View.VISIBLE, view(R.id.fl_texture).getVisibility());
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(R.id.texture_scroll_view)).getChildAt(0);
        // Four texture tiles; tile 1 is checked below against the first pixel of
        // textures/glow_1x1.png.
        assertEquals(4, strip.getChildCount());
        // the tile's thumbnail becomes the photo screen-blended with the texture
        int t = ImageSizeHelper.decodeAssetBitmap("textures/glow_1x1.png").getPixel(0, 0);
        ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) strip.getChildAt(1)).getChildAt(0)).getChildAt(0);
        // Each channel of the thumbnail must come within 2 of the integer screen blend 255 - (255
        // - 0x20)(255 - c)/255; for c = 0x80 that is 255 - 223 × 127 / 255 = 255 - 111 = 144.
        waitFor(() -> {
            int thumb = ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1);
            for (int shift = 0; shift <= 16; shift += 8) {
                int c = (t >> shift) & 0xff;
                if (Math.abs(((thumb >> shift) & 0xff) - (255 - (255 - 0x20) * (255 - c) / 255)) > 2) {
                    return false;
                }
            }
            return true;
        });

        strip.getChildAt(1).performClick(); // a screen blend only lightens
        waitFor(() -> Color.green(shown().getPixel(20, 20)) > 0x40);
        int blended = shown().getPixel(20, 20);
        // A second tap on the texture already chosen opens its strength bar.
        strip.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, view(R.id.ly_seek_texture).getVisibility());
        release(R.id.texture_seekbar, 20);
        waitFor(() -> shown().getPixel(20, 20) != blended);
        // At strength 20 the green lies strictly between the photo's 0x20 and the full blend.
        assertTrue(Color.green(shown().getPixel(20, 20)) > 0x20 && Color.green(shown().getPixel(20, 20)) < Color.green(blended));

        filterItem(2).performClick(); // Sepia under the texture, committed: the texture bar then adds no Sepia again
        waitFor(() -> activity.filterThumbPos >= 6 && Color.red(shown().getPixel(20, 20)) != Color.blue(shown().getPixel(20, 20)));
        click(R.id.btn_filter_done);
        waitFor(() -> activity.filterThumbPos >= 6);
        int committed = shown().getPixel(20, 20);
        release(R.id.texture_seekbar, 20);
        waitFor(() -> shown().getPixel(20, 20) != committed);
        // Expects the committed pixel a mixed with its screen blend at 20 %: a + (screen - a) ×
        // 0.2, rounded. For a = 100 and a texture channel of 128, screen is 255 - 155 × 127 / 255
        // = 178, and 100 + 78 × 0.2 = 115.6 rounds to 116; an extra Sepia pass would break the
        // exact match.
        int expected = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (committed >> shift) & 0xff;
            expected |= Math.round(a + (255 - (255 - a) * (255 - ((t >> shift) & 0xff)) / 255 - a) * 0.2f) << shift;
        }
        assertEquals(Integer.toHexString(expected), Integer.toHexString(shown().getPixel(20, 20)));
    }

    @Test
    public void adjustToolsChangeTheImageCloseRevertsCompleteCommits() throws Exception {
        open(plain(40, 20, BROWN));
        click(R.id.btn_adjust);
        click(R.id.btn_brightness);
        assertEquals("Brightness", ((TextView) view(R.id.tv_adjust_fun)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.ly_seek_adjust).getVisibility());
        ((SeekBar) view(R.id.adjust_seekbar)).setProgress(100);
        // The adjust bar renders on setProgress alone, with no release; at 100, brightness lifts
        // red from 0x80 to above 0xC0.
        assertTrue(Color.red(shown().getPixel(5, 5)) > 0xC0);
        click(R.id.btn_close);
        // Close restores the exact pixel from before the tool was opened.
        assertEquals(BROWN, shown().getPixel(5, 5));

        click(R.id.btn_comtrait);
        ((SeekBar) view(R.id.adjust_seekbar)).setProgress(100);
        int contrasted = shown().getPixel(5, 5);
        // More contrast pushes the darkest channel, blue at 0x40, further down to below 0x30.
        assertTrue(Color.blue(contrasted) < 0x30);
        click(R.id.btn_complet);
        // committed: the tool is back at neutral and the image keeps the contrast
        click(R.id.btn_comtrait);
        // After btn_complet the bar reopens at 50, its neutral point, and the image keeps the
        // contrast, so the following close has nothing to revert.
        assertEquals(50, ((SeekBar) view(R.id.adjust_seekbar)).getProgress());
        assertEquals(contrasted, shown().getPixel(5, 5));
        click(R.id.btn_close);
        assertEquals(contrasted, shown().getPixel(5, 5));
    }

    @Test
    public void rotateAndFlipsThenCancelRestores() throws Exception {
        open(quadrants(40, 20));
        click(R.id.btn_adjust);
        click(R.id.btn_rotate);
        assertEquals(View.VISIBLE, view(R.id.ly_rotate).getVisibility());
        click(R.id.btn_rotate_right);
        // Turning right makes the 40 x 20 photo 20 wide and brings its bottom-left blue to the top
        // left.
        assertEquals(20, shown().getWidth());
        assertQuadrants(shown(), Color.BLUE, Color.RED, Color.WHITE, Color.GREEN);
        click(R.id.btn_flip_h);
        // The horizontal flip swaps left and right; the vertical flip below swaps top and bottom.
        assertQuadrants(shown(), Color.RED, Color.BLUE, Color.GREEN, Color.WHITE);
        click(R.id.btn_flip_v);
        assertQuadrants(shown(), Color.GREEN, Color.WHITE, Color.RED, Color.BLUE);

        click(R.id.btn_close);
        // A single close drops the turn and both flips.
        assertQuadrants(shown(), Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        click(R.id.btn_rotate); // starts again from the photo as it was
        click(R.id.btn_rotate_right);
        assertQuadrants(shown(), Color.BLUE, Color.RED, Color.WHITE, Color.GREEN);
    }

    @Test
    public void dateStampOnThenOffIsDrawnOnSaveOnly() throws Exception {
        // 320 x 240 leaves room for the 120 x 60 bottom-left corner that stampStrength scans.
        open(plain(320, 240, 0xFF404040));
        assertTrue(stampStrength(save()) > 60); // on by default
        filterItem(2).performClick(); // a filter after the save renders from the base photo
        waitFor(() -> activity.filterThumbPos >= 6 && shown().getPixel(5, 5) != 0xFF404040);

        click(R.id.fl_watermark_container);
        idle(300);
        assertEquals(View.VISIBLE, view(R.id.date_container).getVisibility());
        // Choosing no date hides the watermark text on screen, and the save below shows no stamp
        // either.
        click(R.id.ll_no_date);
        assertEquals(View.GONE, view(R.id.tv_water_mark).getVisibility());
        click(R.id.ll_close_date);
        idle(300);
        assertEquals(View.INVISIBLE, view(R.id.date_container).getVisibility());
        assertEquals(0, stampStrength(save()));
    }

    /** How much brighter the saved photo gets in its bottom-left corner, where the date goes, than elsewhere. */
    private static int stampStrength(File file) throws Exception {
        Bitmap b = decode(file);
        // The top-right pixel stands for the unstamped photo and only red is compared; subtracting
        // 8 more makes small differences read as zero, and since max starts at 0, an unstamped
        // save returns exactly 0.
        int plain = Color.red(b.getPixel(b.getWidth() - 1, 0));
        int max = 0;
        for (int y = b.getHeight() - 60; y < b.getHeight(); y++) {
            for (int x = 0; x < 120; x++) {
                max = Math.max(max, Color.red(b.getPixel(x, y)) - plain - 8);
            }
        }
        return max;
    }

    @Test
    public void saveWritesScansAndShowsShareOrToastsFailure() throws Exception {
        open(quadrants(40, 20));
        File file = save();
        assertQuadrants(decode(file), Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        // The written path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        assertEquals(View.VISIBLE, view(R.id.bottom_share_container).getVisibility());

        File dir = new File(GallerySaver.getRootDir());
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        // With a plain file in the gallery folder's place, the save has nowhere to write.
        assertTrue(dir.createNewFile()); // a file where the folder should be: nothing can be written
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.photo_share_save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "Processing" dialog goes too
    }

    @Test
    public void shareButtonsAndStripSendThePhotoMessengerThroughItsSdk() throws Exception {
        open(quadrants(40, 20));
        File saved = save();
        click(R.id.btn_share_line);
        // The first share button sends a JPEG via ACTION_SEND to a fixed package, with a Uri under
        // the app's fileProvider authority that points at a copy under cache/share.
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("jp.naver.line.android", sent.getPackage());
        assertEquals("image/jpeg", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.miridor.analogretro.fileProvider", stream.getAuthority());
        assertEquals("/cache/share/sync_line.jpg", stream.getPath());
        assertQuadrants(decode(new File(activity.getCacheDir(), "share/sync_line.jpg")),
                Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);

        // Strip items are found by tag; this target also receives the app's name as EXTRA_TEXT.
        view(R.id.share_scroll_view).findViewWithTag("SHARE_TUMBLR").performClick();
        sent = nextStarted();
        assertEquals("com.tumblr", sent.getPackage());
        assertEquals(activity.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btn_share_fb_message); // Messenger is not installed: its SDK opens its store page
        assertEquals("market://details?id=com.facebook.orca", nextStarted().getDataString());
        ShadowBuild.setBrand("generic"); // the SDK takes an emulator's Messenger for a debug build of the app
        // Besides the installed package, the SDK's check needs the debuggable flag and a provider
        // under that authority that answers a version query with one row.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        ShadowContentResolver.registerProviderInternal("com.facebook.orca.provider.MessengerPlatformProvider", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor versions = new MatrixCursor(new String[] {"version"});
                versions.addRow(new Object[] {20150314});
                return versions;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        click(R.id.btn_share_fb_message); // installed: the saved photo goes to Messenger
        sent = nextStarted();
        assertEquals("com.facebook.orca", sent.getPackage());
        stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.miridor.analogretro.fileProvider", stream.getAuthority());
        // The Uri now points at the saved file itself, not at a cache copy.
        assertTrue(stream.getPath().endsWith("/" + saved.getName()));

        // With activity checking on, an intent that no installed app resolves cannot be started,
        // and the strip answers with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        view(R.id.share_scroll_view).findViewWithTag("SHARE_TALK").performClick();
        waitFor(() -> "KakaoTalk is not installed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep what it fetched; getNextStartedActivity removes each
        // intent it returns, so every call yields the next one.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void ratingPromptAfterThreeSaves() throws Exception {
        open(plain(40, 20, BROWN));
        // A dialog shown and dismissed before any save leaves CustomDialog.current null, as the
        // first check in the loop confirms.
        CustomDialog other = new CustomDialog(activity, R.style.MyDialog); // not the one built last
        other.show();
        other.dismiss();
        assertFalse(other.isShowing());
        // current is null before each of the three saves, so the prompt appears only after the
        // third.
        for (int i = 0; i < 3; i++) {
            assertNull(CustomDialog.current);
            save();
            idle(1000);
        }
        CustomDialog.current.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel resets the stored save count to 0.
        assertEquals(0, PreferenceStore.getInt("SavePhotoTimes", -1));

        weekLater();
        // With a week passed and the count at 2, one more save brings the prompt back.
        PreferenceStore.putInt("SavePhotoTimes", 2);
        save();
        idle(1000);
        // A low rating keeps the dialog open and fills the stars up to the one tapped.
        CustomDialog.current.findViewById(R.id.dialog_five_star_2).performClick(); // three stars
        CustomDialog second = CustomDialog.current;
        assertTrue(second.isShowing());
        assertEquals(R.drawable.icon_star_f, starRes(second, R.id.dialog_five_star_2));
        assertEquals(R.drawable.editor_star_empty, starRes(second, R.id.dialog_five_star_3));
        second.findViewById(R.id.btn_ok).performClick();

        weekLater();
        PreferenceStore.putInt("SavePhotoTimes", 2);
        save();
        idle(1000);
        // A top rating opens the store page for this package and records that the user has rated.
        CustomDialog.current.findViewById(R.id.dialog_five_star_4).performClick();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(PreferenceStore.getBoolean("hasRateInSaveShareView1", false));
    }

    /** A dismissed prompt comes back only when a week has passed. */
    private static void weekLater() {
        // Moves the stored prompt time back by one millisecond more than 7 × 86,400,000 ms, so the
        // week check passes.
        PreferenceStore.putLong("showfivestaralerttime", PreferenceStore.getLong("showfivestaralerttime", 0) - 604800001L);
    }

    private static int starRes(CustomDialog dialog, int id) {
        // Reads which drawable resource the star's ImageView was given.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backClosesShareLayerThenAdjustPanelThenFinishes() throws Exception {
        open(plain(40, 20, BROWN));
        save();
        // The first back closes the share layer left up by the save.
        activity.onBackPressed();
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.layout_share).getVisibility());

        click(R.id.btn_adjust);
        click(R.id.btn_saturation);
        activity.onBackPressed();
        idle(500);
        // The second back closes the adjust bar without finishing; in this sequence only the third
        // back finishes the activity.
        assertEquals(View.INVISIBLE, view(R.id.ly_seek_adjust).getVisibility());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
