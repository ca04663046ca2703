package cc.fenlabex.printbai.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.module.FontBean;

/**
 * The downloaded fonts. One instance per process; its DAO must be called off the main thread.
 */
@Database(entities = {FontBean.class}, version = 1, exportSchema = false)
public abstract class FontDatabase extends RoomDatabase {

    private static volatile FontDatabase instance;

    // Opens the Room database for FontBean rows once per process. The application context is used
    // so that no activity is kept alive.
    public static FontDatabase getInstance(Context context) {
        // Double-checked locking. The volatile field makes other threads see the instance only
        // once it is fully built.
        if (instance == null) {
            synchronized (FontDatabase.class) {
                if (instance == null) {
                    // Room finds FontDatabase_Impl by its name.
                    instance = Room.databaseBuilder(context.getApplicationContext(), FontDatabase.class, "font.db").build();
                }
            }
        }
        return instance;
    }

    public abstract FontDao getFontDao();
}
