/*
 * Carries out the LabelDao operations on the labels table through Room. The constructor prepares
 * an insert adapter, an update adapter keyed on name and a shared delete statement. Each write
 * method uses one of these inside a transaction that commits only when the statement finishes
 * without throwing. The two reads run a pooled query, resolve each column by name, build a Label
 * from name, create_date and picture, and fill the remaining fields through setters. The boolean
 * fields shard and continuity are stored as integers: they are written as 1 or 0 and read back as
 * true for any nonzero value.
 */
package cc.fenlabex.printbai.data.dao.label;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import cc.fenlabex.printbai.data.module.Label;

import java.util.ArrayList;
import java.util.List;

public final class LabelDaoImpl implements LabelDao {

  /**
   * Database that every statement and transaction runs against; it is fixed at construction.
   */
  private final RoomDatabase __db;

  /**
   * Insert statement plus the binding of all 15 Label columns, reused by every insertLabel call.
   */
  private final EntityInsertionAdapter<Label> __insertionAdapterOfLabel;

  /**
   * Update statement plus its binding; the WHERE clause locates the row by name.
   */
  private final EntityDeletionOrUpdateAdapter<Label> __updateAdapterOfLabel;

  /**
   * Shared single-argument DELETE by name, acquired and released on each call of
   * deleteLabelByName.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLabelByName;

  public LabelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLabel = new EntityInsertionAdapter<Label>(__db) {
      @Override
      public String createQuery() {
        // The column list sets bind positions 1 to 15 used below, from name at 1 to tmp_path at
        // 15. OR ABORT makes a constraint conflict raise an exception instead of overwriting the
        // existing row.
        return "INSERT OR ABORT INTO `labels`(`name`,`width`,`height`,`create_date`,`modification`,`picture`,`count`,`shard`,`unit`,`gap`,`direction`,`consumable`,`border_path`,`continuity`,`tmp_path`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Label value) {
        // Nullable String fields bind NULL when they are null, while the int fields width, height,
        // count, gap and the direction value are bound directly.
        if (value.getName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getName());
        }
        statement.bindLong(2, value.getWidth());
        statement.bindLong(3, value.getHeight());
        if (value.getCreateData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getCreateData());
        }
        if (value.getModification() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getModification());
        }
        if (value.getPicture() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPicture());
        }
        statement.bindLong(7, value.getCount());
        // shard is stored as an integer, with true written as 1 and false as 0.
        final int _tmp;
        _tmp = value.isShard() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // The unit column is filled from getUnitStr, and the direction column below is filled from
        // getPaperDirection.
        if (value.getUnitStr() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getUnitStr());
        }
        statement.bindLong(10, value.getGap());
        statement.bindLong(11, value.getPaperDirection());
        if (value.getConsumable() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getConsumable());
        }
        if (value.getBorderPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getBorderPath());
        }
        final int _tmp_1;
        // continuity uses the same 1/0 encoding as shard.
        _tmp_1 = value.isContinuity() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        if (value.getTmpPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getTmpPath());
        }
      }
    };
    this.__updateAdapterOfLabel = new EntityDeletionOrUpdateAdapter<Label>(__db) {
      @Override
      public String createQuery() {
        // All 15 columns are rewritten, then the 16th placeholder matches the row by name. Because
        // the same getName value feeds both SET and WHERE, this update cannot rename a label: a
        // changed name simply matches a different row or none at all.
        return "UPDATE OR ABORT `labels` SET `name` = ?,`width` = ?,`height` = ?,`create_date` = ?,`modification` = ?,`picture` = ?,`count` = ?,`shard` = ?,`unit` = ?,`gap` = ?,`direction` = ?,`consumable` = ?,`border_path` = ?,`continuity` = ?,`tmp_path` = ? WHERE `name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Label value) {
        // Positions 1 to 15 bind exactly as in the insert adapter, so both bind methods must be
        // kept in step with their column lists when a column is added or moved.
        if (value.getName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getName());
        }
        statement.bindLong(2, value.getWidth());
        statement.bindLong(3, value.getHeight());
        if (value.getCreateData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getCreateData());
        }
        if (value.getModification() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getModification());
        }
        if (value.getPicture() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPicture());
        }
        statement.bindLong(7, value.getCount());
        final int _tmp;
        _tmp = value.isShard() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (value.getUnitStr() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getUnitStr());
        }
        statement.bindLong(10, value.getGap());
        statement.bindLong(11, value.getPaperDirection());
        if (value.getConsumable() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getConsumable());
        }
        if (value.getBorderPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getBorderPath());
        }
        final int _tmp_1;
        _tmp_1 = value.isContinuity() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        if (value.getTmpPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getTmpPath());
        }
        // Position 16 is the WHERE key. A null name binds NULL, which matches no row, so the
        // update changes nothing and returns 0.
        if (value.getName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.getName());
        }
      }
    };
    this.__preparedStmtOfDeleteLabelByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM labels WHERE name = ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM labels";
        return _query;
      }
    };
  }

  @Override
  public long insertLabel(Label label) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      // Returns the row ID of the new label; a conflicting insert throws instead of returning.
      long _result = __insertionAdapterOfLabel.insertAndReturnId(label);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateLabel(Label label) {
    // Running count of changed rows; with a single Label it ends as the number of rows whose name
    // matched, or 0 when none did.
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle binds the label, executes the update and returns how many rows changed.
      _total +=__updateAdapterOfLabel.handle(label);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Label getLabelByName(final String name) {
    final String _sql = "SELECT * FROM labels WHERE name = ?";
    // Pooled query with one argument slot, released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, which matches no row, so the lookup returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column index is resolved by name once before any row is read; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfCreateData = _cursor.getColumnIndexOrThrow("create_date");
      final int _cursorIndexOfModification = _cursor.getColumnIndexOrThrow("modification");
      final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("picture");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("count");
      final int _cursorIndexOfShard = _cursor.getColumnIndexOrThrow("shard");
      final int _cursorIndexOfUnitStr = _cursor.getColumnIndexOrThrow("unit");
      final int _cursorIndexOfGap = _cursor.getColumnIndexOrThrow("gap");
      final int _cursorIndexOfPaperDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfConsumable = _cursor.getColumnIndexOrThrow("consumable");
      final int _cursorIndexOfBorderPath = _cursor.getColumnIndexOrThrow("border_path");
      final int _cursorIndexOfContinuity = _cursor.getColumnIndexOrThrow("continuity");
      final int _cursorIndexOfTmpPath = _cursor.getColumnIndexOrThrow("tmp_path");
      final Label _result;
      // Only the first matching row is read, and when no row matches the result is null.
      if (_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpCreateData;
        _tmpCreateData = _cursor.getString(_cursorIndexOfCreateData);
        final String _tmpPicture;
        _tmpPicture = _cursor.getString(_cursorIndexOfPicture);
        // name, create_date and picture go through the constructor, and every other field is then
        // set from its own column.
        _result = new Label(_tmpName,_tmpCreateData,_tmpPicture);
        _result.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _result.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _result.setModification(_cursor.getString(_cursorIndexOfModification));
        _result.setCount(_cursor.getInt(_cursorIndexOfCount));
        final boolean _tmpShard;
        final int _tmp;
        // Any nonzero stored value reads as true, so 1 or 2 gives true and 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfShard);
        _tmpShard = _tmp != 0;
        _result.setShard(_tmpShard);
        _result.setUnitStr(_cursor.getString(_cursorIndexOfUnitStr));
        _result.setGap(_cursor.getInt(_cursorIndexOfGap));
        _result.setPaperDirection(_cursor.getInt(_cursorIndexOfPaperDirection));
        _result.setConsumable(_cursor.getString(_cursorIndexOfConsumable));
        _result.setBorderPath(_cursor.getString(_cursorIndexOfBorderPath));
        final boolean _tmpContinuity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfContinuity);
        _tmpContinuity = _tmp_1 != 0;
        _result.setContinuity(_tmpContinuity);
        _result.setTmpPath(_cursor.getString(_cursorIndexOfTmpPath));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor closes before the query returns to the pool, whether or not the mapping threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Label> getAllLabels() {
    // Rows with the highest modification value come first, and rows whose modification is NULL
    // sort last under SQLite's descending order.
    final String _sql = "SELECT * FROM labels ORDER BY modification DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfCreateData = _cursor.getColumnIndexOrThrow("create_date");
      final int _cursorIndexOfModification = _cursor.getColumnIndexOrThrow("modification");
      final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("picture");
      final int _cursorIndexOfCount = _cursor.getColumnIndexOrThrow("count");
      final int _cursorIndexOfShard = _cursor.getColumnIndexOrThrow("shard");
      final int _cursorIndexOfUnitStr = _cursor.getColumnIndexOrThrow("unit");
      final int _cursorIndexOfGap = _cursor.getColumnIndexOrThrow("gap");
      final int _cursorIndexOfPaperDirection = _cursor.getColumnIndexOrThrow("direction");
      final int _cursorIndexOfConsumable = _cursor.getColumnIndexOrThrow("consumable");
      final int _cursorIndexOfBorderPath = _cursor.getColumnIndexOrThrow("border_path");
      final int _cursorIndexOfContinuity = _cursor.getColumnIndexOrThrow("continuity");
      final int _cursorIndexOfTmpPath = _cursor.getColumnIndexOrThrow("tmp_path");
      // Sized to the row count; a table with no rows gives an empty list rather than null.
      final List<Label> _result = new ArrayList<Label>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Label _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpCreateData;
        _tmpCreateData = _cursor.getString(_cursorIndexOfCreateData);
        final String _tmpPicture;
        _tmpPicture = _cursor.getString(_cursorIndexOfPicture);
        // Same mapping as getLabelByName, applied to every row in cursor order so the list keeps
        // the query's sort.
        _item = new Label(_tmpName,_tmpCreateData,_tmpPicture);
        _item.setWidth(_cursor.getInt(_cursorIndexOfWidth));
        _item.setHeight(_cursor.getInt(_cursorIndexOfHeight));
        _item.setModification(_cursor.getString(_cursorIndexOfModification));
        _item.setCount(_cursor.getInt(_cursorIndexOfCount));
        final boolean _tmpShard;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShard);
        _tmpShard = _tmp != 0;
        _item.setShard(_tmpShard);
        _item.setUnitStr(_cursor.getString(_cursorIndexOfUnitStr));
        _item.setGap(_cursor.getInt(_cursorIndexOfGap));
        _item.setPaperDirection(_cursor.getInt(_cursorIndexOfPaperDirection));
        _item.setConsumable(_cursor.getString(_cursorIndexOfConsumable));
        _item.setBorderPath(_cursor.getString(_cursorIndexOfBorderPath));
        final boolean _tmpContinuity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfContinuity);
        _tmpContinuity = _tmp_1 != 0;
        _item.setContinuity(_tmpContinuity);
        _item.setTmpPath(_cursor.getString(_cursorIndexOfTmpPath));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteLabelByName(final String name) {
    // The shared statement is acquired before the transaction begins and released only after it
    // ends, in the finally block.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLabelByName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null name binds NULL and deletes nothing, so the method returns 0.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      // Returns how many rows were deleted, which is 0 when no label has that name.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLabelByName.release(_stmt);
    }
  }

}
