/*
 * Reads and writes one private SharedPreferences file for the login, the parental PIN and the set
 * of favourite live channels. Every write uses apply, so the new value is seen at once in memory
 * and saved to disk in the background.
 */
package com.evralio.play.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** The app's saved settings: login, favourite channels and the parental PIN. */
public class PreferenceHelper {
    private static final String KEY_USER = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_FAVORITES = "favorite_live";
    private static final String KEY_PIN = "parental_pin";

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("ltv_prefs", Context.MODE_PRIVATE);
    }

    public void setCredentials(String username, String password) {
        prefs.edit().putString(KEY_USER, username).putString(KEY_PASSWORD, password).apply();
    }

    /**
     * A login that was never saved reads back as empty strings, never null.
     */
    public String getUsername() { return prefs.getString(KEY_USER, ""); }
    public String getPassword() { return prefs.getString(KEY_PASSWORD, ""); }

    public void setParentalPin(String pin) { prefs.edit().putString(KEY_PIN, pin).apply(); }

    /**
     * Works on a copy, because the set that getStringSet returns must not be changed in place.
     * Stream IDs are kept as decimal strings, so 102 is stored as "102".
     */
    private Set<String> favorites() {
        return new HashSet<>(prefs.getStringSet(KEY_FAVORITES, new HashSet<>()));
    }

    public boolean isFavoriteLive(int streamId) {
        return favorites().contains(String.valueOf(streamId));
    }

    /**
     * Adding an ID that is already there, or removing one that is absent, leaves the set
     * unchanged.
     */
    public void addFavoriteLive(int streamId) {
        Set<String> f = favorites();
        f.add(String.valueOf(streamId));
        prefs.edit().putStringSet(KEY_FAVORITES, f).apply();
    }

    public void removeFavoriteLive(int streamId) {
        Set<String> f = favorites();
        f.remove(String.valueOf(streamId));
        prefs.edit().putStringSet(KEY_FAVORITES, f).apply();
    }

    /**
     * Removes everything in the file, including the favourites and the PIN, not just the login.
     */
    public void clearAll() { prefs.edit().clear().apply(); }
}
