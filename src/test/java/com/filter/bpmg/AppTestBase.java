package com.filter.bpmg;

import android.support.v4.content.FileProvider;
import java.util.Map;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
