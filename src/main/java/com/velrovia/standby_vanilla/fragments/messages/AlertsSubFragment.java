/*
 * Shows alert questions as a list tab inside MessagesFragment, with pull-to-refresh and
 * swipe-to-trash. Loading and refreshing go through the parent fragment, and the results arrive on
 * the Otto bus as AlertGetRunnable.Response, which fills the adapter and sets the unread bubble.
 * Each state change (read or trash) is posted as an AlertUpdateQuestionRunnable.Request holding a
 * copy of the question with the new state, plus the original. Tapping an answer button parses its
 * "paige" callback URI to open the agenda editor or to send an incident response. The
 * viewNotReadyButShouldDisplay flag records a response that arrived while the tab was hidden, so
 * onViewCreated can show the list.
 */
package com.velrovia.standby_vanilla.fragments.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.AlertAdapter;
import com.velrovia.standby_vanilla.app.AgendaEditActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Answer;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlertUpdateQuestionRunnable;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.L;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.nhaarman.listviewanimations.itemmanipulation.swipedialog.SwipeDialogAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment shows a list of the alert messages.
 */
public class AlertsSubFragment
        extends StandByListTabFragment<Question>
        implements AlertAdapter.AnswerButtonClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Canonical class name; used both as the log tag and as the analytics view name sent in
     * onFragmentSelected.
     */
    private static final String TAG = AlertsSubFragment.class.getCanonicalName();
    /**
     * Created in onCreateView; onRefreshDone and refresh dereference it, so they must not run
     * before the view exists.
     */
    SwipeRefreshLayout swipeLayout;
    /**
     * Set when a get response arrives while the fragment is not visible; onViewCreated reads it to
     * show the list.
     */
    private boolean viewNotReadyButShouldDisplay = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the answer button click listener on the list adapter
        getListAdapter().setOnAnswerButtonClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception from loading or setting the text is printed and ignored, so view creation
        // still finishes.
        try {
            setEmptyText(getString(R.string.message_alerts_loading));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If valid data was given earlier, display now
        if (viewNotReadyButShouldDisplay) {
            setListShown(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The list view built by the superclass is put inside the swipe layout, and the swipe
        // layout becomes the fragment's root view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The custom layout receives this fragment as well as the context.
        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
        swipeLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(this);
        // The four colour resources are cycled by the refresh indicator while it spins.
        swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact, R.color.group_state_surplus, R.color.group_state_no_wish);

        return swipeLayout;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is passed to the parent; the cast assumes the parent is a
        // MessagesFragment and throws ClassCastException otherwise.
        MessagesFragment parent = (MessagesFragment) getParentFragment();
        parent.triggerRefresh(MessagesFragment.BOX_ALERTS);
    }

    @Override
    public void onRefreshDone(){

        Log.i(TAG, "Stop swipelayout refreshing for " + getClass().getCanonicalName().toString());
        // Called when a refresh completes, to stop the spinner that refresh() or the pull gesture
        // started.
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void refresh(boolean requested){
        // Shows the spinner whatever the value of requested is.
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void setListAdapter(BaseAdapter adapter){

        // Wrap the adapter for swipe to dismiss functionality
        SwipeDialogAdapter dialogadapter = new SwipeDialogAdapter(adapter, R.layout.dialog_row, R.id.dialog_row_confirm, R.id.dialog_row_cancel);
        // getListView() throws if the content view has not been created yet, so the adapter may
        // only be set after view creation.
        dialogadapter.setAbsListView(getListView());
        // Set callback for deleting an item
        dialogadapter.setConfirmItemCallback(new SwipeDialogAdapter.ConfirmItemCallback() {

            @Override
            public void confirmItem(int position) {
                // The position given by the wrapper is used to index the inner model adapter's
                // items.
                final Question question = mAdapter.getItem(position);
                // Builds a copy that differs only in state (TRASH), so the update request can
                // carry both the new and the old question.
                Question question_temp = new Question();
                question_temp.setState(Question.STATE.TRASH);
                question_temp.setAnswers(question.getAnswers());
                question_temp.setCreationTime(question.getCreationTime());
                question_temp.setQuestionID(question.getQuestionID());
                question_temp.setQuestionText(question.getQuestionText());
                question_temp.setMetadata(question.getMetadata());

                AlertUpdateQuestionRunnable.Request request = new AlertUpdateQuestionRunnable.Request(question_temp, question);
                BusProvider.getBus().post(request);

                // The row is removed locally right away, without waiting for the update response.
                mAdapter.remove(question);

                // The question id is sent as the event label.
                EasyTracker.getTracker(getContext()).sendEvent("Alert", "Delete", question.getQuestionID(), null);
            }

        });

        // The superclass receives the wrapper, not the inner adapter, so rows are drawn through
        // the swipe dialog.
        super.setListAdapter(dialogadapter);
    }

    @Override
    public void onFragmentSelected() {

        super.onFragmentSelected();

        // Record analytics view
        final EasyTracker easyTracker = EasyTracker.getTracker(getContext());

        // Sent each time the tab is selected, not only the first time.
        easyTracker.sendView(TAG);

        Log.w(TAG, "[Analytics] Send view: " + TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        final MessagesFragment parentFragment = (MessagesFragment) getParentFragment();
        // Each resume asks the parent to reload; the result comes back through onAlertGetResponse.
        parentFragment.loadData();
    }

    @Override
    protected ModelListAdapter<Question> onCreateModelListAdapter(Context context) {
        return new AlertAdapter(context);
    }

    @Override
    public void onAnswerButtonClick(Button button, final Question question, final Answer answer) {

        // Nothing happens unless the answer has a non-empty callback; in that case the question is
        // not even marked read.
        L.d("onAnswerButtonClick question: {0}, answer: {1}", question.getQuestionText(), answer.getAnswerText());

        if (!TextUtils.isEmpty(answer.getCallback())) {
            // Parse
            final Uri uri = Uri.parse(answer.getCallback());
            L.i("Answer callback uri: {0}, scheme: {1}, path: {2}, query: {3}",
                    uri, uri.getScheme(), uri.getPath(), uri.getQuery());
            // Check if it is ours
            if (uri.getScheme().equalsIgnoreCase("paige")) {
                // Without both a path and a query no command runs, but the question is still
                // marked read below.
                if (uri.getPath() == null || uri.getQuery() == null) {
                    // Most commands rely on the URI to be fully specified.
                } else {
                    // What to do?
                    final List<String> segments = uri.getPathSegments();
                    final String command = uri.getLastPathSegment();
                    if (command == null) {
                        L.w("Callback has no path segments! '{0}'", uri.getPath());
                    } else if (command.equalsIgnoreCase("showAgenda")) {

                        // A missing parameter yields null.
                        final String agendaState = uri.getQueryParameter("state");
                        final String startTime = uri.getQueryParameter("startTime");
                        final String endTime = uri.getQueryParameter("endTime");
                        final int value;

                        // state "available" maps to 0 and "unavailable" to 1, case-insensitively;
                        // any other or missing state also gives 0 and is logged.
                        if ("available".equalsIgnoreCase(agendaState)) {
                            value = 0;
                        }
                        else if ("unavailable".equalsIgnoreCase(agendaState)) {
                            value = 1;
                        }
                        else {
                            // TODO: show error message!
                            value = 0;
                            Log.d(TAG, "unknown state in callback url");
                        }

                        // 0 means "not given". Long.parseLong throws NumberFormatException for a
                        // missing (null) or non-numeric value, so a bad parameter leaves 0.
                        long stime = 0;
                        long etime = 0;

                        try {
                            stime = Long.parseLong(startTime);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            etime = Long.parseLong(endTime);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        Intent agendaDayView;
                        agendaDayView = new Intent(getStandByActivity(), AgendaEditActivity.class);
                        // The current time in seconds, matching the slot's unit.
                        long nowTime = System.currentTimeMillis() / 1000;

                        Bundle bundle = new Bundle();
                        // Not an existing slot
                        bundle.putBoolean("isnew", true);

                        bundle.putLong("now", nowTime);
                        Slot_Old slot = new Slot_Old();
                        // Callback times are in milliseconds and are divided down to seconds; for
                        // example, startTime=7200000 gives 7200. A missing start uses now, and a
                        // missing end uses now + 3600 (one hour later).
                        slot.setStart((stime != 0L ? stime / 1000 : nowTime));
                        slot.setEnd((etime != 0L ? etime / 1000 : nowTime + 3600));
                        slot.setValue(value);
                        slot.setRepeat(0);
                        // The slot writes its own fields into the same bundle that already holds
                        // isnew and now.
                        slot.putInExtras(bundle);
                        agendaDayView.putExtras(bundle);
                        startActivity(agendaDayView);
                    }
                    else if (command.equalsIgnoreCase("alarm")) {
                        final String incidentId = uri.getQueryParameter("incidentId");
                        final String response = uri.getQueryParameter("response");
                        // Only "accept" (case-insensitive) means true; any other or missing
                        // response sends false.
                        final boolean canServe = "accept".equalsIgnoreCase(response);

                        final MessagesFragment parentFragment = (MessagesFragment) getParentFragment();
                        parentFragment.sendIncidentResponse(incidentId, canServe);

                        // Update locally - show our response to this incident
                        Map<String, Object> metadata = new HashMap<>();
                        // An existing metadata map is reused, so the puts below change the
                        // question's own map.
                        if (question.getMetadata() != null) {
                            metadata = question.getMetadata();
                        }
                        metadata.put("responded", true);
                        metadata.put("response", canServe);
                        question.setMetadata(metadata);
                        // Redraws the list so the row shows the recorded response.
                        getListAdapter().notifyDataSetChanged();

                    } else {
                        L.w("Unknown command '{0}'", uri.getLastPathSegment());
                    }
                }
            }

            // Mark question as read
            Question question_temp = new Question();
            // Runs after any command handling, whatever the scheme or command was, for every
            // non-empty callback.
            question_temp.setState(Question.STATE.READ);
            question_temp.setAnswers(question.getAnswers());
            question_temp.setCreationTime(question.getCreationTime());
            question_temp.setQuestionID(question.getQuestionID());
            question_temp.setQuestionText(question.getQuestionText());
            question_temp.setMetadata(question.getMetadata());

            AlertUpdateQuestionRunnable.Request request = new AlertUpdateQuestionRunnable.Request(question_temp, question);
            BusProvider.getBus().post(request);

            if (question_temp.getMetadata() != null) {

                final Map<String, Object> meta = question_temp.getMetadata();
                // If the metadata holds an incidentId, the alert also opens MainActivity on the
                // alarm details page. This can happen on top of the alarm command above.
                if (meta.containsKey("incidentId")) {
                    final String incidentId = meta.get("incidentId").toString();
                    // react to incident
                    Log.w(TAG, "Redirect to incident: " + incidentId);

                    // Go to incident
                    final Intent showIncident = new Intent(getStandByActivity(), MainActivity.class);
                    showIncident.putExtra(MainActivity.EXTRA_GO_TO_PAGE, MainActivity.EXTRA_GO_TO_ALARM_DETAILS);
                    showIncident.putExtra("incident_id", incidentId);
                    getStandByActivity().startActivity(showIncident);
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Posts a read request on every click, even when the question is already read.
        super.onListItemClick(l, v, position, id);
        // Mark question as read
        final Question question = getListAdapter().getItem(position);

        if (question!=null){

            Question question_temp = new Question();
            question_temp.setState(Question.STATE.READ);
            question_temp.setAnswers(question.getAnswers());
            question_temp.setCreationTime(question.getCreationTime());
            question_temp.setQuestionID(question.getQuestionID());
            question_temp.setQuestionText(question.getQuestionText());
            question_temp.setMetadata(question.getMetadata());

            AlertUpdateQuestionRunnable.Request request = new AlertUpdateQuestionRunnable.Request(question_temp, question);
            BusProvider.getBus().post(request);
        }
    }

    @Override
    public AlertAdapter getListAdapter() {
        // Narrows the superclass adapter to AlertAdapter for setOnAnswerButtonClickListener and
        // setData.
        return (AlertAdapter) super.getListAdapter();
    }


    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public int getTitleId() {
        return R.string.sub_messages_alerts;
    }

    @Subscribe
    public void onAlertGetResponse(AlertGetRunnable.Response response) {
        L.d("onAlertGetResponse");
        // When the fragment is not visible, only the flag is set; the questions in the response
        // are not kept.
        if (this.isVisible()) {
            final List<Question> questions = response.getQuestions();
            // A null or empty result clears the adapter's previous data and shows the empty text.
            if (questions != null && questions.size() > 0) {
                getListAdapter().setData(questions);
                setListShown(true);
                int unreadEntries=0;

                // Unread count: for example, five questions with two in state NEW give a bubble of
                // 2.
                for(Question question : questions){
                    if (question.getState()==Question.STATE.NEW)
                        unreadEntries++;
                }
                setBubble(unreadEntries);
            }
            else {
                // An empty list replaces the previous rows before the none-found text is shown.
                getListAdapter().setData(new ArrayList<Question>());
                try {
                    setEmptyText(getString(R.string.message_alerts_none_found));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            viewNotReadyButShouldDisplay = true;
        }
    }

    @Subscribe
    public void onAlertUpdateQuestionResponse(AlertUpdateQuestionRunnable.Response response) {
        // Only logged; the local state was already changed before the request was posted.
        L.d("onAlertUpdateQuestionResponse");
    }

    @Subscribe
    public void onAlertRefreshResponse(AlertRefreshRunnable.Response response) {
        L.d("onAlertRefreshResponse");
        // Tells the list that the adapter's data is no longer valid.
        getListAdapter().notifyDataSetInvalidated();
    }

}
