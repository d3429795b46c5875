/*
 * Reads the questions held in the mobile agent's state and drops each one whose state is TRASH. It
 * returns the rest through the Response and writes the same filtered list back to the agent's
 * state. No network call is made.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.LinkedList;
import java.util.List;

public class AlertGetRunnable extends AgentRunnable<AlertGetRunnable.Request, AlertGetRunnable.Response> {

    public AlertGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // Get questions from state
        List<Question> oldQuestions = mAgent.getQuestionsFromState();
        List<Question> newQuestions = new LinkedList<Question>();

        // A null stored list is treated as empty, so an empty list is both returned and persisted.
        if( oldQuestions != null )
        for (Question q : oldQuestions) {
            // Questions with a null state are kept; only an explicit TRASH state is removed.
            if (q.getState() != null && q.getState().equals(Question.STATE.TRASH))
                continue;
            newQuestions.add(q);
        }

        mResponse.setQuestions(newQuestions);
        // The filtered list is written back, so the persisted state no longer holds the trashed
        // questions.
        mAgent.persistQuestionsToState(newQuestions);
    }

    public static class Request extends AgentRequest {

    }

    public static class Response extends AgentResponse {
        private List<Question> mQuestions;

        /**
         * Leaves both the throwable and the questions null until setQuestions is called.
         */
        public Response() {
            this(null, null);
        }

        public Response(List<Question> o) {
            this(null, o);
        }

        public Response(Throwable throwable, List<Question> o) {
            super(throwable);
            mQuestions = o;
        }

        public List<Question> getQuestions() {
            return mQuestions;
        }

        public void setQuestions(List<Question> questions) {
            mQuestions = questions;
        }

    }

}
