/*
 * Drives MainActivity in the normal flavour through the same bridge messages the page sends, then
 * checks replies, window flags, started intents and saved prefs. Share intents arrive through
 * newIntent, and the page event is read back as the last JavaScript the WebView evaluated. Field
 * initializers give each test its own freshly started activity.
 */
package nl.bravovo.exosphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Start.start();
    private final MainActivity activity = controller.get();

    /**
     * Package-private so KioskTest can import it statically; true only when the
     * FLAG_KEEP_SCREEN_ON bit is set in the window attributes.
     */
    static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String call(String method, String options) throws InterruptedException {
        return Start.call(activity, method, options);
    }

    private String shareEvent(Intent intent) {
        controller.newIntent(intent);
        // Idling the main looper runs work posted by newIntent before the evaluated JavaScript is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing new was evaluated, this returns the same string object as the previous event,
        // which the assertSame checks below rely on.
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallReachesPluginAndReplyReachesPage() throws Exception {
        // Without a device owner, the normal flavour reports lock task as not permitted and not
        // locked, with defaultHome true.
        assertTrue(call("getKioskStatus", "{}").contains("{\"lockTaskPermitted\":false,\"locked\":false,\"defaultHome\":true}"));
        // A second start reads the app version that the first saved.
        Start.start();
    }

    @Test
    public void sharesReachThePageWithTheExtrasPresent() {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "See this")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/1"));
        // The reply's JSON escapes the slashes in the stream URI as \/, and the stream extra is
        // reported under the key "image".
        assertTrue(shareEvent(share).endsWith("\"window\", {\"subject\":\"Trip\",\"text\":\"See this\",\"image\":\"content:\\/\\/photos\\/1\"})"));
        // newIntent must replace the activity's intent, so getIntent returns the share itself.
        assertSame(share, activity.getIntent());
        String empty = shareEvent(new Intent(Intent.ACTION_SEND));
        // A share without extras still fires the event, with an empty object.
        assertEquals("window.Capacitor.triggerEvent(\"exosphere-share\", \"window\", {})", empty);
        // A VIEW intent evaluates no new script, so the last evaluated string is still the exact
        // object from the empty share.
        assertSame(empty, shareEvent(new Intent(Intent.ACTION_VIEW)));
        for (String type : new String[] {"text/plain", "image/png"}) {
            Intent sent = new Intent(Intent.ACTION_SEND).setType(type);
            // The manifest must route both text and image shares to MainActivity.
            assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        }
    }

    @Test
    public void pushIsNotConfiguredWithoutGoogleAppId() throws Exception {
        assertTrue(call("pushConfigured", "{}").contains("{\"configured\":false}"));
    }

    @Test
    public void applyDisplaySetsBrightnessScreenOnAndFullscreen() throws Exception {
        // Worked values: 0% becomes 0.01 rather than 0, 40% becomes 0.4, and 100% becomes
        // BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system.
        float[] brightness = {0.01f, 0.4f, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE};
        for (int i = 0; i < 3; i++) {
            call("applyDisplay", "{\"brightnessPercent\":" + new int[] {0, 40, 100}[i] + "}");
            assertEquals(brightness[i], activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        }
        // Calls that set only brightness leave the screen kept on and the window fullscreen.
        assertFalse(!keepsScreenOn(activity) || activity.getWindow().decorFitsSystemWindows());
        call("applyDisplay", "{\"keepAwake\":false,\"fullscreen\":false}");
        assertFalse(keepsScreenOn(activity) || !activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void kioskModeLocksAndUnlocksAndStatusReportsPermission() throws Exception {
        // Each reply must report the new lock state, and the kioskLock pref must be saved to match
        // it.
        assertTrue(call("setKioskMode", "{\"enabled\":true}").contains("\"locked\":true") && KioskPrefs.kioskLock(activity));
        assertTrue(call("setKioskMode", "{\"enabled\":false}").contains("\"locked\":false") && !KioskPrefs.kioskLock(activity));
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, "nl.bravovo.exosphere.Admin");
        // Making the app device owner and allowlisting its package for lock task is what turns
        // lockTaskPermitted to true.
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setLockTaskPackages(admin, new String[] {activity.getPackageName()});
        assertTrue(call("getKioskStatus", "{}").contains("\"lockTaskPermitted\":true"));
    }

    @Test
    public void openHomeSettingsStartsSettingsOrRejects() throws Exception {
        call("openHomeSettings", "{}");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // second call is rejected with the message.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("openHomeSettings", "{}").contains("\"message\":\"Home settings unavailable\""));
    }

    @Test
    public void bootStartsTheAppOnlyWhenStartAfterRebootIsEnabled() throws Exception {
        // The null pass sends the boot broadcast before anything is saved, so off is the default;
        // only the "true" pass should start MainActivity, and a null started intent means nothing
        // was started.
        for (String enabled : new String[] {null, "false", "true"}) {
            if (enabled != null) call("setStartAfterReboot", "{\"enabled\":" + enabled + "}");
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals("true".equals(enabled) ? MainActivity.class.getName() : null, started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void normalFlavourKeepsNoKioskDisplayOrLock() throws Exception {
        // This is the same saved lock KioskTest uses, but after resume the normal flavour neither
        // keeps the screen on, goes fullscreen nor locks.
        KioskPrefs.get(activity).edit().putBoolean("kioskLock", true).commit();
        controller.pause().resume();
        assertFalse(keepsScreenOn(activity) || !activity.getWindow().decorFitsSystemWindows());
        assertTrue(call("getKioskStatus", "{}").contains("\"locked\":false"));
    }
}
