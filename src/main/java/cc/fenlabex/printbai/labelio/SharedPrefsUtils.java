/*
 * Stores and reads single values in the private preferences file share_data. The typed getter or
 * setter is chosen from the runtime class of the value or default. put writes through apply when
 * it can and through commit otherwise.
 */
package cc.fenlabex.printbai.labelio;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtils {
    public static Object get(Context context, String name, Object defaultValue) {
        String PREFERENCE_NAME = "share_data";
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Object value = null;
        // Only String, Integer, Boolean, Float and Long defaults are handled; a null or other
        // default returns null without reading. If a key was stored under another type,
        // SharedPreferences throws ClassCastException.
        if (defaultValue instanceof String) {
            value = sp.getString(name, (String) defaultValue);

        } else if (defaultValue instanceof Integer) {
            value = sp.getInt(name, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(name, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = sp.getFloat(name, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = sp.getLong(name, (Long) defaultValue);
        }
        return value;
    }

    public static void put(Context context, String name, Object value) {
        String PREFERENCE_NAME = "share_data";
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(name, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else {
            // Any other type is stored as its toString text and must be read back with a String
            // default. A null value throws NullPointerException here.
            editor.putString(name, value.toString());
        }
        EditorCompat.applyEdits(editor);
    }

    private static class EditorCompat {
        /**
         * Resolved once, when EditorCompat is first used, and reused for every write.
         */
        private static final Method applyMethod = findApplyMethod();

        private EditorCompat() {

        }

        private static Method findApplyMethod() {
            try {
                Class cls = SharedPreferences.Editor.class;
                // Looks up the public apply method that takes no arguments; null means the method
                // is absent.
                return cls.getMethod("apply", new Class[0]);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        public static void applyEdits(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // apply updates memory at once and writes to disk in the background. Returning
                    // here skips the commit.
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            // falls back to a synchronous commit when apply is unavailable or fails
            editor.commit();
        }
    }

}
