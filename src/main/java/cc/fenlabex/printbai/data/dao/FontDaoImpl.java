/*
 * Carries out the four FontDao operations against a Room database holding the fonts table. The
 * constructor builds a reusable insert adapter and a shared delete statement, both tied to the
 * database passed in, and the methods borrow them per call. Both writes run inside their own
 * transaction, which commits only after the statement succeeds. The two reads run a pooled query,
 * map every column of each row onto a FontBean by column name, and close the cursor and release
 * the query in a finally block.
 */
package cc.fenlabex.printbai.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import cc.fenlabex.printbai.data.module.FontBean;

import java.util.ArrayList;
import java.util.List;

public final class FontDaoImpl implements FontDao {

  /**
   * Database that every query and transaction in this class runs against; it is set once in the
   * constructor.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement and the FontBean column binding; insertFont goes through it so the
   * compiled statement is reused across calls.
   */
  private final EntityInsertionAdapter<FontBean> __insertionAdapterOfFontBean;

  /**
   * Reusable single-argument DELETE; deleteFontByName acquires it and must release it after each
   * call so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFontByName;

  public FontDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFontBean = new EntityInsertionAdapter<FontBean>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind positions below, from 1 for fontName to 7 for
        // fontImg. OR ABORT means a constraint violation cancels this statement and raises an
        // exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `fonts`(`fontName`,`totalFontImg`,`totalFontUrl`,`fontRemark`,`fontType`,`fontPath`,`fontImg`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FontBean value) {
        // Each nullable String is bound as SQL NULL when it is null, since a null cannot be bound
        // as a string; fontType at position 5 is numeric and is always bound.
        if (value.getFontName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getFontName());
        }
        if (value.getTotalFontImg() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTotalFontImg());
        }
        if (value.getTotalFontUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getTotalFontUrl());
        }
        if (value.getFontRemark() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getFontRemark());
        }
        statement.bindLong(5, value.getFontType());
        if (value.getFontPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getFontPath());
        }
        if (value.getFontImg() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getFontImg());
        }
      }
    };
    this.__preparedStmtOfDeleteFontByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fonts WHERE fontName = ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fonts";
        return _query;
      }
    };
  }

  @Override
  public long insertFont(FontBean fonts) {
    // The transaction wraps the insert, so a thrown exception skips setTransactionSuccessful and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the new row ID; an aborted insert throws here instead of returning a value.
      long _result = __insertionAdapterOfFontBean.insertAndReturnId(fonts);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public FontBean getFontByName(final String name) {
    final String _sql = "SELECT * FROM fonts WHERE fontName = ?";
    // Borrows a pooled query with one argument slot; it must be released in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name is bound as NULL, and because fontName = NULL is never true in SQL, that lookup
    // finds no row and the method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, so the mapping does not depend on the table's
      // column order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfFontName = _cursor.getColumnIndexOrThrow("fontName");
      final int _cursorIndexOfTotalFontImg = _cursor.getColumnIndexOrThrow("totalFontImg");
      final int _cursorIndexOfTotalFontUrl = _cursor.getColumnIndexOrThrow("totalFontUrl");
      final int _cursorIndexOfFontRemark = _cursor.getColumnIndexOrThrow("fontRemark");
      final int _cursorIndexOfFontType = _cursor.getColumnIndexOrThrow("fontType");
      final int _cursorIndexOfFontPath = _cursor.getColumnIndexOrThrow("fontPath");
      final int _cursorIndexOfFontImg = _cursor.getColumnIndexOrThrow("fontImg");
      final FontBean _result;
      // Only the first matching row is mapped, and any further rows with the same name are
      // ignored.
      if (_cursor.moveToFirst()) {
        _result = new FontBean();
        _result.setFontName(_cursor.getString(_cursorIndexOfFontName));
        _result.setTotalFontImg(_cursor.getString(_cursorIndexOfTotalFontImg));
        _result.setTotalFontUrl(_cursor.getString(_cursorIndexOfTotalFontUrl));
        _result.setFontRemark(_cursor.getString(_cursorIndexOfFontRemark));
        _result.setFontType(_cursor.getInt(_cursorIndexOfFontType));
        _result.setFontPath(_cursor.getString(_cursorIndexOfFontPath));
        _result.setFontImg(_cursor.getString(_cursorIndexOfFontImg));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FontBean> getAllFonts() {
    // Sorted by name in descending order, so for example Song, Hei and Arial come back in that
    // order.
    final String _sql = "SELECT * FROM fonts ORDER BY fontName DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFontName = _cursor.getColumnIndexOrThrow("fontName");
      final int _cursorIndexOfTotalFontImg = _cursor.getColumnIndexOrThrow("totalFontImg");
      final int _cursorIndexOfTotalFontUrl = _cursor.getColumnIndexOrThrow("totalFontUrl");
      final int _cursorIndexOfFontRemark = _cursor.getColumnIndexOrThrow("fontRemark");
      final int _cursorIndexOfFontType = _cursor.getColumnIndexOrThrow("fontType");
      final int _cursorIndexOfFontPath = _cursor.getColumnIndexOrThrow("fontPath");
      final int _cursorIndexOfFontImg = _cursor.getColumnIndexOrThrow("fontImg");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<FontBean> _result = new ArrayList<FontBean>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FontBean _item;
        _item = new FontBean();
        _item.setFontName(_cursor.getString(_cursorIndexOfFontName));
        _item.setTotalFontImg(_cursor.getString(_cursorIndexOfTotalFontImg));
        _item.setTotalFontUrl(_cursor.getString(_cursorIndexOfTotalFontUrl));
        _item.setFontRemark(_cursor.getString(_cursorIndexOfFontRemark));
        _item.setFontType(_cursor.getInt(_cursorIndexOfFontType));
        _item.setFontPath(_cursor.getString(_cursorIndexOfFontPath));
        _item.setFontImg(_cursor.getString(_cursorIndexOfFontImg));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteFontByName(final String name) {
    // The shared statement is acquired before the transaction begins and released in the finally
    // block after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFontByName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null name binds NULL, which matches no row, so the method returns 0.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      // This is the number of rows removed, which is 0 when no font has that name.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFontByName.release(_stmt);
    }
  }

}
