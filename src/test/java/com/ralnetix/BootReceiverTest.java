/*
 * Tests the BootReceiver registered in the manifest under Robolectric. Each test registers
 * promoted apps in Main, hands package broadcasts straight to the receiver, and reads what reached
 * the game from the lines that the UnityPlayer stub logs under "Unity". Installing a promoted app
 * is reported and then its launcher activity is started; an update or a removal is only reported.
 * A package never added to Main gives no message and starts no activity.
 */
package com.ralnetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the intent to the BootReceiver registered from the manifest for its action, as Android would. */
    private void broadcast(String action, String packageName) {
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // If several wrappers match, the last one wins; if none matches, receiver stays null
            // and the call below throws NullPointerException, which fails the test.
            if (wrapper.broadcastReceiver instanceof BootReceiver && wrapper.intentFilter.hasAction(action)) {
                receiver = wrapper.broadcastReceiver;
            }
        }
        // The data URI has the package: scheme, like the one on Android's package broadcasts.
        receiver.onReceive(app, new Intent(action, Uri.parse("package:" + packageName)));
    }

    private static List<String> gameMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void promotedAppInstalledIsLaunchedAndReported() throws Exception {
        ComponentName launcher = new ComponentName("com.example.tower", "com.example.tower.Start");
        // Robolectric's package manager knows no activity for the package until one is added, and
        // the MAIN plus LAUNCHER filter lets a launcher lookup find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Main.addPackage("com.example.tower", "Tower");

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.tower");

        // Each message is title|action|package, in the game's language. The install line has a
        // space before the package name and the launch line has none; the comparison is exact, so
        // both texts must match as written.
        assertEquals(List.of("Main.OnAppMessage: Tower|安装应用| com.example.tower",
                "Main.OnAppMessage: Tower|启动应用|com.example.tower"), gameMessages());
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void promotedAppUpdatedOrRemovedIsReported() {
        // No launcher activity is registered, because only an install leads to a launch.
        Main.addPackage("com.example.farm", "Farm");

        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.farm");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.farm");

        assertEquals(List.of("Main.OnAppMessage: Farm|更新应用|com.example.farm",
                "Main.OnAppMessage: Farm|卸载应用|com.example.farm"), gameMessages());
    }

    @Test
    public void appNotPromotedIsNotReported() {
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");

        assertEquals(List.of(), gameMessages());
        // Besides sending no message, the receiver must start nothing for a package that is not
        // promoted.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
