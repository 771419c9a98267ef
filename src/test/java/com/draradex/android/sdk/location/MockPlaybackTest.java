package com.draradex.android.sdk.location;

import static org.junit.Assert.assertTrue;

import com.draradex.locationengine.lib.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockPlaybackTest {
    @Test
    public void probe() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        long a = TimeUtils.getTimeMillis(), b = System.currentTimeMillis(), c = android.os.SystemClock.elapsedRealtime();
        host.advance(10000);
        System.out.println("PROBE TimeUtils " + (TimeUtils.getTimeMillis() - a) + " test " + (System.currentTimeMillis() - b) + " elapsed " + (android.os.SystemClock.elapsedRealtime() - c) + " nano " + System.nanoTime());
        assertTrue(true);
    }
}
