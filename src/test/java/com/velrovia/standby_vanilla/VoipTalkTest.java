/*
 * Joins a voice channel and takes the floor as a logged-in user. The test opens the channel list,
 * waits for two channels and picks the first. It then opens the call screen from the intent that
 * pick started, and waits for the presence log to report the WebSocket connection. Finally it
 * holds a press on the microphone icon and waits for the speaker's name to appear.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Joining a channel from the channel list, connecting the call and claiming the floor by pressing the microphone. */
public class VoipTalkTest extends StandByTestCase {

    @Test
    public void claimsTheFloorInAConnectedCall() {
        loggedIn("anna", "1111");
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);

        ActivityController<VoipChannelsListActivity> list = start(VoipChannelsListActivity.class, null);
        RecyclerView channels = list.get().findViewById(R.id.voip_channels_list_recycler_view);
        // Index 0 is clicked next, so this waits until the adapter exists and holds both channels.
        waitUntil(() -> channels.getAdapter() != null && channels.getAdapter().getItemCount() == 2, 10);
        list.get().onListItemClick(0);
        // The list only records the intent it started, so the call screen is built from that
        // recorded intent.
        ActivityController<VoipActivity> voip = start(VoipActivity.class, shadowOf(list.get()).getNextStartedActivity());

        // The empty default stands for no log stored yet.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(context)
                .getString(StandByService.PRESENCE_EVENTS_LOG, "").contains("Voip [WebSocket]: Connected"), 10);
        assertEquals(context.getString(R.string.voip_label_disconnect), ((TextView) voip.get().findViewById(R.id.voip_status_text)).getText().toString());

        // Only ACTION_DOWN is sent, with no ACTION_UP, so the press stays held while the floor is
        // claimed.
        voip.get().findViewById(R.id.voip_connecting_icon).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TextView talking = voip.get().findViewById(R.id.voip_users_names);
        waitUntil(() -> talking.getVisibility() == View.VISIBLE && talking.getText().toString().startsWith("Anna de Vries"), 10);
        voip.pause().stop().destroy();
        list.pause().stop().destroy();
    }
}
