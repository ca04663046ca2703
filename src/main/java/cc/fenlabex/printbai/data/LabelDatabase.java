package cc.fenlabex.printbai.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.Label;

/**
 * The saved label templates. One instance per process; its DAO must be called off the main thread.
 */
@Database(entities = {Label.class}, version = 1, exportSchema = false)
public abstract class LabelDatabase extends RoomDatabase {

    private static volatile LabelDatabase instance;

    // Opens the Room database for Label rows once per process. The application context is used so
    // that no activity is kept alive.
    public static LabelDatabase getInstance(Context context) {
        // Double-checked locking. The volatile field makes other threads see the instance only
        // once it is fully built.
        if (instance == null) {
            synchronized (LabelDatabase.class) {
                if (instance == null) {
                    // Room finds LabelDatabase_Impl by its name.
                    instance = Room.databaseBuilder(context.getApplicationContext(), LabelDatabase.class, "label.db").build();
                }
            }
        }
        return instance;
    }

    public abstract LabelDao getLabelDao();
}
