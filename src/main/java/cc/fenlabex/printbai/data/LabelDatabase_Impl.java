/*
 * Builds the Room open helper for the labels table, the invalidation tracker that watches it, and
 * the one shared LabelDao. Room calls createOpenHelper when the database is built, and onOpen runs
 * on the first open.
 */
package cc.fenlabex.printbai.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.dao.label.LabelDaoImpl;

/**
 * The Room implementation of LabelDatabase, written by hand in the form Room generates (Room finds
 * it by the "_Impl" name). The table holds the columns LabelDaoImpl reads and writes.
 */
public final class LabelDatabase_Impl extends LabelDatabase {

    private volatile LabelDao labelDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1 and the identity hash "labels-1" are stored when the database is
        // created and checked on each later open. A mismatch at the same version makes Room refuse
        // to open.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // name is the primary key, so two templates with the same name conflict. The
                // integer columns are NOT NULL, while the text columns other than name may hold
                // null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`name` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `create_date` TEXT, `modification` TEXT, `picture` TEXT, `count` INTEGER NOT NULL, `shard` INTEGER NOT NULL, `unit` TEXT, `gap` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `consumable` TEXT, `border_path` TEXT, `continuity` INTEGER NOT NULL, `tmp_path` TEXT, PRIMARY KEY(`name`))");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                // Room calls this when it rebuilds the schema during a destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `labels`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // Room's query methods need mDatabase. The tracker call installs the triggers that
                // report changes to labels.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "labels-1");
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the labels table is watched.
        return new InvalidationTracker(this, "labels");
    }

    @Override
    public void clearAllTables() {
        // DELETE removes the rows and keeps the table.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `labels`");
    }

    @Override
    public LabelDao getLabelDao() {
        // The DAO is created on first use under a lock, and the volatile field publishes it to
        // other threads.
        if (labelDao == null) {
            synchronized (this) {
                if (labelDao == null) {
                    labelDao = new LabelDaoImpl(this);
                }
            }
        }
        return labelDao;
    }
}
