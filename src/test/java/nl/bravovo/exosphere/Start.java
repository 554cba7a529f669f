package nl.bravovo.exosphere;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric, then posts each line of standard input to the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the run passed; failure traces go to standard error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start().get();
        System.out.println("Started " + activity.getPackageName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until the end of input; each reply, or null after the timeout, prints as one line.
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(post(activity, line));
        }
    }

    /** Starts MainActivity on a device that has a WebView. */
    static ActivityController<MainActivity> start() {
        // The shadow is given a current WebView package so the app sees a device that has one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Returns the reply that the bridge sends the page, or null. */
    static String post(MainActivity activity, String message) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        // Polls for up to 5 seconds, idling the main looper every 5 ms, since the reply can arrive
        // after postMessage returns.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // Each reply is a new string, so a reply equal to the one before still counts.
            if (last != before && last.startsWith("window.Capacitor.fromNative")) return last;
        }
        // null means no reply came within 5 seconds.
        return null;
    }

    /** Calls a MobileCapabilities method as the page does. */
    static String call(MainActivity activity, String method, String options) throws InterruptedException {
        // options is inserted as raw JSON; the callbackId is always 1, so calls must not overlap.
        return post(activity, "{\"callbackId\":\"1\",\"pluginId\":\"MobileCapabilities\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }
}
