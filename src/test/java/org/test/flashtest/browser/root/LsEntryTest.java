package org.test.flashtest.browser.root;

import org.junit.Test;
import org.test.flashtest.browser.root.shell.LsEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device's own "ls -l" layouts, which the root browser parses (the tests' shell stand-in prints
 * this machine's layout): Android's toolbox, with no link count and no size for folders and
 * devices, and toybox.
 */
public class LsEntryTest {

    @Test
    public void readsTheDevicesLayouts() {
        LsEntry folder = new LsEntry("drwxr-xr-x root     root              2013-01-01 00:00 acct");
        assertTrue(folder.isValid() && folder.isDirectory());
        assertEquals("acct", folder.getName());
        assertEquals("drwxr-xr-x root root", folder.getAttributes());

        LsEntry file = new LsEntry("-rw-r--r-- system   shell         118 2013-01-01 00:00 default prop");
        assertEquals("default prop", file.getName());
        assertEquals(118, file.getSize());
        assertEquals("-rw-r--r-- system shell", file.getAttributes());

        LsEntry link = new LsEntry("lrwxrwxrwx root     root              2013-01-01 00:00 etc -> /system/etc");
        assertTrue(link.isLink());
        assertEquals("etc", link.getName());
        assertEquals("/system/etc", link.getLinkTarget());

        LsEntry device = new LsEntry("crw-rw-rw- root     root       1,   3 2013-01-01 00:00 null");
        assertEquals("null", device.getName());
        assertEquals(0, device.getSize());

        LsEntry toybox = new LsEntry("drwxrwx--x  2 system system 4096 2016-05-04 13:07 data");
        assertEquals("data", toybox.getName());
        assertEquals("drwxrwx--x system system", toybox.getAttributes());

        assertFalse(new LsEntry("total 36").isValid());
    }
}
