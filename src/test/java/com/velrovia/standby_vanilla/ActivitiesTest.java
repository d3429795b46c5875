/*
 * Launches every activity the app's manifest declares, under Robolectric and after a login, and
 * collects each crash or unexpected self-finish into one list. Each activity gets its intent
 * extras from a map keyed by simple class name. Before the loop, the package info is given a
 * signature and every requested permission is granted, so activities that read signatures or check
 * permissions take their normal path. The single assertion compares the joined failure list with
 * the empty string, so one run reports every broken activity instead of stopping at the first.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.velrovia.standby_vanilla.app.CallingActivity;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.model.Slot_Old;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every activity of the manifest starts for a logged-in user, with the extras its callers pass. */
public class ActivitiesTest extends StandByTestCase {

    @Test
    public void everyActivityOfTheManifestStarts() throws Exception {
        loggedIn("anna", "1111");

        // Keys are simple class names, matched through getSimpleName in the loop; an activity
        // without an entry gets an empty Intent.
        Map<String, Intent> intents = new HashMap<>();
        Bundle slot = new Bundle();
        // A default Slot_Old writes its fields into the bundle, which gives the edit screen the
        // slot extras it reads.
        new Slot_Old().putInExtras(slot);
        intents.put("AgendaEditActivity", new Intent().putExtras(slot).putExtra("isnew", true)
                .putExtra("now", System.currentTimeMillis() / 1000));
        intents.put("AlarmDetailsActivity", new Intent().putExtra("incident_id", "inc1"));
        intents.put("AssemblyActivity", new Intent().putExtra("active", false));
        intents.put("CallingActivity", new Intent().putExtra("uuid", "bram").putExtra("tel", "+31612345672"));
        intents.put("FullScreenImage", new Intent().putExtra("fullscreen_image_url", endpoint() + "/none.png"));
        intents.put("GroupsDetailsActivity", new Intent().putExtra("groupId", "g1").putExtra("time", 0L));
        intents.put("IncomingAlarmActivity", new Intent().putExtra("incidentId", "inc1").putExtra("priority", 1)
                .putExtra("sender", "bram").putExtra("message", "Brand").putExtra("location", "Kazerne Noord"));
        intents.put("PresenceLocationActivity", new Intent().putExtra("currentLocationName", "Kazerne Noord"));
        intents.put("VoipActivity", new Intent().putExtra("roomId", "noord").putExtra("roomName", "Ploeg Noord"));
        intents.put("ProfileActivity", new Intent().putExtra("uuid", "bram"));
        intents.put("MessageComposeActivity", new Intent().putExtra("messagereplysubject", "Hello")
                .putStringArrayListExtra("receivers", new ArrayList<>(Arrays.asList("bram"))));
        // Only these two activities may already be finishing right after start; any other
        // finishing activity is recorded as a failure.
        List<Class<?>> finishAtOnce = Arrays.asList(LoaderActivity.class, CallingActivity.class);

        // An installed app is signed (AppLogsActivity lists the signatures); the user granted its permissions.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("00")};
        // The signature was set on the mutable info first, so this fetch carries it;
        // GET_ACTIVITIES fills app.activities for the loop and GET_PERMISSIONS fills
        // requestedPermissions for the grant.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        shadowOf((Application) context).grantPermissions(app.requestedPermissions);

        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : app.activities) {
            // Skips entries whose class name lies outside the app's package, so only the app's own
            // screens are launched.
            if (!info.name.startsWith(context.getPackageName())) continue;
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            // getOrDefault builds a fresh default Intent on each pass, so setClass never changes
            // an intent that another activity also uses.
            Intent intent = intents.getOrDefault(cls.getSimpleName(), new Intent()).setClass(context, cls);
            try {
                ActivityController<? extends Activity> activity = start(cls, intent);
                // Runs the work the activity posted during start, so a finish called from a posted
                // callback is seen by the check below.
                shadowOf(Looper.getMainLooper()).idle();
                if (activity.get().isFinishing() && !finishAtOnce.contains(cls)) failures.add(info.name + " finished");
                // Drives the rest of the lifecycle so teardown code runs too; an error there lands
                // in the catch just like a start error.
                activity.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                t.printStackTrace();
                failures.add(info.name + ": " + t);
                try {
                    shadowOf(Looper.getMainLooper()).idle(); // what the broken activity left queued
                } catch (Throwable ignored) {
                }
            }
        }
        // Comparing with "" makes a failure message that lists every failing activity, one per
        // line.
        assertEquals("", String.join("\n", failures));
    }
}
