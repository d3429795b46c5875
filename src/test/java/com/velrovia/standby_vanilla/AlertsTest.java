/*
 * Opens MainActivity on the alerts tab the way the new-alerts intent does, then acts on rows of
 * the AlertsSubFragment list. Each action is checked twice: the alert state on the backend (READ,
 * TRASH, a confirmed responder) and the unread bubble on the tab. openAlerts sets the main and
 * alerts fields that the other helpers read, so it must run before bubble() or any list access.
 * Row counts follow the backend's seeded alerts, plus one when another user raises an alarm.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.viewpagerindicator.BubbleTabView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * The alerts tab of Messages: answering an alarm alert, marking an alert read and deleting one reach the
 * backend, and the tab reloads with the new state and unread count; an answered alarm opens its incident.
 */
public class AlertsTest extends StandByTestCase {

    /**
     * Both fields are set by openAlerts; each test closes the controller itself.
     */
    private ActivityController<MainActivity> main;
    private AlertsSubFragment alerts;

    /** Opens the alerts tab as the "new alerts" notification does, and waits until it lists this many alerts. */
    private ListView openAlerts(int count) {
        main = start(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_GO_TO_PAGE, MainActivity.EXTRA_GO_TO_ALERTS));
        Fragment messages = main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The messages fragment adds its sub-fragments later, so the test waits for the alerts one
        // before looking it up.
        waitUntil(() -> messages.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlertsSubFragment), 30);
        alerts = (AlertsSubFragment) messages.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlertsSubFragment).findFirst().get();
        // The adapter is null until the alerts load; waiting for the exact count also confirms the
        // expected rows are there.
        waitUntil(() -> alerts.getListAdapter() != null && alerts.getListAdapter().getCount() == count, 30);
        return alerts.getListView();
    }

    /** The unread count on the alerts tab. */
    private int bubble() {
        // The indicator's first child holds the tabs; tab 0 is the alerts tab, whose bubble shows
        // the unread count.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.sub_page_indicator)).getChildAt(0);
        return ((BubbleTabView) tabs.getChildAt(0)).getBubble();
    }

    private Question.STATE backendState(String questionId) {
        // Reads the state from the backend rather than the list, so the tests confirm what was
        // stored on the server; get() throws if the id is absent.
        return RestApi.getInstance().getStandByApi().getAlerts(0L, "").stream()
                .filter(q -> q.getQuestionID().equals(questionId)).findFirst().get().getState();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answeringAnAlarmRespondsMarksItReadAndOpensTheIncident() throws Exception {
        loggedIn("anna", "1111");
        // Another user's alarm adds an alert: three rows, two unread, against two rows with one
        // unread in the other tests.
        String incident = alarmFrom("bram", "2222", "[]");
        ListView list = openAlerts(3);
        assertEquals(2, bubble());
        Question alarm = alerts.getListAdapter().getItem(0);

        // Builds a fresh row view for position 0 to reach its response button; the label is
        // checked before the click.
        Button accept = list.getAdapter().getView(0, null, list).findViewById(R.id.message_alert_item_btn_no);
        assertEquals("Ik kom", accept.getText().toString());
        accept.performClick();

        waitUntil(() -> backendState(alarm.getQuestionID()) == Question.STATE.READ, 30);
        // The logged-in user must appear among the incident's responders with confirmed set to
        // true.
        Map<?, ?> responder = ((List<Map<?, ?>>) RestApi.getInstance().getStandByApi().getAlarmById(incident).get("responders"))
                .stream().filter(r -> "anna".equals(r.get("id"))).findFirst().get();
        assertEquals(true, responder.get("confirmed"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30); // the loading screen ends with "Your response was sent"
        // Unread falls from 2 to 1, and the rebuilt row then shows message_alert_buttons_hidden.
        waitUntil(() -> bubble() == 1, 30);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_alert_buttons_hidden).getVisibility());

        main.newIntent(nextStarted(MainActivity.class)); // MainActivity is singleTop: the alerts page stays
        // The answer then leads to the incident details, opened with the id the alarm returned.
        Intent details = nextStarted(AlarmDetailsActivity.class);
        assertEquals(incident, details.getStringExtra("incident_id"));
        main.close();
    }

    @Test
    public void tappingAnAlertMarksItRead() {
        loggedIn("anna", "1111");
        ListView list = openAlerts(2);
        assertEquals(1, bubble());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // q1, the newest
        // A tap alone marks the alert READ, and the bubble falls from 1 to 0.
        waitUntil(() -> backendState("q1") == Question.STATE.READ, 30);
        waitUntil(() -> bubble() == 0, 30);
        main.close();
    }

    @Test
    public void deletingAnAlertRemovesIt() {
        loggedIn("anna", "1111");
        ListView list = openAlerts(2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // a long press offers to delete q1
        // The confirm control appears in row 0 after the long press; confirming moves q1 to TRASH,
        // leaving q2 as the only row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.dialog_row_confirm).performClick();
        waitUntil(() -> backendState("q1") == Question.STATE.TRASH, 30);
        waitUntil(() -> alerts.getListAdapter().getCount() == 1 && bubble() == 0, 30);
        assertEquals("q2", alerts.getListAdapter().getItem(0).getQuestionID());
        main.close();
    }
}
