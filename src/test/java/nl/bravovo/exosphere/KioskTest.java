/*
 * Runs MainActivity under Robolectric against the kiosk flavour's build output and checks that
 * kiosk behaviour comes from saved settings when the activity resumes. Every test gets a freshly
 * started activity from Start.start, and page calls go through Start.call as bridge messages.
 */
package nl.bravovo.exosphere;

import static nl.bravovo.exosphere.MainActivityTest.keepsScreenOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(KioskTest.Runner.class)
public class KioskTest {
    /** Runs on the kiosk flavour's build that android.sh packs. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = super.getBuildSystemApiProperties();
            // Every build-system property value has "/normal/" swapped for "/kiosk/", so the
            // resource, manifest and asset paths point at the kiosk output; values without
            // "/normal/" pass through unchanged.
            properties.replaceAll((key, value) -> value.toString().replace("/normal/", "/kiosk/"));
            return properties;
        }
    }

    private final ActivityController<MainActivity> controller = Start.start();
    private final MainActivity activity = controller.get();

    @Test
    public void savedDisplayIsAppliedOnCreateAndResume() throws Exception {
        assertEquals("nl.bravovo.exosphere.kiosk", activity.getPackageName());
        // Before any call the kiosk build already keeps the screen on and does not fit system
        // windows, i.e. it is fullscreen.
        assertFalse(!keepsScreenOn(activity) || activity.getWindow().decorFitsSystemWindows());
        Start.call(activity, "applyDisplay", "{\"keepAwake\":false,\"fullscreen\":false}");
        // Pausing and resuming checks that the saved choice is reapplied on resume, not only at
        // the moment of the call.
        controller.pause().resume();
        assertFalse(keepsScreenOn(activity) || !activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void savedKioskLockStartsLockTaskOnResume() throws Exception {
        // The pref is written directly rather than through setKioskMode, so only resume can start
        // lock task; commit saves synchronously before resume runs.
        KioskPrefs.get(activity).edit().putBoolean("kioskLock", true).commit();
        controller.pause().resume();
        assertTrue(Start.call(activity, "getKioskStatus", "{}").contains("\"locked\":true"));
    }
}
