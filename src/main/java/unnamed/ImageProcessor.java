/*
 * Decodes a list of image Uris on one new thread per process() call and posts every callback
 * through a main-looper Handler, so listeners run on the UI thread. Callers set one or both
 * listener kinds, optionally the Uris and the size limit, then call process(). The worker decodes
 * the Uris in order, posts onProgress after each one, then posts one final result carrying a list
 * with one entry per Uri. The listener fields are read only when each posted callback runs, so
 * whichever listener is set at that moment receives it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miridor.analogretro.application.InstaCameraApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes image Uris into bitmaps whose longest side is at most the set size, off the UI thread,
 * and reports on the UI thread. A Uri that can't be read gives a null bitmap in its place. The
 * template screen hears it through an OnProcessListener, the editor through a Listener.
 */
public class ImageProcessor {

    /**
     * This class passes 0 as the role in both calls.
     */
    public interface OnProcessListener {
        void onProcessStart(int role);

        void onProcessed(ArrayList<Bitmap> bitmaps, int role);
    }

    /**
     * onProgress gets the index of each Uri just decoded, in list order; onResult gets picId 0.
     */
    public interface Listener {
        void onProgress(int index);

        void onResult(ArrayList<Bitmap> bitmaps, int picId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnProcessListener processListener;
    private Listener listener;
    /**
     * setUris keeps the caller's list itself, and the worker reads it while it runs, so changing
     * that list during a run changes what is decoded.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    private int maxSize = 2048;

    public void setListener(OnProcessListener listener) {
        this.processListener = listener;
    }

    /**
     * Both listener kinds can be set at once, and both then receive the final result.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUris(ArrayList<Uri> uris) {
        this.uris = uris;
    }

    public void setMaxSize(int size) {
        this.maxSize = size;
    }

    /**
     * Decodes the Uris given, or the set ones when none are given.
     */
    @SafeVarargs
    public final void process(ArrayList<Uri>... params) {
        // A non-null first argument takes precedence; with no argument or a null one, the list
        // from setUris is used.
        final ArrayList<Uri> list = params.length > 0 && params[0] != null ? params[0] : uris;
        if (processListener != null) {
            // Runs synchronously on the calling thread, before the worker starts.
            processListener.onProcessStart(0);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new list per run: an empty Uri list gives an empty result, posted straight
                // after onProcessStart.
                final ArrayList<Bitmap> bitmaps = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    bitmaps.add(decode(list.get(i)));
                    final int index = i;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onProgress(index);
                            }
                        }
                    });
                }
                // Posted after every progress post on the same looper, so the result comes after
                // the last onProgress.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (processListener != null) {
                            processListener.onProcessed(bitmaps, 0);
                        }
                        if (listener != null) {
                            listener.onResult(bitmaps, 0);
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri uri) {
        try (InputStream in = InstaCameraApplication.appContext.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole stream is buffered, because the decoder is given the bytes as an array.
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapDecoder.decodeSampled(data, data, maxSize, maxSize);
            int longest = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight());
            // For example, 3000 x 2000 with maxSize 2048 gives scale 0.6827, so 2048 x 1365. A
            // null bitmap gives longest 0 and is returned as null.
            if (longest > maxSize) {
                float scale = (float) maxSize / longest;
                // Math.max(1, ...) keeps a very thin image at least one pixel wide and high, since
                // createScaledBitmap rejects zero sizes.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.w("ImageProcessor", "decode " + uri, e);
            return null;
        }
    }
}
