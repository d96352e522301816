package connect.gson;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

/**
 * Wraps a BonjourDeviceInfo array, keeping the caller's array rather than a copy.
 */
public class DeviceQueryInfo {
  public BonjourDeviceInfo[] infolist;

  public DeviceQueryInfo(BonjourDeviceInfo[] devices) {
    infolist = devices;
  }
}
