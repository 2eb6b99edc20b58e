package com.filter.bpmg;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.content.FileProvider;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Base for Robolectric tests that start the app's activities. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * FileProvider keeps its parsed paths in a static map while Robolectric gives every test a
     * new data dir: without this, a second getUriForFile fails with "Failed to find configured root".
     */
    @Before
    public void clearFileProviderCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Robolectric's shared Pictures folder is not under its external storage directory, as it is
     * on a device; FileProvider's external-path root is then set to hold it.
     */
    @Before
    public void externalStorageHoldsPictures() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /** Runs the main looper until the condition holds, while background threads work; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }
}
