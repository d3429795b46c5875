/*
 * Opens a WebSocket to the REST endpoint's /ws path as soon as it is constructed, asks the server
 * for the conference room list, subscribes to room updates and keeps the rooms in channelList.
 * Each incoming message is parsed in onMessage and merged into that list. The list is then handed
 * either to the owning VoipChannelsListActivity on its UI thread or to the registered
 * OnChannelListUpdate listener. Connection changes and errors are posted as VoipAppLogEvent
 * entries on the bus. A connection that never opens makes the channel list activity either start
 * the call screen or finish.
 */
package com.velrovia.standby_vanilla.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.model.VoipChannelListItem;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class OpenWebSocketChannelsConnection {

    private Activity activity;
    /**
     * Set only when the given activity is a VoipChannelsListActivity; it receives list updates,
     * the single-room redirect and the close handling.
     */
    private VoipChannelsListActivity voipChannelsListActivity;
    /**
     * Replaced by a fresh empty list on each connectWebSocket call and then filled in place by
     * onMessage; getChannelList returns this same list.
     */
    private ArrayList<VoipChannelListItem> channelList;

    public interface OnChannelListUpdate {
        public void onChannelListChange(ArrayList<VoipChannelListItem> list);
    }

    private WebSocketClient mWebSocketClient;
    private OnChannelListUpdate onChannelListUpdateListener;

    private final static String TAG = OpenWebSocketChannelsConnection.class.getCanonicalName();
    /**
     * Enables the single-room auto-redirect and chooses startVoipActivity(-1) over finish() when
     * the connection never opens.
     */
    private boolean isOpenedFirstTime;


    public OpenWebSocketChannelsConnection(Activity activity, boolean isOpenedFirstTime) {
        this.activity = activity;
        if (activity instanceof VoipChannelsListActivity) {
            this.voipChannelsListActivity = (VoipChannelsListActivity) activity;
        }
        this.isOpenedFirstTime = isOpenedFirstTime;
        connectWebSocket();
    }


    public void setOnChannelListUpdateListener(OnChannelListUpdate onChannelListUpdate) {
        this.onChannelListUpdateListener = onChannelListUpdate;
    }

    public ArrayList<VoipChannelListItem> getChannelList() {
        return channelList;
    }

    public void setChannelList(ArrayList<VoipChannelListItem> channelList) {
        this.channelList = channelList;
    }

    public void closemWebSocketClient(boolean needToClose) {
        if (needToClose) {
            mWebSocketClient.close();
        }
    }

    /**
     * Null when connectWebSocket returned before creating the client, for example when no endpoint
     * is set.
     */
    public WebSocketClient getmWebSocketClient() {
        return mWebSocketClient;
    }

    /**
     * Builds the server URI from the REST endpoint and creates the client with the session header
     * and callbacks. It attaches an SSL socket for wss URIs and starts connecting; any failure
     * before connect is logged and ends the method.
     */
    private void connectWebSocket() {
        URI serverUri = null;
        channelList = new ArrayList<VoipChannelListItem>();
        Map<String,String> headers = new HashMap<String,String>();
        try {
            String endpoint = RestApi.getInstance().getEndpoint();
            String host = null;
            if (endpoint != null) {
                // The http and https prefixes become ws and wss and /ws is appended, so an https
                // endpoint yields a wss URI on the /ws path.
                host = endpoint.replace("http://", "ws://");
                host = host.replace("https://", "wss://");
                host = host + "/ws";
            }
            Log.w(TAG, "Connecting to websocket on URL: "+host);
            if (host == null) {
                // A missing endpoint is turned into a URISyntaxException so it goes through the
                // same logging and early return as a malformed URI.
                throw new URISyntaxException("", "Endpoint not set");
            }
            serverUri = new URI(host);
            // The session token from RestApi is sent as the X-SESSION_ID handshake header.
            headers.put("X-SESSION_ID", RestApi.getInstance().getSessionToken());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            BusProvider.getBus().post(new VoipAppLogEvent()
                    .setScreen("Rooms selection")
                    .setText("Connection failed: " + e.getMessage()));
            return;
        }
        // Draft_17 selects the protocol draft used for the handshake, and 6 * 1000 = 6000 is the
        // connect timeout in milliseconds.
        mWebSocketClient = new WebSocketClient(serverUri, new Draft_17(), headers, 6 * 1000) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");

                // Both request ids are matched in onMessage: initialize marks the one-time room
                // list reply, and updates marks changes published on the conference topic.
                mWebSocketClient.send(" { \"type\":\"GET\", \"path\":\"conference/room\", \"id\":\"initialize\" }");
                mWebSocketClient.send("{\"type\":\"subscribe\",\"topic\":\"conference\", \"id\":\"updates\" }");

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Rooms selection")
                        .setText("[WebSocket]: Connected"));

            }

            @Override
            public void onMessage(String s) {
                try {
                    JSONObject jObject = new JSONObject(s);
                    Log.d("Voip websocket object", jObject.toString());
                    // messages without a "data" field only refresh the list as it is
                    if (jObject.has("data")) {
                        //if object message is not about data update then we have to ignore it. (just log to check in debug mode)
                        if(!jObject.has("data") || jObject.get("data") == null){
                            Log.e("Voip websocket", "Ignore [#1] incoming VoiP message: \"" + s + "\"");
                            return;
                        }

                        //if getting room list first-time
                        if (jObject.has("id") && jObject.get("id").equals("initialize")) {
                            // Each room becomes an item named by its name field, otherwise by the
                            // fixed default channel string for type default, otherwise by its id.
                            // Its count is the size of its participants array, or 0 when that
                            // array is absent. For example, {"id":"r1","type":"default"} appends
                            // r1 with the default name and count 0.
                            JSONArray jsonArray = jObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject childObject = jsonArray.getJSONObject(i);
                                JSONArray participantsArray = (childObject.has("participants")) ? childObject.getJSONArray("participants") : new JSONArray();
                                String roomId = (childObject.has("id")) ? childObject.getString("id") : "";
                                String roomName = (childObject.has("name")) ? childObject.getString("name") : (childObject.has("type") && childObject.get("type").equals("default")) ? activity.getResources().getString(R.string.voip_default_channel_fixed_name) : roomId;
                                channelList.add(new VoipChannelListItem(roomId, roomName, Integer.toString(participantsArray.length())));
                            }
                            // With exactly one room on the first opening, the user is taken
                            // straight into the room at index 0.
                            if (channelList.size() == 1 && isOpenedFirstTime) {
                                BusProvider.getBus().post(new VoipAppLogEvent()
                                        .setScreen("Rooms selection")
                                        .setText("Only one channel available with name: " + channelList.get(0).getRoomName() + ". Auto redirecting to it.."));
                                voipChannelsListActivity.startVoipActivity(0);
                            }
                        }
                        //if update on existing room list as a result of any changes from backend.
                        if (jObject.has("id") && jObject.get("id").equals("updates") && (jObject.get("type").equals("publish"))) {

                            // Here data is a single room object. Every item with the same id is
                            // replaced, and if none matches the room is appended, so an update for
                            // an unknown id grows the list by one. A message with id updates but
                            // no type field throws at the check above and ends in the catch block.
                            JSONObject childObject = jObject.getJSONObject("data");
                            JSONArray participantsArray = (childObject.has("participants")) ? childObject.getJSONArray("participants") : new JSONArray();
                            String roomId = (childObject.has("id")) ? childObject.getString("id") : "";
                            String roomName = (childObject.has("name")) ? childObject.getString("name") : (childObject.has("type") && childObject.get("type").equals("default")) ? activity.getResources().getString(R.string.voip_default_channel_fixed_name) : roomId;

                            boolean isExisting = false;
                            for (int j = 0; j < channelList.size(); j++) {
                                if (channelList.get(j).getRoomId().equals(roomId)) {
                                    channelList.set(j, new VoipChannelListItem(roomId, roomName, Integer.toString(participantsArray.length())));
                                    isExisting = true;
                                }
                            }
                            if (!isExisting)
                                channelList.add(new VoipChannelListItem(roomId, roomName, Integer.toString(participantsArray.length())));
                        }
                    }
                    // Reached for every message that parses without error, including ones without
                    // data, so the current list is re-delivered each time. runOnUiThread moves the
                    // activity update off the client's own callback thread.
                    if (activity instanceof VoipChannelsListActivity) {
                        voipChannelsListActivity.runOnUiThread(() -> voipChannelsListActivity.updateList(channelList));
                    } else {
                        setChannelList(channelList);
                        onChannelListUpdateListener.onChannelListChange(channelList);
                    }

                } catch (Throwable t) {
                    Log.e("Voip websocket", "Could not parse malformed JSON: \"" + s + "\"");
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Rooms selection")
                            .setText("Voip websocket: Could not parse malformed JSON: \"" + s + "\" \n" + "Error: " + t.getMessage()));
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Rooms selection")
                        .setText("[WebSocket]: Disconnected"));
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Rooms selection")
                        .setText("[WebSocket]: Error " + e.getMessage()));
            }

            @Override
            public void onWebsocketClosing(WebSocket ws, int code, String reason, boolean remote) {
                // Code -1 means the connection never opened. On first open the channel list starts
                // the call screen with -1; otherwise it finishes. Other activities keep their screen.
                if (code == -1 && activity instanceof VoipChannelsListActivity) {
                    if (isOpenedFirstTime)
                        voipChannelsListActivity.startVoipActivity(-1);
                    else
                        voipChannelsListActivity.finish();
                }
            }
        };
        // For wss URIs the client gets a socket from the default SSLSocketFactory. From API 24 on,
        // the HTTPS endpoint identification algorithm makes the TLS handshake check the server
        // certificate against the host name.
        if ("wss".equals(serverUri.getScheme())) {
            try {
                SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SSLParameters sslParameters = sslSocket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParameters);
                }
                mWebSocketClient.setSocket(sslSocket);
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Rooms selection")
                        .setText("Connection failed: " + e.getMessage()));
                // If the socket cannot be created, the method returns before connect, so the
                // client exists but never connects.
                return;
            }
        }
        // connect starts the connection in the background and returns at once; results arrive
        // through the callbacks above.
        mWebSocketClient.connect();
    }

}
