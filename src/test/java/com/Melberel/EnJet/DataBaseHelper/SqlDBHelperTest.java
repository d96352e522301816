/*
 * Tests SqlDBHelper, a device store keyed by MAC address, under Robolectric. One test takes a
 * record through add, query, login and firmware-flag updates, a full update, and delete. The other
 * writes a version-2 database file by hand and checks that its row survives when the helper opens
 * the file.
 */
package com.Melberel.EnJet.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlDBHelperTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test. It closes the EnwifiSqlRoom singleton and releases it,
     * so the next getInstance opens the database file anew; the version-2 test depends on this
     * because it writes the file directly before the helper opens it.
     */
    @Before
    @After
    public void closeDatabase() {
        EnwifiSqlRoom.getInstance(context).close();
        EnwifiSqlRoom.releaseInstance();
    }

    @Test
    public void savedDeviceIsFoundUpdatedAndDeleted() {
        SqlDBHelper db = new SqlDBHelper(context);
        assertTrue(db.addData(new BonjourDeviceInfo("AP-1", "Office", MAC, "local.", "127.0.0.2", null, 80, "1.2.3", "2026-12-01", true)));

        // toUpperCase turns the lower-case text back into MAC exactly, so the lookup uses the
        // stored form.
        BonjourDeviceInfo saved = db.queryDeviceInfo("00:11:22:aa:bb:cc".toUpperCase());
        assertEquals("Office", saved.name);
        assertEquals("127.0.0.2", saved.ipAddress);
        assertTrue(saved.isEnjet);
        assertFalse(saved.ignoreFW);
        assertTrue(db.hasData(MAC));

        assertTrue(db.updateLoginAccount(MAC, "admin", "secret"));
        assertTrue(db.ignoreFirmware(MAC, true));
        BonjourDeviceInfo moved = new BonjourDeviceInfo("AP-1", "Office 2", MAC, "local.", "127.0.0.3", null, 80, "1.2.4", "2026-12-02", true);
        // As asserted below, updateData replaces name, ip and firmware fields but keeps the
        // account, password and ignoreFW set just before, and adds no second row.
        assertTrue(db.updateData(moved));
        saved = db.queryDeviceInfo(MAC);
        assertEquals("Office 2", saved.name);
        assertEquals("127.0.0.3", saved.ipAddress);
        assertEquals("admin", saved.account);
        assertEquals("secret", saved.password);
        assertTrue(saved.ignoreFW);
        assertEquals(1, db.getAllData().size());

        assertTrue(db.deleteData(MAC));
        assertFalse(db.hasData(MAC));
        assertNull(db.queryDeviceInfo(MAC));
        // With the row deleted there is nothing to update, so false is expected.
        assertFalse(db.updateLoginAccount(MAC, "admin", "secret"));
    }

    @Test
    public void version2DatabaseKeepsItsDevicesWithFirmwareNotIgnored() {
        // Builds a version-2 layout by hand: the same table without an ignore-firmware column,
        // with user_version set to 2 below, so opening the file makes the helper upgrade it. The
        // test depends on this being the file that the helper opens.
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("recently_device.db"), null);
        v2.execSQL("CREATE TABLE `Device_table` (`model` TEXT, `name` TEXT, `ip` TEXT, `mac` TEXT NOT NULL, `date` TEXT, `ipv6` TEXT,"
                + " `account` TEXT, `password` TEXT, `isEnjet` INTEGER, `enable_enjet` INTEGER NOT NULL, PRIMARY KEY(`mac`))");
        v2.execSQL("INSERT INTO Device_table (mac, name, account, enable_enjet) VALUES (?, ?, ?, ?)", new Object[]{MAC, "Old", "admin", 0});
        v2.setVersion(2);
        v2.close();

        BonjourDeviceInfo kept = new SqlDBHelper(context).queryDeviceInfo(MAC);
        assertEquals("Old", kept.name);
        assertEquals("admin", kept.account);
        assertFalse(kept.ignoreFW);
    }
}
