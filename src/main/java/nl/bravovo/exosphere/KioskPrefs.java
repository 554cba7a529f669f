/*
 * Keeps the kiosk display and lock settings in one private preferences file. The plugin writes
 * these settings, and the activity reads them back on create, resume and focus.
 */
package nl.bravovo.exosphere;

import android.content.Context;
import android.content.SharedPreferences;

final class KioskPrefs {
    private static final String FILE = "exosphere_kiosk";

    private KioskPrefs() {}

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Display flags default to true and the reboot and lock flags default to false until they are
     * written.
     */
    static boolean fullscreen(Context context) { return get(context).getBoolean("fullscreen", true); }
    static boolean keepAwake(Context context) { return get(context).getBoolean("keepAwake", true); }
    static boolean startAfterReboot(Context context) { return get(context).getBoolean("startAfterReboot", false); }
    static boolean kioskLock(Context context) { return get(context).getBoolean("kioskLock", false); }
}
