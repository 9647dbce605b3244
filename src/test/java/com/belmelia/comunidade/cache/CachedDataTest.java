/*
 * Writes a small payload to a CachedData entry and reads it back fifty times, using the JVM's open
 * file descriptor count to check that the reads close the files they open.
 */
package com.belmelia.comunidade.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;

@RunWith(RobolectricTestRunner.class)
public class CachedDataTest {

    @Test
    public void readsLeaveNoFileOpen() {
        CachedData cache = new CachedData("loadareas", "CMT");
        cache.writeData("<data/>");
        long before = openFiles();
        for (int i = 0; i < 50; i++)
            assertEquals("<data/>", cache.readData());
        // The margin of ten absorbs unrelated descriptors opened during the loop; leaking one per
        // read would add about fifty.
        assertTrue(openFiles() < before + 10);
    }

    private static long openFiles() {
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }
}
