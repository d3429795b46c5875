/*
 * Polls the server for messages newer than the cached state and converts them to the app's Message
 * model. Sender names are filled in from the cached "users" map, which is first refreshed by
 * running GroupsMembersRefreshRunnable synchronously. Messages that are new, in the inbox and not
 * already cached are counted and raise one system notification that opens the inbox page. The
 * response gets that count and the number of messages fetched in this run, and the fetched set is
 * handed to the agent to merge into its state.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit.RetrofitError;

public class MessageRefreshRunnable extends AgentRunnable<MessageRefreshRunnable.Request, MessageRefreshRunnable.Response> {

	public final static String TAG = MessageRefreshRunnable.class
			.getCanonicalName();

	/**
	 * MessageUpdateRunnable compares a message's state against STATE_TRASH to decide whether the
	 * updated message stays in the cache.
	 */
	public final static String STATE_NEW = "NEW";
	public final static String STATE_TRASH = "TRASH";
	public final static String STATE_READ = "READ";

	public MessageRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {

		// Collects only the messages that count as new for the notification.
		List<Message> result = new ArrayList<Message>();
		// get all existing messages from state
		SortedSet<Message> messagesFromState = mAgent.getMessagesFromState();

		// get all messages newer than the newest known message
		String since_timestamp = "";
		// The since value is the creation time of the sorted cached set's first element plus one,
		// so that message is not returned again. For example, 1500 becomes "1501". With an empty
		// or null cache, the empty string is sent.
		if (messagesFromState != null && !messagesFromState.isEmpty()) {
			since_timestamp = String
					.valueOf(messagesFromState.first().getCreationTime()+1);
			L.d("Getting messages since: " + since_timestamp);
		} else {
			L.d("Getting messages with 'since' parameter set to null: "
					+ since_timestamp);
		}

		SortedSet<com.velrovia.standby_vanilla.backend_entities.Message> newMessages = new TreeSet<com.velrovia.standby_vanilla.backend_entities.Message>();

		// Try twice: on a 403 response reconnect and retry once.
		int tryCount = 2;

		// A 403 on the first attempt reconnects and retries. Any other error, or a failure on the
		// second attempt, is rethrown.
		do {
			try {
				newMessages = RestApi.getInstance().getStandByApi()
						.getMessages(since_timestamp, "", 0);
				break;
			} catch (RetrofitError e) {
				// Reconnect if a new login is needed
				if (tryCount > 1 && e.getResponse() != null
						&& e.getResponse().getStatus() == 403) {
					RestApi.getInstance().reconnect();
				} else {
					// Throw the exception
					throw e;
				}
			}

		} while (--tryCount > 0);

		// Holds only the messages fetched in this run.
		SortedSet<Message> newAgentState = new TreeSet<Message>();

		// Ensures that names are filled in!
		(new GroupsMembersRefreshRunnable(mAgent,
				new GroupsMembersRefreshRunnable.Request(),
				new GroupsMembersRefreshRunnable.Response(), mService))
				.run();
		// Read after the synchronous refresh above. The anonymous TypeUtil subclass carries the
		// generic map type for deserialisation.
		Map<String, User> users = mAgent.getState()
				.get("users", new TypeUtil<Map<String, User>>() {
				});

		// Without a users map the run stops here: no names are set, no notification is shown, the
		// response counts keep the values it was created with, and nothing is merged into state.
		if (users == null) {
            return;
        }

		if (newMessages != null) {
			// go through all messages and set sender names
			// and determine the amount of new messages
			for (com.velrovia.standby_vanilla.backend_entities.Message msgFromServer : newMessages) {
				Message msg;
				msg = new Message(msgFromServer);
				newAgentState.add(msg);
				// Senders missing from the users map keep their name fields unset.
				User currentUser = users.get(msgFromServer.getSender());
				if (currentUser != null) {
					msg.setSenderFirstName(currentUser.getFirstName());
					msg.setSenderLastName(currentUser.getLastName());
				}

				// A message counts as new only if it is absent from the cache and its state is
				// "new" and its box is "inbox", both compared case-insensitively. A null state or
				// box excludes it.
				if ((messagesFromState == null || !messagesFromState
						.contains(msg))
						&& msgFromServer.getState() != null
						&& msgFromServer.getBox() != null
						&& msgFromServer.getState().equalsIgnoreCase("new")
						&& msgFromServer.getBox().equalsIgnoreCase("inbox")) {
					result.add(msg);
				}
			}

			if (result.size() != 0) {
				this.mResponse.setNewMessagesAmount(result.size());
				L.d("Got {0} new messages", newMessages.size());

				// display notification
				String title = mService.getResources().getQuantityString(R.plurals.message_notification_number_of_new, result.size(), result.size());
				// The title's count was passed twice: once to choose the plural form and once to
				// fill it in. The body text stays empty.
				String message = "";
				doNotification(title, message);
			} else {
				L.d("Got 0 new messages");
			}

		} else {
			L.d("Got 0 messages");
		}

		// set the number of all messages to the response!
		this.mResponse.setTotalMessagesAmount(newAgentState.size());
		// The total in the response counts the messages fetched in this run, not the whole cache.
		// The same set is then passed to mergeMessagesToState.
		this.mAgent.mergeMessagesToState(newAgentState);

	}

	/**
	 * Create notification.
	 */
	private void doNotification(String title, String message) {

		NotificationManager notificationManager = (NotificationManager) mService
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// notification channels for Android O and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Called on every notification. Creating a channel that already exists keeps the
			// user's settings for it.
			NotificationChannel channel = NotificationChannels.createNotificationInboxMessages();
			notificationManager.createNotificationChannel(channel);
		}

		Intent intent = new Intent(mService, MainActivity.class);
		// The extra names the page that MainActivity should open.
		intent.putExtra("navigate_to", "page_inbox");
		// Start in a new task and clear the activities on top of it
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A fixed request code of 43 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
		// replaces its extras on each call.
		PendingIntent pendingIntent = PendingIntent.getActivity(mService, 43, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id "inbox_messages" must name an existing channel for the notification to
		// appear on Android O and later.
		Notification notification = new NotificationCompat.Builder(mService, "inbox_messages")
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.drawable.ic_mail_grey600_36dp)
				.setContentIntent(pendingIntent)
				.build();

		// hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Send notification with default sound, vibration, light
		notification.defaults |= Notification.DEFAULT_ALL;

		// Send the notification to the system.
		// 101 is notification id, to be able to dismiss it automatically
		if (notificationManager != null) {
			// Reusing one id makes each new notification replace the previous one instead of
			// adding another.
			notificationManager.notify(101, notification);
		}

	}

	public static class Request extends AgentRequest {
	}

	/**
	 * Holds the response, with the amount of new messages.
	 *
	 */
	public static class Response extends AgentResponse {
		/**
		 * Number of new inbox messages found in the run, 0 when none.
		 */
		private int mNewMessagesAmount;
		private int mTotalMessagesAmount;

		public Response() {
			this(null, 0, 0);
		}

		public Response(int newMessagesAmount, int allMessages) {
			this(null, newMessagesAmount, allMessages);
		}

		/**
		 * The other constructors delegate here with a null throwable, which is passed on to
		 * AgentResponse.
		 */
		public Response(Throwable t, int newMessagesAmount, int allMessages) {
			super(t);

			mNewMessagesAmount = newMessagesAmount;
			mTotalMessagesAmount = allMessages;
		}

		public int getNewMessagesAmount() {
			return mNewMessagesAmount;
		}

		public void setNewMessagesAmount(int newMessagesAmount) {
			mNewMessagesAmount = newMessagesAmount;
		}

		public int getTotalMessagesAmount() {
			return mTotalMessagesAmount;
		}

		public void setTotalMessagesAmount(int allMessages) {
			mTotalMessagesAmount = allMessages;
		}

	}
}
