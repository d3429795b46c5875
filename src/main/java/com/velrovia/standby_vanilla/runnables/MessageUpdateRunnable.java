/*
 * Sends a modified message to the server, then mirrors the change in the agent's cached message
 * set and asks the inbox and outbox to reload. The request carries both versions: the original
 * identifies the cached entry to remove, and the modified one is added back unless its state is
 * TRASH. The REST call retries once after a reconnect on 403. Otherwise it throws, and then the
 * response, cache and bus are left untouched.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.L;

import java.util.SortedSet;

import retrofit.RetrofitError;

public class MessageUpdateRunnable extends AgentRunnable<MessageUpdateRunnable.Request, MessageUpdateRunnable.Response> {

	public MessageUpdateRunnable(
			MobileAgent agent, 
			Request request,
			Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {
		
		// Try twice: on a 403 response reconnect and retry once.
		int tryCount = 2;
		
		do {
			try {
				RestApi.getInstance().getStandByApi().updateMessage(mRequest.getModifiedMessage());
				break;
			}
			catch (RetrofitError e) {
				// Reconnect if a new login is needed
				if (tryCount > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
					RestApi.getInstance().reconnect();
				}
				// Throw the exception
				else {
					throw e;
				}
			}
			
		} while (--tryCount > 0);
		
		// Set message object in the response
		mResponse.setMessage(mRequest.getModifiedMessage());

		// Update cache state!
		SortedSet<Message> messagesFromState = mAgent.getMessagesFromState();
		if (messagesFromState != null) {
			// Membership follows the sorted set's ordering, so the original must compare equal to
			// a cached entry.
			if (messagesFromState.contains(mRequest.getOriginalMessage())) {
				// remove original message
				messagesFromState.remove(mRequest.getOriginalMessage());
				// Removing first matters, because if the modified message compares equal to the
				// original, adding it while the original is still present would keep the old copy.
				// A trashed message, matched case-insensitively, is only removed.
				if (!mRequest.getModifiedMessage().getState().equalsIgnoreCase(MessageRefreshRunnable.STATE_TRASH)) {
					//add modified message
					messagesFromState.add(mRequest.getModifiedMessage());	
				}
			} else {
				L.e("You are trying to update a Message that does not exist!");
			}
		}
		// Writes back the same set instance that was changed above.
		mAgent.persistMessagesToState(messagesFromState);

		// Send a request to update the messages on both the Inbox and Outbox pages
		BusProvider.getBus().post(new MessagesGetRunnable.Request("inbox"));
		// Together with the inbox request above, one MessagesGetRunnable request per box is posted
		// on the bus so that both lists reload.
		BusProvider.getBus().post(new MessagesGetRunnable.Request("outbox"));
		
		
	}
	

	public static class Request extends AgentRequest {
		private Message mModifiedMessage;
        private Message mOriginalMessage;

		public Request(Message modifiedMessage, Message originalMessage) {
			mModifiedMessage = modifiedMessage;
            mOriginalMessage = originalMessage;
		}

		public Message getModifiedMessage() {
			return mModifiedMessage;
		}

        public Message getOriginalMessage() {
            return mOriginalMessage;
        }
	}
	
	/**
	 * Carries the modified message once the server update has succeeded.
	 */
	public static class Response extends AgentResponse {
		private Message mMessage;
		
		public Response() {
			this(null, null);
		}

		public Response(Message message) {
			this(null, message);
		}

		public Response(Throwable t, Message message) {
			super(t);
			mMessage = message;
		}

		public Message getMessage() {
			return mMessage;
		}

		public void setMessage(Message message) {
			mMessage = message;
		}
	}

}
