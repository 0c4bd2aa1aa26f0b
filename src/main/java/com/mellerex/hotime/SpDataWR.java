package com.mellerex.hotime;

import android.content.Context;
import android.content.SharedPreferences;

public class SpDataWR {
    private SharedPreferences sp;

    public SpDataWR(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * type "s", "i" or "b" selects the value's type. Any other code returns null. value must match the
     * type, or the cast throws.
     */
    public Object getObject(String name, Object value, String type) {

        switch (type) {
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
     * commit() writes synchronously on the calling thread. An unknown type commits an empty edit.
     */
    public void putObject(String name, Object value, String type) {
        SharedPreferences.Editor editor = sp.edit();
        switch (type) {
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
