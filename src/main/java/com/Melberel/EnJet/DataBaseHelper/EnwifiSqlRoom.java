/*
 * Room database kept as a process-wide singleton, holding device records in DEVICE_TABLE inside
 * "recently_device.db", with a DAO that inserts, updates, reads and deletes rows keyed by MAC.
 * getInstance builds the database on first use from the application context, and releaseInstance
 * closes it and clears the reference so the next getInstance reopens it. The schema is version 3:
 * upgrading from 2 runs MIGRATION_2_3, and other version gaps recreate the database and drop its
 * rows. allowMainThreadQueries lets callers run DAO methods on the UI thread.
 */
package com.Melberel.EnJet.DataBaseHelper;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

import java.util.List;

@Database(entities = BonjourDeviceInfo.class, version = 3)
abstract class EnwifiSqlRoom extends RoomDatabase {
    abstract EnwifiSqlRoom.BonjourDeviceDao getBonjourDeviceDao();

    private static EnwifiSqlRoom myInstance;
    /**
     * Adding ignoreFW with DEFAULT 0 NOT NULL gives every existing row a value of 0 during the
     * upgrade.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3){
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE DEVICE_TABLE ADD COLUMN ignoreFW INTEGER DEFAULT 0 NOT NULL");
        }
    };

    /**
     * Built only when myInstance is null, and from the application context, so the database does
     * not keep the passed Activity alive.
     */
    static EnwifiSqlRoom getInstance(Context mContext) {
        if(myInstance == null) {
            myInstance = Room.databaseBuilder(mContext.getApplicationContext(), EnwifiSqlRoom.class,
                    "recently_device.db").fallbackToDestructiveMigration().addMigrations(MIGRATION_2_3).allowMainThreadQueries().build();
        }

        return myInstance;
    }

    static void releaseInstance() {
        if (myInstance != null) {
            myInstance.close();
        }
        myInstance = null;
    }


    @Dao
    interface BonjourDeviceDao {
        /**
         * REPLACE overwrites a row whose key conflicts with the new one; the returned long is the
         * inserted row id.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long addData(BonjourDeviceInfo deviceInfo);

        /**
         * IFNULL keeps the stored userName when null is passed, while every other listed column is
         * overwritten; returns the number of rows changed, 0 for an unknown MAC.
         */
        @Query("UPDATE DEVICE_TABLE SET name = :name, ip = :ip, model = :model, firmwareVersion = :firmwareVersion,"
                + " userName = IFNULL (:userName, userName), ignoreFW =:ignoreFW, disableServiceComputerName = :disableServiceComputerName WHERE MAC = :mac")
        int updateBonjourData(String mac, String name, String ip, String model, String firmwareVersion, String userName, Boolean ignoreFW, boolean disableServiceComputerName);

        @Query("UPDATE DEVICE_TABLE SET userName = :userName, password = :password WHERE MAC = :mac")
        int updateLoginAccount(String mac, String userName, String password);

        @Query("UPDATE DEVICE_TABLE SET ignore = :ignore WHERE MAC = :mac")
        int updateIgnoreStatus(String mac, boolean ignore);

        /**
         * Rows with ignore set are left out, and the newest ids come first.
         */
        @Query("SELECT * FROM DEVICE_TABLE WHERE ignore = 0 order by id DESC")
        List<BonjourDeviceInfo> getAllData();

        @Query("DELETE FROM DEVICE_TABLE WHERE mac = :mac")
        int deleteData(String mac);

        @Query("SELECT * FROM DEVICE_TABLE WHERE mac = :mac LIMIT 1")
        BonjourDeviceInfo queryDeviceInfo(String mac);

        /**
         * COUNT(*) yields a single row, so LIMIT 1 does not cap the count; 0 means no row has that
         * MAC.
         */
        @Query("SELECT COUNT(*) FROM DEVICE_TABLE WHERE mac = :mac LIMIT 1")
        int getNumberOfMatches(String mac);
    }
}
