package com.filter.bpmg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.miridor.analogretro.camera.PhotoAddFilterActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app once under Robolectric (not a regular test: its name matches none of
 * Surefire's default patterns, so plain {@code mvn test} skips it):
 *
 * <pre>mvn test -Dtest=StartApp [-Dcamera.frame=/path/to/photo.jpg]
 * mvn test -Dtest=StartApp -Dtemplate.photos=a.jpg[,b.png...]</pre>
 *
 * It resolves the LAUNCHER activity from the manifest, starts it through the Application to
 * resumed with the permissions the user grants at first start, prints the view tree and writes
 * target/start.png. With template.photos it starts PhotoAddFilterActivity instead, with the
 * Intent its album caller hands it, and waits until the photos are laid into the template.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String photos = System.getProperty("template.photos");
        if (photos != null) {
            ArrayList<String> uris = new ArrayList<>();
            for (String path : photos.split(",")) {
                uris.add(Uri.fromFile(new File(path.trim()).getAbsoluteFile()).toString());
            }
            launch = new Intent(RuntimeEnvironment.getApplication(), PhotoAddFilterActivity.class)
                    .putExtra("PHOTO_FROM_ALBUM", true).putStringArrayListExtra("URIS_FROM_ALBUM", uris);
        }
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launching:   " + launch);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            // the template screen decodes its photos off the UI thread, under a progress dialog
            waitFor(() -> photos == null || c.get().isFinishing() || ShadowDialog.getLatestDialog() == null
                    || !ShadowDialog.getLatestDialog().isShowing());
            if (c.get().isFinishing()) {
                System.out.println("closed:      " + ShadowToast.getTextOfLatestToast());
                return;
            }
            View decor = c.get().getWindow().getDecorView();
            dump(decor, "");
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot:  target/start.png");
        }
    }

    private static void dump(View v, String indent) {
        String name = v.getId() == View.NO_ID ? "" : " @" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + name + text
                + " [" + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
