/*
 * Stores and reads device records in the SQLite table Device_table through Room, implementing
 * EnwifiSqlRoom.BonjourDeviceDao. The constructor builds one insert adapter and four reusable SQL
 * statements. Each write method binds its arguments, runs its statement inside a transaction, and
 * then releases the statement. Reads acquire a pooled query, walk the cursor and copy each column
 * into a BonjourDeviceInfo, turning integer columns back into booleans. Every statement except the
 * insert and the full-table read picks rows by the mac column, and a null MAC binds SQL NULL,
 * which `mac = ?` never matches.
 */
package com.Melberel.EnJet.DataBaseHelper;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EnwifiSqlRoom_BonjourDeviceDao_Impl implements EnwifiSqlRoom.BonjourDeviceDao {
  // Database that every method asserts on, opens transactions on and runs queries against; the
  // statements below are all bound to it.
  private final RoomDatabase __db;

  // Writes a whole BonjourDeviceInfo as one row; only addData uses it.
  private final EntityInsertionAdapter<BonjourDeviceInfo> __insertionAdapterOfBonjourDeviceInfo;

  // Each SharedSQLiteStatement field holds one compiled SQL statement that is reused across calls.
  // A caller must acquire it, bind it, and release it when done.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBonjourData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateIgnoreStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteData;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLoginAccount;

  // All statement objects are created here, but their SQL is supplied only through createQuery, so
  // the text must keep its placeholders in the order the methods below bind them.
  public EnwifiSqlRoom_BonjourDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBonjourDeviceInfo = new EntityInsertionAdapter<BonjourDeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means that a new row which clashes with an existing row on a unique
        // constraint replaces the old row instead of failing. The eleven placeholders follow the
        // column list, and bind fills them in that order.
        return "INSERT OR REPLACE INTO `Device_table` (`model`,`name`,`ip`,`mac`,`date`,`ipv6`,`account`,`password`,`isEnjet`,`enable_enjet`,`ignoreFW`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BonjourDeviceInfo value) {
        // Every String field is bound as NULL when it is null, because the statement needs an
        // explicit NULL rather than a missing value.
        if (value.model == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.model);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.ipAddress == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ipAddress);
        }
        if (value.macAddress == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.macAddress);
        }
        if (value.date == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.date);
        }
        if (value.ip6Address == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ip6Address);
        }
        if (value.account == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.account);
        }
        if (value.password == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.password);
        }
        // isEnjet is a Boolean that can be null, so it is stored as three states: null becomes
        // NULL, true becomes 1 and false becomes 0.
        final Integer _tmp;
        _tmp = value.isEnjet == null ? null : (value.isEnjet ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        // enjet_enable and ignoreFW are primitive booleans, so they can never be null and are
        // always written as 1 or 0.
        final int _tmp_1;
        _tmp_1 = value.enjet_enable ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.ignoreFW ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
      }
    };
    this.__preparedStmtOfUpdateBonjourData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This update does not change account, password or ignoreFW, so those columns keep the
        // values they had before.
        final String _query = "update Device_table set model = ?, name = ?, ip = ?, date = ?, ipv6 = ?, isEnjet = ?, enable_enjet = ? where mac = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIgnoreStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update Device_table set ignoreFW = ? where mac = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from Device_table where mac = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLoginAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This changes only the credentials of the rows whose mac matches.
        final String _query = "update Device_table set account = ?, password = ? where mac = ?";
        return _query;
      }
    };
  }

  // Returns the row id that the insert adapter reports for the new or replacing row.
  @Override
  public long addData(final BonjourDeviceInfo deviceinfo) {
    // Room's check that this blocking call is not made while a suspending transaction holds the
    // database.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfBonjourDeviceInfo.insertAndReturnId(deviceinfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed, which is 0 when no row has this mac or when macaddr is
  // null.
  @Override
  public int updateBonjourData(final String macaddr, final String model, final String name,
      final String ipaddr, final String date, final String ip6, final Boolean isenjet,
      final boolean enjet_enable) {
    __db.assertNotSuspendingTransaction();
    // The acquired statement is shared, so it must be released exactly once, which the finally
    // block does even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBonjourData.acquire();
    if (model == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, model);
    }
    if (name == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, name);
    }
    if (ipaddr == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, ipaddr);
    }
    if (date == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, date);
    }
    if (ip6 == null) {
      _stmt.bindNull(5);
    } else {
      _stmt.bindString(5, ip6);
    }
    final Integer _tmp;
    _tmp = isenjet == null ? null : (isenjet ? 1 : 0);
    if (_tmp == null) {
      _stmt.bindNull(6);
    } else {
      _stmt.bindLong(6, _tmp);
    }
    final int _tmp_1;
    _tmp_1 = enjet_enable ? 1 : 0;
    _stmt.bindLong(7, _tmp_1);
    // macaddr comes first in the signature but is bound last, at index 8, because the WHERE
    // placeholder comes after the seven SET placeholders. Moving a column in the SQL means
    // renumbering every bind here.
    if (macaddr == null) {
      _stmt.bindNull(8);
    } else {
      _stmt.bindString(8, macaddr);
    }
    // Binding is done before the transaction starts, so only the execution itself is covered by
    // the transaction.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, so it is not handed back for reuse while
      // the transaction is still open.
      __preparedStmtOfUpdateBonjourData.release(_stmt);
    }
  }

  // Sets one row's ignoreFW flag to 1 or 0 and returns how many rows matched the mac.
  @Override
  public int updateIgnoreStatus(final String macaddr, final boolean ignorefw) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIgnoreStatus.acquire();
    // Placeholder 1 is the SET value and placeholder 2 is the mac in the WHERE clause; _argIndex
    // follows that order.
    int _argIndex = 1;
    final int _tmp;
    _tmp = ignorefw ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (macaddr == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, macaddr);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIgnoreStatus.release(_stmt);
    }
  }

  // Removes every row whose mac equals macaddr and returns how many were deleted. For example, two
  // rows sharing a MAC return 2, and an unknown MAC returns 0.
  @Override
  public int deleteData(final String macaddr) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteData.acquire();
    if (macaddr == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, macaddr);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteData.release(_stmt);
    }
  }

  // Returns the number of rows whose account and password were overwritten. Passing null for
  // either value stores NULL in that column.
  @Override
  public int updateLoginAccount(final String macaddr, final String account,
      final String password) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLoginAccount.acquire();
    if (account == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, account);
    }
    if (password == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, password);
    }
    if (macaddr == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, macaddr);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLoginAccount.release(_stmt);
    }
  }

  // Returns every row in table order. An empty table gives an empty list, never null.
  @Override
  public List<BonjourDeviceInfo> getAllData() {
    final String _sql = "select * from Device_table";
    // The 0 is the number of bind arguments. The pooled query is given back by release in the
    // finally block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. Any missing column throws
      // here, before any row is read.
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIpAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
      final int _cursorIndexOfMacAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIp6 = CursorUtil.getColumnIndexOrThrow(_cursor, "ipv6");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfIsenjet = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnjet");
      final int _cursorIndexOfEnjetEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_enjet");
      final int _cursorIndexOfIgnoreFW = CursorUtil.getColumnIndexOrThrow(_cursor, "ignoreFW");
      // The list is sized from the cursor's row count, so it does not need to grow while rows are
      // added.
      final List<BonjourDeviceInfo> _result = new ArrayList<BonjourDeviceInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BonjourDeviceInfo _item;
        _item = new BonjourDeviceInfo();
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _item.model = null;
        } else {
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfModel);
          _item.model = _tmp;
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfName);
          _item.name = _tmp_1;
        }
        if (_cursor.isNull(_cursorIndexOfIpAddr)) {
          _item.ipAddress = null;
        } else {
          final String _tmp_2;
          _tmp_2 = _cursor.getString(_cursorIndexOfIpAddr);
          _item.ipAddress = _tmp_2;
        }
        if (_cursor.isNull(_cursorIndexOfMacAddr)) {
          _item.macAddress = null;
        } else {
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfMacAddr);
          _item.macAddress = _tmp_3;
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          final String _tmp_4;
          _tmp_4 = _cursor.getString(_cursorIndexOfDate);
          _item.date = _tmp_4;
        }
        if (_cursor.isNull(_cursorIndexOfIp6)) {
          _item.ip6Address = null;
        } else {
          final String _tmp_5;
          _tmp_5 = _cursor.getString(_cursorIndexOfIp6);
          _item.ip6Address = _tmp_5;
        }
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _item.account = null;
        } else {
          final String _tmp_6;
          _tmp_6 = _cursor.getString(_cursorIndexOfAccount);
          _item.account = _tmp_6;
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null;
        } else {
          final String _tmp_7;
          _tmp_7 = _cursor.getString(_cursorIndexOfPassword);
          _item.password = _tmp_7;
        }
        // A NULL isEnjet reads back as a null Boolean. Any non-zero value reads as true, so a
        // stored 2 would also come back true.
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfIsenjet)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfIsenjet);
        }
        final Boolean _tmp_9;
        _tmp_9 = _tmp_8 == null ? null : _tmp_8 != 0;
        _item.isEnjet = _tmp_9;
        // These two fields are primitive booleans, so the value is read directly with getInt and
        // compared with zero, with no null branch.
        final boolean _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfEnjetEnable) != 0;
        _item.enjet_enable = _tmp_10;
        final boolean _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIgnoreFW) != 0;
        _item.ignoreFW = _tmp_11;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if reading a
      // column throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the device whose mac equals macaddr, or null when no row matches or when macaddr is
  // null.
  @Override
  public BonjourDeviceInfo queryDeviceInfo(final String macaddr) {
    final String _sql = "select * from Device_table where mac = ?";
    // The 1 reserves one bind slot, which is filled with macaddr just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (macaddr == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macaddr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIpAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
      final int _cursorIndexOfMacAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIp6 = CursorUtil.getColumnIndexOrThrow(_cursor, "ipv6");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfIsenjet = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnjet");
      final int _cursorIndexOfEnjetEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable_enjet");
      final int _cursorIndexOfIgnoreFW = CursorUtil.getColumnIndexOrThrow(_cursor, "ignoreFW");
      final BonjourDeviceInfo _result;
      // Only the first matching row is read. If several rows share a mac, the rest are ignored.
      if(_cursor.moveToFirst()) {
        _result = new BonjourDeviceInfo();
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _result.model = null;
        } else {
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfModel);
          _result.model = _tmp;
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfName);
          _result.name = _tmp_1;
        }
        if (_cursor.isNull(_cursorIndexOfIpAddr)) {
          _result.ipAddress = null;
        } else {
          final String _tmp_2;
          _tmp_2 = _cursor.getString(_cursorIndexOfIpAddr);
          _result.ipAddress = _tmp_2;
        }
        if (_cursor.isNull(_cursorIndexOfMacAddr)) {
          _result.macAddress = null;
        } else {
          final String _tmp_3;
          _tmp_3 = _cursor.getString(_cursorIndexOfMacAddr);
          _result.macAddress = _tmp_3;
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _result.date = null;
        } else {
          final String _tmp_4;
          _tmp_4 = _cursor.getString(_cursorIndexOfDate);
          _result.date = _tmp_4;
        }
        if (_cursor.isNull(_cursorIndexOfIp6)) {
          _result.ip6Address = null;
        } else {
          final String _tmp_5;
          _tmp_5 = _cursor.getString(_cursorIndexOfIp6);
          _result.ip6Address = _tmp_5;
        }
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _result.account = null;
        } else {
          final String _tmp_6;
          _tmp_6 = _cursor.getString(_cursorIndexOfAccount);
          _result.account = _tmp_6;
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _result.password = null;
        } else {
          final String _tmp_7;
          _tmp_7 = _cursor.getString(_cursorIndexOfPassword);
          _result.password = _tmp_7;
        }
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfIsenjet)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfIsenjet);
        }
        final Boolean _tmp_9;
        _tmp_9 = _tmp_8 == null ? null : _tmp_8 != 0;
        _result.isEnjet = _tmp_9;
        final boolean _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfEnjetEnable) != 0;
        _result.enjet_enable = _tmp_10;
        final boolean _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIgnoreFW) != 0;
        _result.ignoreFW = _tmp_11;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns how many rows have this mac. For example, it returns 0 for an unknown or null MAC and
  // 1 when one row matches.
  @Override
  public int getNumberOfMatches(final String macaddr) {
    // count(mac) counts only non-null mac values in the matching rows.
    final String _sql = "select count(mac) from Device_table where mac = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (macaddr == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macaddr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The count comes back in column 0 of the first row; if the cursor has no row, the result
      // falls back to 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to String, Boolean or boolean, so no
  // type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
