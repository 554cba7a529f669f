/*
 * Exposes native device controls to the web layer as the MobileCapabilities plugin. Display and
 * kiosk calls first persist their flags through KioskPrefs, so MainActivity can reapply them
 * later, and then change the window or lock task state on the UI thread. Kiosk calls answer with a
 * status object describing the lock task permission, the current lock state and the default-home
 * state.
 */
package nl.bravovo.exosphere;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MobileCapabilities")
public class MobileCapabilitiesPlugin extends Plugin {
    @PluginMethod
    public void pushConfigured(PluginCall call) {
        // getIdentifier returns 0 when this package has no string named google_app_id, which
        // yields configured false.
        int id = getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName());
        JSObject result = new JSObject();
        result.put("configured", id != 0);
        call.resolve(result);
    }

    @PluginMethod
    public void applyDisplay(PluginCall call) {
        Integer brightness = call.getInt("brightnessPercent");
        // Boolean.TRUE.equals turns a null value from the call into false instead of throwing on
        // unboxing.
        boolean keepAwake = Boolean.TRUE.equals(call.getBoolean("keepAwake", true));
        boolean fullscreen = Boolean.TRUE.equals(call.getBoolean("fullscreen", true));
        // The values are saved before being applied so that MainActivity restores the same state
        // on later resumes and focus changes.
        KioskPrefs.get(getContext()).edit().putBoolean("keepAwake", keepAwake).putBoolean("fullscreen", fullscreen).apply();
        Activity activity = getActivity();
        // Window attributes and flags are changed on the UI thread, and the call resolves only
        // after they are set.
        activity.runOnUiThread(() -> {
            var params = activity.getWindow().getAttributes();
            // A null value, or any value of 100 or more, returns control to the system brightness.
            // A value of 40 becomes 0.4, and 0 or a negative value is raised to 1, giving 0.01.
            params.screenBrightness = brightness == null || brightness >= 100 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(brightness, 1) / 100f;
            activity.getWindow().setAttributes(params);
            if (keepAwake) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Fullscreen is applied only when the host is MainActivity.
            if (activity instanceof MainActivity) ((MainActivity) activity).applyFullscreen(fullscreen);
            call.resolve();
        });
    }

    @PluginMethod
    public void setStartAfterReboot(PluginCall call) {
        KioskPrefs.get(getContext()).edit().putBoolean("startAfterReboot", Boolean.TRUE.equals(call.getBoolean("enabled", false))).apply();
        call.resolve();
    }

    @PluginMethod
    public void setKioskMode(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // The saved flag makes MainActivity.onResume start lock task again after the app comes
        // back to the foreground.
        KioskPrefs.get(getContext()).edit().putBoolean("kioskLock", enabled).apply();
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                if (enabled) activity.startLockTask();
                else activity.stopLockTask();
            } catch (RuntimeException ignored) {}
            call.resolve(status());
        });
    }

    @PluginMethod
    public void getKioskStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void openHomeSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            // Any RuntimeException rejects the call, such as when no activity handles home
            // settings.
            call.reject("Home settings unavailable");
        }
    }

    /**
     * lockTaskPermitted reports whether device policy allows this package to lock. locked is true
     * in any lock task mode, whether pinned or locked. defaultHome is true only when HOME resolves
     * directly to this package, so an unresolved chooser gives false.
     */
    private JSObject status() {
        Context context = getContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        JSObject result = new JSObject();
        result.put("lockTaskPermitted", dpm != null && dpm.isLockTaskPermitted(context.getPackageName()));
        result.put("locked", am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
        result.put("defaultHome", resolved != null && resolved.activityInfo != null && context.getPackageName().equals(resolved.activityInfo.packageName));
        return result;
    }
}
