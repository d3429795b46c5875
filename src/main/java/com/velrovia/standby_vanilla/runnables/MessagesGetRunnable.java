/*
 * Builds a per-box message listing from the message set the agent already holds, with no network
 * call. runAgent reads the sorted set from the agent. It keeps each message whose box equals the
 * request's box and whose state is not TRASH, and counts NEW messages along the way. It then
 * replaces mResponse with a new Response that carries the list, the requested box and that count.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * Retrieves a list of messages for a box
 * 
 */
public class MessagesGetRunnable extends AgentRunnable<MessagesGetRunnable.Request, MessagesGetRunnable.Response> {

    public MessagesGetRunnable(MobileAgent mAgent, Request request, Response response, StandByService service) {
        super(mAgent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {

        // A null set ends the run here, and mResponse is left as it was; with a no-arg Response,
        // the list, box and count all stay null.
        SortedSet<Message> allMessages = mAgent.getMessagesFromState();
        if(allMessages == null) {
            L.d("Got 0 messages from StandByAgent.getState()");
            return;
        }

        // Messages are appended in the sorted set's iteration order, so the list keeps that
        // ordering.
        List<Message> messages = new ArrayList<Message>();

        int unreadCount = 0;

        for(Message message : allMessages){
            // The box match is exact and case-sensitive, while the TRASH test ignores case.
            if(message.getBox().equals(mRequest.getBox()) && !message.getState().equalsIgnoreCase("TRASH")) {
                messages.add(message);
            }

            // Every message in the set is counted, whatever its box and even if trashed. Example:
            // with inbox/NEW, sent/NEW and inbox/READ and box inbox, the list holds two messages
            // and the count is 2.
            if(message.getState().equalsIgnoreCase("NEW")) {unreadCount++;}
        }

        L.d("MessagesGetRunnable, got {0} messages in total, got {1} for box {2}", allMessages.size(), messages.size(), mRequest.getBox());

        mResponse = new Response(messages, mRequest.getBox(), unreadCount);

    }


    public static class Response extends AgentResponse {

        private List<Message> mMessages;
        private String mBox;
        private Integer mUnreadCount;

        public Response() {
            this(null, null, null);
        }

        public Response(List<Message> messages, String box, Integer unreadCount) {
            mMessages = messages;
            mBox = box;
            mUnreadCount = unreadCount;
        }


        public List<Message> getMessages() {

            return mMessages;
        }

        public String getBox() {
            return mBox;
        }


        public Integer getUnreadCount() {
            return mUnreadCount;
        }

    }


    public static class Request extends AgentRequest {

        private String mBox;

        public Request(String box) {
            super();
            mBox = box;
        }

        public String getBox() {
            return mBox;
        }

    }

}
