/*
 * Builds the Room open helper for the fonts table, the invalidation tracker that watches it, and
 * the one shared FontDao. Room calls createOpenHelper when the database is built, and onOpen runs
 * on the first open.
 */
package cc.fenlabex.printbai.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.dao.FontDaoImpl;

/**
 * The Room implementation of FontDatabase, written by hand in the form Room generates (Room finds
 * it by the "_Impl" name). The table holds the columns FontDaoImpl reads and writes.
 */
public final class FontDatabase_Impl extends FontDatabase {

    private volatile FontDao fontDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1 and the identity hash "fonts-1" are stored when the database is created
        // and checked on each later open. A mismatch at the same version makes Room refuse to
        // open.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // fontName is the primary key, so a second row with the same name conflicts with
                // the first.
                db.execSQL("CREATE TABLE IF NOT EXISTS `fonts` (`fontName` TEXT NOT NULL, `totalFontImg` TEXT, `totalFontUrl` TEXT, `fontRemark` TEXT, `fontType` INTEGER NOT NULL, `fontPath` TEXT, `fontImg` TEXT, PRIMARY KEY(`fontName`))");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                // Room calls this when it rebuilds the schema during a destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `fonts`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // Room's query methods need mDatabase. The tracker call installs the triggers that
                // report changes to fonts.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "fonts-1");
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the fonts table is watched, so observers of other tables are never notified.
        return new InvalidationTracker(this, "fonts");
    }

    @Override
    public void clearAllTables() {
        // DELETE removes the rows and keeps the table.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `fonts`");
    }

    @Override
    public FontDao getFontDao() {
        // The DAO is created on first use under a lock, and the volatile field publishes it to
        // other threads.
        if (fontDao == null) {
            synchronized (this) {
                if (fontDao == null) {
                    fontDao = new FontDaoImpl(this);
                }
            }
        }
        return fontDao;
    }
}
