/*
 * Every public share method only chooses a target package, a name for messages and whether a
 * subject is passed, then goes through share(). share() writes the file on a new thread and then
 * posts back to the main looper, where it builds and starts the intent and reports to the
 * callback. writeShareFile reuses the given name, so sharing again with the same name overwrites
 * the earlier file.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.filter.bpmg.R;

import java.io.File;

/**
 * Sends a photo to one app: the photo is written as JPEG to share/&lt;name&gt;.jpg in the cache
 * folder, off the UI thread, and handed through the app's FileProvider with ACTION_SEND to that
 * app's package. When the app is not there the user is told so. The callback always comes, on the
 * UI thread: success when the app was started; cancelled is never known here and stays false.
 */
public class ShareHelper {

    public interface Callback {
        void onShareResult(boolean success, boolean cancelled);
    }

    /**
     * Must match the authority under which the app's FileProvider is declared, so that
     * getUriForFile can find its configured paths.
     */
    static final String AUTHORITY = "com.miridor.analogretro.fileProvider";

    public static void shareLine(Context context, Bitmap bitmap, String name, String text, Callback callback) {
        // Targets that take no subject pass null, so no EXTRA_SUBJECT is added.
        share(context, bitmap, name, null, text, "jp.naver.line.android", "LINE", callback);
    }

    public static void shareTwitter(Context context, Bitmap bitmap, String name, String subject, String text,
                                    Callback callback) {
        share(context, bitmap, name, subject, text, "com.twitter.android", "Twitter", callback);
    }

    public static void shareWeibo(Context context, Bitmap bitmap, String name, String subject, String text,
                                  Callback callback) {
        share(context, bitmap, name, subject, text, "com.sina.weibo", "Weibo", callback);
    }

    public static void shareQq(Context context, Bitmap bitmap, String name, String text, Callback callback) {
        share(context, bitmap, name, null, text, "com.tencent.mobileqq", "QQ", callback);
    }

    /**
     * Moments and chat send the same intent to the same package, so which one the user gets is up
     * to that app.
     */
    public static void shareMoments(Context context, Bitmap bitmap, String name, String text, Callback callback) {
        share(context, bitmap, name, null, text, "com.tencent.mm", "WeChat", callback);
    }

    public static void shareWechat(Context context, Bitmap bitmap, String name, String text, Callback callback) {
        share(context, bitmap, name, null, text, "com.tencent.mm", "WeChat", callback);
    }

    public static void shareInstagram(Context context, Bitmap bitmap, String name, String subject, String text,
                                      Callback callback) {
        share(context, bitmap, name, subject, text, "com.instagram.android", "Instagram", callback);
    }

    public static void shareFacebook(Context context, Bitmap bitmap, String name, String subject, String text,
                                     Callback callback) {
        share(context, bitmap, name, subject, text, "com.facebook.katana", "Facebook", callback);
    }

    public static void shareTumblr(Context context, Bitmap bitmap, String name, String subject, String text,
                                   Callback callback) {
        share(context, bitmap, name, subject, text, "com.tumblr", "Tumblr", callback);
    }

    public static void shareKakaoTalk(Context context, Bitmap bitmap, String name, String text, Callback callback) {
        share(context, bitmap, name, null, text, "com.kakao.talk", "KakaoTalk", callback);
    }

    private static void share(final Context context, final Bitmap bitmap, final String name, final String subject,
                              final String text, final String packageName, final String appName,
                              final Callback callback) {
        // Built for the main looper, so the toast, intent and callback run on the UI thread
        // whatever thread called share.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // JPEG compression and the disk write stay off the UI thread.
                final Uri uri = writeShareFile(context, bitmap, name);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean sent = false;
                        // When the file can't be written, the user gets a toast and the callback
                        // gets success false.
                        if (uri == null) {
                            Toast.makeText(context, R.string.photo_share_save_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            // With the package set, the intent goes only to that app; when that
                            // app is not installed, startActivity throws
                            // ActivityNotFoundException.
                            intent.setPackage(packageName);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            if (subject != null) {
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            }
                            if (text != null) {
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            // Lets the receiving app open the content Uri, which it has no other
                            // permission to read.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Starting an activity from a non-Activity context needs a new task,
                            // otherwise startActivity throws.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            try {
                                context.startActivity(intent);
                                // Set only once startActivity returns, so success means the app
                                // was started, not that anything was posted.
                                sent = true;
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, context.getString(R.string.editor_share_app_missing, appName),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A null callback is allowed; the result is then dropped.
                        if (callback != null) {
                            callback.onShareResult(sent, false);
                        }
                    }
                });
            }
        }).start();
    }

    /** The content Uri of the written file, or null when the photo can't be written. */
    private static Uri writeShareFile(Context context, Bitmap bitmap, String name) {
        // The file has to lie under a folder the FileProvider's paths expose; otherwise
        // getUriForFile throws IllegalArgumentException and null is returned.
        File dir = new File(context.getCacheDir(), "share");
        File file = new File(dir, name + ".jpg");
        dir.mkdirs();
        // False for a null bitmap or a failed write; the Uri is made only for a file that was
        // written.
        if (!GallerySaver.writeImage(bitmap, file, Bitmap.CompressFormat.JPEG)) {
            return null;
        }
        try {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.e("ShareHelper", "no FileProvider root for " + file, e);
            return null;
        }
    }
}
