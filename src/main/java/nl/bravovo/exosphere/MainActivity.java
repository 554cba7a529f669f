/*
 * Hosts the Capacitor web app and registers the native capabilities plugin. For kiosk builds, it
 * reapplies the saved keep-awake and fullscreen settings on create, focus and resume, and
 * re-enters lock task on resume when the lock flag is set. Incoming send intents are forwarded to
 * the web layer as a window event, and cookies are flushed on pause.
 */
package nl.bravovo.exosphere;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate so that the bridge created there includes
        // it.
        registerPlugin(MobileCapabilitiesPlugin.class);
        super.onCreate(savedInstanceState);
        if (isKiosk()) restoreKioskDisplay();
    }

    /**
     * Kiosk behaviour is selected by the package id alone: only builds whose id ends in ".kiosk"
     * restore the display settings or start lock task.
     */
    private boolean isKiosk() {
        return getPackageName().endsWith(".kiosk");
    }

    private void restoreKioskDisplay() {
        if (KioskPrefs.keepAwake(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyFullscreen(KioskPrefs.fullscreen(this));
    }

    /**
     * Also called by the plugin. With true, content draws behind the system bars and the bars are
     * hidden, and a swipe shows them only transiently. With false, window insets are restored and
     * the bars are shown.
     */
    void applyFullscreen(boolean fullscreen) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !fullscreen);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else controller.show(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can bring the system bars back, so the saved settings are reapplied each
        // time the window regains focus.
        if (hasFocus && isKiosk()) restoreKioskDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isKiosk()) restoreKioskDisplay();
        // Lock task is re-entered on every resume while the saved lock flag is set. Any
        // RuntimeException is swallowed so that the activity still resumes.
        if (isKiosk() && KioskPrefs.kioskLock(this)) {
            try {
                startLockTask();
            } catch (RuntimeException ignored) {}
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent calls return the latest share rather than
        // the launch intent.
        setIntent(intent);
        dispatchIncomingShare(intent);
    }

    /**
     * Acts only on ACTION_SEND, and only once the bridge exists. Missing extras are left out of
     * the payload, so a plain text share sends {"text":"..."}, and an image is sent as its URI
     * string.
     */
    private void dispatchIncomingShare(Intent intent) {
        if (bridge == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        try {
            JSONObject payload = new JSONObject();
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (subject != null) payload.put("subject", subject);
            if (text != null) payload.put("text", text);
            if (image != null) payload.put("image", image.toString());
            bridge.triggerJSEvent("exosphere-share", "window", payload.toString());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes WebView cookies to storage each time the activity pauses.
        CookieManager.getInstance().flush();
    }
}
