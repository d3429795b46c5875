/*
 * Sends one backend message through the REST API. If the first attempt returns 403, the API
 * reconnects and the send is retried once. Any other error, or a 403 on the retry, propagates to
 * the caller. Nothing is written to the response, so success is signalled only by runAgent
 * returning normally.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.Message;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import retrofit.RetrofitError;

public class MessageSendRunnable extends AgentRunnable<MessageSendRunnable.Request, MessageSendRunnable.Response> {

	public MessageSendRunnable(
			MobileAgent agent, 
			Request request,
			Response response, StandByService service) {
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable {

		// The message is taken from the request as given, and even a null one is passed straight
		// to the API.
		Message newMessage = mRequest.getMessage();
		Message result = new Message();

		// Try twice: on a 403 response reconnect and retry once.
		int tryCount = 2;

		do {
			try {

				// Send the message to the server
				RestApi.getInstance().getStandByApi().sendMessage(newMessage);
				break;

			} catch (RetrofitError e) {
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
	}


	/**
	 * Holds the message to send, and setMessage can replace it before the runnable runs.
	 */
	public static class Request extends AgentRequest {
		private Message message;

		public Request(Message message) {
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}

		public void setMessage(Message message) {
			this.message = message;
		}
	}

	public static class Response extends AgentResponse {
		public Response() {
			this(null);
		}

		public Response(Throwable t) {
			super(t);
		}
	}

}
