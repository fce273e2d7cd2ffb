/*
 * Mixed static helpers. They assign stable integer ids per group key, build a comma-separated "?"
 * list and pick the app locale, German or English. Others forward to GlobalApplication's premium
 * state and purchase query. The rest are a character XOR transform, the string assembly whose
 * result GlobalApplication passes to billing setup, and a simple OK dialog.
 */
package com.eldanor.sidebar.util;

import android.app.AlertDialog;
import android.content.Context;

import com.eldanor.sidebar.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

    private static int nextId = 0;
    private static Map<String, Integer> idMap = new HashMap<>();
    private static String keyPrefix = "";

    /**
     * Ids count up from 0 in first-seen order and are kept for the life of the process: "a", "b",
     * "a" give 0, 1, 0.
     */
    public static int getOrAssignId(String groupId) {
        if (idMap.containsKey(groupId)) {
            return idMap.get(groupId);
        }
        int id = nextId;
        nextId++;
        idMap.put(groupId, id);

        return id;
    }

    /**
     * reps 3 gives "?,?,?"; the capacity 2 * reps - 1 is exactly that length, and reps below 1
     * throws.
     */
    public static String repeatString(int reps) {
        if (reps < 1) {
            throw new RuntimeException("");
        }
        StringBuilder sb = new StringBuilder(reps * 2 - 1);
        sb.append("?");
        for (int i = 1; i < reps; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    public static Locale getAppLocale() {
        String lang = Locale.getDefault().getLanguage();
        // Any default language other than German maps to English.
        return ((lang != null) && lang.equalsIgnoreCase(Locale.GERMAN.getLanguage())) ? Locale.GERMAN : Locale.ENGLISH;
    }

    public static final boolean isPremium(Context context) {
        return ((GlobalApplication)context.getApplicationContext()).isPremium();
    }

    public static void refreshPurchases(Context context) {
        ((GlobalApplication)context.getApplicationContext()).queryPurchases();
    }

    /**
     * Reverses the prefix joined with the resource string, appends buildKey with the suffix, and
     * returns characters 22 to 413. A combined string shorter than 414 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getConfigValue(Context context, String suffix) {
        String bx = context.getString(R.string.part_x);
        String praefix = keyPrefix.concat(bx);
        String ase642 = org.apache.commons.lang3.StringUtils.reverse(praefix);
        String ase643 = ase642.concat(buildKey("", suffix));
        return ase643.substring(22, 414);
    }

    public static String xorWithDefaultKey(String text) {
        return xorString(text, 3);
    }

    private static String buildKey(String first, String second) {
        String joinedToken = first + getKeySeparator() + second;
        return xorString(joinedToken, 5);
    }

    private static String getKeySeparator() {
        return "";
    }

    /**
     * XORs each char with key; applying it twice with the same key restores the input.
     */
    public static String xorString(String text, int key) {
        char[] data = text.toCharArray();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
        }
        return String.valueOf(data);
    }

    public static void showMessage(Context context, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(msg);
        // The OK button has no listener, so it only dismisses the dialog.
        dialog.setPositiveButton(context.getString(android.R.string.ok), null);
        dialog.create().show();
    }
}
