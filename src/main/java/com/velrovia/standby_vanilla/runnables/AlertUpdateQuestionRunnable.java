/*
 * Pushes an edited alert to the backend and then swaps it into the agent's cached question list.
 * runAgent sends the modified question under the original's ID, reconnecting once on HTTP 403 and
 * carrying on after HTTP 400. It then replaces the original with the modified question in a sorted
 * copy of the cache. The rebuilt cache keeps only questions that have a state and are not trashed.
 * The cache is then persisted, and an AlertGetRunnable.Request is posted on the bus so the alert
 * list is loaded again.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.L;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import retrofit.RetrofitError;

public class AlertUpdateQuestionRunnable extends AgentRunnable<AlertUpdateQuestionRunnable.Request, AlertUpdateQuestionRunnable.Response> {

    public AlertUpdateQuestionRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // A 403 on the first call reconnects and retries; a 403 on the second call is rethrown. A
        // 400 on the first call logs and loops once more, and a 400 on the second logs and ends
        // the loop. In both 400 cases the local update below still runs.
        int tries = 2;
        Question question = mRequest.getModifiedQuestion();

        // update the question at the backend
        do {
            try {
                // The modified question is sent under the ID of the original question
                RestApi.getInstance().getStandByApi().updateAlert(mRequest.getOriginalQuestion().getQuestionID(), mRequest.getModifiedQuestion());
                tries = 0;
            } catch (RetrofitError e) {
                if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect(); // e.g. RetrofitError: 403 FORBIDDEN shall cause a reconnect
                } else if (e.getResponse() != null && e.getResponse().getStatus() == 400) {
                    // the question may no longer exist at the backend, so just update the local cache anyway.
                    System.out.println("Updating the alert question returned HTTP 400 (e.g. when message doesnt exist any more), so delete it locally (agent state) anyway.");
                } else {
                    throw e;
                }
            }
        } while (--tries > 0);



        // The response gets the modified question even when the backend answered 400.
        mResponse.setQuestion(question);

        // Update locally stored questions as well
        List<Question> storedQuestions = mAgent.getQuestionsFromState();
        if (storedQuestions != null) {
            // TreeSet orders and matches by Question's compareTo, so contains and remove find the
            // original by ordering rather than equals, and questions that compare equal collapse
            // into one.
            TreeSet<Question> buffer = new TreeSet<>(storedQuestions);
            if(buffer.contains(mRequest.getOriginalQuestion())){
                buffer.remove(mRequest.getOriginalQuestion());
                buffer.add(mRequest.getModifiedQuestion());
            }else{
                // When the original is not cached, the modified question is not added, but the
                // trash filter and persist below still run.
                L.e("You are trying to update a Question that does not exist!");
            }

            // Keep only questions with a state that are not trashed
            storedQuestions.clear();
            Iterator<Question> iterator = buffer.iterator();
            while (iterator.hasNext()) {
                Question loopQuestion = iterator.next();
                if (loopQuestion.getState() != null && !loopQuestion.getState().equals(Question.STATE.TRASH)) {
                    storedQuestions.add(loopQuestion);
                }
            }
        }

        // Persist updated results
        mAgent.persistQuestionsToState(storedQuestions);

        // Refresh the answers from local storage, so that the question is hidden from the GUI
        BusProvider.getBus().post(new AlertGetRunnable.Request());
    }

    public static class Response extends AgentResponse {
        private Question mQuestion;

        public Response() {
            this(null, null);
        }

        public Response(Question question) {
            this(null, question);
        }

        public Response(Throwable error, Question question) {
            super(error);
            mQuestion = question;
        }

        public Question getQuestion() {
            return mQuestion;
        }

        public void setQuestion(Question question) {
            mQuestion = question;
        }
    }

    /**
     * Both questions must be non-null: the original supplies the backend ID and the cache match,
     * and the modified one is sent and stored.
     */
    public static class Request extends AgentRequest {
        private Question mModifiedQuestion;
        private Question mOriginalQuestion;

        public Request(Question modifiedQuestion, Question originalQuestion) {

            mModifiedQuestion = modifiedQuestion;
            mOriginalQuestion = originalQuestion;
        }

        public Question getModifiedQuestion() {
            return mModifiedQuestion;
        }

        public Question getOriginalQuestion() {
            return mOriginalQuestion;
        }
    }
}
