/*
 * Lists voice channels and starts a call screen for the chosen one. Every onResume checks the
 * audio permission, then either opens a new web socket channel connection and takes its channel
 * list, or shows an offline toast and finishes. The socket is closed on pause, on destroy and
 * after each list click, so a connection lasts only while the screen is in front. updateList
 * rebuilds the adapter from the list it is given, and a return from the call screen with RESULT_OK
 * changes the first-time flag passed to the next connection.
 */
package com.velrovia.standby_vanilla.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.VoipChannelListAdapter;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.model.VoipChannelListItem;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.OpenWebSocketChannelsConnection;
import com.velrovia.standby_vanilla.util.RequestPermissions;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public class VoipChannelsListActivity extends BaseActivity implements VoipChannelListAdapter.VoipChannelListAdapterListItemClickListener
{

	public final static String ROOM_ID = "roomId";
	public final static String ROOM_NAME = "roomName";

	private RecyclerView recyclerView;
	private ArrayList<VoipChannelListItem> channelList;
	private OpenWebSocketChannelsConnection webSocketConnection;
	private final static String TAG = "com.velrovia.standby_vanilla.app.VoipChannelsListActivity";
	/**
	 * Starts true and becomes false once the call screen returns RESULT_OK; it is read only when
	 * the next connection is created.
	 */
	private boolean isOpenedFirstTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voip_channels_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Channels");

		recyclerView = findViewById(R.id.voip_channels_list_recycler_view);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The request is asynchronous, so the connection below is still opened even if the
		// permission is granted later or denied.
		if(!CheckPermissions.checkAudioPermissions(this)) {
			RequestPermissions.requestAudioPermission(this);
		}

		if(hasInternetConnection()) {
			webSocketConnection = new OpenWebSocketChannelsConnection(this, isOpenedFirstTime);
			channelList = webSocketConnection.getChannelList();
		} else {
			Toast.makeText(this, getResources().getString(R.string.notification_footer_offline), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first result is checked, and a denial closes the screen because calls need the
		// microphone.
		if(requestCode == 102 && grantResults.length > 0) {
			if(grantResults[0] != PackageManager.PERMISSION_DENIED) {
				BusProvider.getBus().post(new VoipAppLogEvent()
						.setScreen("Rooms selection")
						.setText("User accepted permission " + permissions[0]));
			} else {
				BusProvider.getBus().post(new VoipAppLogEvent()
						.setScreen("Rooms selection")
						.setText("User rejected permission " + permissions[0]));
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// This runs before the following onResume, so the connection opened there already sees the
		// updated flag.
		if(resultCode == Activity.RESULT_OK) {
			isOpenedFirstTime = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (webSocketConnection != null && webSocketConnection.getmWebSocketClient() != null)
			webSocketConnection.closemWebSocketClient(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (webSocketConnection != null && webSocketConnection.getmWebSocketClient() != null)
			webSocketConnection.closemWebSocketClient(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any other item returns false, so it is left to default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(int clickItemIndex)
	{
		// Without audio permission the click only asks for it and the user must tap again after
		// granting it.
		if(!CheckPermissions.checkAudioPermissions(this)) {
			RequestPermissions.requestAudioPermission(this);
		} else {
			startVoipActivity(clickItemIndex);
		}

		// The socket is closed even when no call starts; the next onResume opens a new one.
		if (webSocketConnection.getmWebSocketClient() != null) // closing the connection between OnClickListeners
			webSocketConnection.closemWebSocketClient(true);
	}

	private boolean hasInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;

		if (cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}

		// Both results post a crouton through runOnUiThread, which runs at once when already on
		// the UI thread: croutons are cleared when connected, otherwise an offline alert is shown.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			runOnUiThread(() -> Crouton.clearCroutonsForActivity(this));
			return true;
		} else {
			runOnUiThread(() -> Crouton.showText(this, getResources().getString(R.string.offlinepanic), Style.ALERT));
			return false;
		}
	}

	public void startVoipActivity(int clickItemIndex)
	{
		Intent intent = new Intent(getBaseContext(), VoipActivity.class);
		String roomId, roomName;

		// Index -1 means the default call; any other index must be valid for the channelList taken
		// at the last resume.
		if (clickItemIndex != -1) { // if position == -1 it means default call
			roomId = channelList.get(clickItemIndex).getRoomId();
			roomName = channelList.get(clickItemIndex).getRoomName();
		} else {
			// The stored user id is used as the room id so the user joins their own room, with a
			// fixed fallback string when the preference is missing.
			String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_domain_id", "foobar");
			roomId = userId; // default call case - we join our own room
			roomName = getResources().getString(R.string.voip_default_channel_fixed_name);
		}

		intent.putExtra(ROOM_ID, roomId);
		intent.putExtra(ROOM_NAME, roomName);

		BusProvider.getBus().post(new VoipAppLogEvent()
				.setScreen("Rooms selection")
				.setText("Opening room: " + roomName + ", ID: " + roomId));

		// Request code 0 is not checked on return; any RESULT_OK clears the first-time flag.
		startActivityForResult(intent, 0);
	}

	public void updateList(ArrayList<VoipChannelListItem> newChannelList)
	{
		VoipChannelListAdapter adapter = new VoipChannelListAdapter(this::onListItemClick, newChannelList);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The divider is added only once, since adding a decoration on every update would stack
		// duplicate dividers.
		if (recyclerView.getItemDecorationCount() == 0) // in that case list is not decorated yet
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
