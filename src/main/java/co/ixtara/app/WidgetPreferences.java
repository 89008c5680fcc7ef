/*
 * Keeps four widget slots, named first to fourth, in the private "widget" SharedPreferences file,
 * each slot as two keys built from its name: "<slot>_id" for the book id and "<slot>_cover" for
 * the cover string. Every public getter and setter passes its slot name to one of four private
 * helpers, so the key naming lives in one place. One instance exists per application context.
 * Writes use commit, which blocks until the value is written.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The home-screen widget's four book slots, each a book id and a cover file. An empty slot is id
 * -1 with no cover.
 */
public class WidgetPreferences {

    private static WidgetPreferences instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized WidgetPreferences getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context replaces the instance, so it never keeps an
        // old context.
        if (instance == null || instance.context != app) {
            instance = new WidgetPreferences(app);
        }
        return instance;
    }

    private WidgetPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    private int getId(String slot) {
        // -1 when the slot was never set, the empty-slot id; for example getThirdBookId on fresh
        // preferences returns -1.
        return preferences.getInt(slot + "_id", -1);
    }

    private void setId(String slot, int id) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        preferences.edit().putInt(slot + "_id", id).commit();
    }

    private String getCover(String slot) {
        // null when no cover is stored, the other half of an empty slot.
        return preferences.getString(slot + "_cover", null);
    }

    private void setCover(String slot, String cover) {
        // Passing null removes the key, so getCover then returns null again.
        preferences.edit().putString(slot + "_cover", cover).commit();
    }

    public int getFirstBookId() {
        return getId("first");
    }

    public void setFirstBookId(int id) {
        setId("first", id);
    }

    public String getFirstBookCover() {
        return getCover("first");
    }

    public void setFirstBookCover(String cover) {
        setCover("first", cover);
    }

    public int getSecondBookId() {
        return getId("second");
    }

    public void setSecondBookId(int id) {
        setId("second", id);
    }

    public String getSecondBookCover() {
        return getCover("second");
    }

    public void setSecondBookCover(String cover) {
        setCover("second", cover);
    }

    public int getThirdBookId() {
        return getId("third");
    }

    public void setThirdBookId(int id) {
        setId("third", id);
    }

    public String getThirdBookCover() {
        return getCover("third");
    }

    public void setThirdBookCover(String cover) {
        setCover("third", cover);
    }

    public int getFourthBookId() {
        return getId("fourth");
    }

    public void setFourthBookId(int id) {
        setId("fourth", id);
    }

    public String getFourthBookCover() {
        return getCover("fourth");
    }

    public void setFourthBookCover(String cover) {
        setCover("fourth", cover);
    }
}
