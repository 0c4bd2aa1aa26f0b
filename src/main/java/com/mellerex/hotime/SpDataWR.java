package com.mellerex.hotime;

import android.content.Context;
import android.content.SharedPreferences;

public class SpDataWR {
    private SharedPreferences sp;

    public SpDataWR(Context context, String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        sp = context.getSharedPreferences(name, 0);
    }

    /**
     * fuhao "s", "i" or "b" selects the type. Any other code returns null. value must match the
     * type, or the cast throws.
     */
    public Object getObject(String name, Object value, String fuhao) {

        switch (fuhao) {
            case "s":
                return sp.getString(name, (String) value);
            case "i":
                return sp.getInt(name, (Integer) value);
            case "b":
                return sp.getBoolean(name, (boolean) value);
        }
        return null;
    }

    /**
     * commit() writes synchronously on the calling thread. An unknown fuhao commits an empty edit.
     */
    public void putObject(String name, Object value, String fuhao) {
        SharedPreferences.Editor editor = sp.edit();
        switch (fuhao) {
            case "s":
                editor.putString(name, (String) value);
                editor.commit();
                return;
            case "i":
                editor.putInt(name, (Integer) value);
                editor.commit();
                return;
            case "b":
                editor.putBoolean(name, (boolean) value);
                editor.commit();
                return;
        }
        editor.commit();
    }
}
