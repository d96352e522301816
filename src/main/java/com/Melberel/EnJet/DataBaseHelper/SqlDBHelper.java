package com.Melberel.EnJet.DataBaseHelper;

import android.content.Context;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

import java.util.List;

/**
 * Saved devices, one row per MAC, kept in EnwifiSqlRoom. MACs are matched exactly as given.
 * Each write reports whether a row was written.
 */
public class SqlDBHelper {
    private final EnwifiSqlRoom.BonjourDeviceDao deviceDao;

    public SqlDBHelper(Context context) {
        deviceDao = EnwifiSqlRoom.getInstance(context).getBonjourDeviceDao();
    }

    /**
     * Null when no row has this MAC.
     */
    public BonjourDeviceInfo queryDeviceInfo(String mac) {
        return deviceDao.queryDeviceInfo(mac);
    }

    /**
     * A row with the same MAC is replaced, account and password included.
     */
    public boolean addData(BonjourDeviceInfo deviceInfo) {
        return deviceDao.addData(deviceInfo) != -1;
    }

    /**
     * Rewrites the discovery fields of the row with this MAC; account, password and ignoreFW stay.
     */
    public boolean updateData(BonjourDeviceInfo deviceInfo) {
        return deviceDao.updateBonjourData(deviceInfo.macAddress, deviceInfo.model, deviceInfo.name, deviceInfo.ipAddress,
                deviceInfo.date, deviceInfo.ip6Address, deviceInfo.isEnjet, deviceInfo.enjet_enable) > 0;
    }

    public boolean ignoreFirmware(String mac, boolean ignore) {
        return deviceDao.updateIgnoreStatus(mac, ignore) > 0;
    }

    public boolean updateLoginAccount(String mac, String account, String password) {
        return deviceDao.updateLoginAccount(mac, account, password) > 0;
    }

    public boolean deleteData(String mac) {
        return deviceDao.deleteData(mac) > 0;
    }

    public List<BonjourDeviceInfo> getAllData() {
        return deviceDao.getAllData();
    }

    public boolean hasData(String mac) {
        return deviceDao.getNumberOfMatches(mac) > 0;
    }
}
