package nl.bravovo.exosphere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Android sends the boot broadcast here; the app starts itself when start after reboot is saved. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (KioskPrefs.startAfterReboot(context)) {
            // A receiver has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
