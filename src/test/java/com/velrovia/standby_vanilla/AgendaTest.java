/*
 * Drives the agenda screens of MainActivity and AgendaEditActivity as a logged-in user whose
 * availability is first set in the backend. Results are checked by reading the slots back through
 * the REST service. openAgenda must run first in each test, because it stores the MainActivity in
 * the field that the other helpers and open rely on. Dialog steps go through the helpers:
 * confirmShortage for the shortage warning, pickEndDate for the end date and loading to wait out
 * the loading dialog. waitUntil polls, within a limit, across the backend round trips.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.velrovia.standby_vanilla.app.AgendaEditActivity;
import com.velrovia.standby_vanilla.app.AssemblyActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.fragments.CurrentFragment;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** The availability agenda: quick availability, editing a slot, the roles agenda, the Current tab and the assemblies. */
public class AgendaTest extends StandByTestCase {

    /**
     * Set by openAgenda; open uses this activity as the context of its intent, so it needs an
     * opened agenda first.
     */
    private MainActivity main;

    /** Logs anna in, makes her available now (Ploeg Noord then has its wish of 2) and opens the agenda page. */
    private StandByRestService openAgenda(String page) {
        loggedIn("anna", "1111");
        StandByRestService api = RestApi.getInstance().getStandByApi();
        // The window runs from one minute ago to three hours ahead (3,600,000 ms per hour), so
        // both "now" and the time two hours later that the quick test checks fall inside it.
        api.setSlot(System.currentTimeMillis() - 60000, System.currentTimeMillis() + 3 * 3600000, "available", "once");
        main = start(MainActivity.class, null).get();
        drawer(main, main.getString(R.string.navigation_my_agenda));
        tapRow(main.findViewById(R.id.base_screen_list_view), page);
        return api;
    }

    /** anna's one-off state at the time (ms) as the backend has it, "" for none. */
    private static String event(StandByRestService api, long time) {
        // Asks for a one-second window at the given time and reads the raw value of the first
        // combined slot.
        String value = api.getSlotsCombined(time, time + 1000).get(0).getValue();
        // The regex keeps only the text between the quotes after "event":, so a value of
        // {"event":"available"} becomes available; a value without that key yields "".
        return value.contains("\"event\"") ? value.replaceAll(".*\"event\":\"([^\"]*)\".*", "$1") : "";
    }

    /** Waits for the warning that the change causes a shortage in this many groups, and continues. */
    private void confirmShortage(int groups) {
        String warning = context.getString(R.string.alert_causing_shortage, groups);
        // Matches both that the dialog is showing and its exact formatted message, so an older
        // dialog still listed as latest is not confirmed by mistake.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Whether the app's loading screen shows. */
    private boolean loading() {
        String loading = context.getString(R.string.loading_dialog);
        // Looks through every shown dialog, not just the latest, so the loading dialog is found
        // even when another dialog was opened after it.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && loading.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    @Test
    public void quickUnavailabilityWarnsOfTheShortageThenSetsTheSlot() {
        StandByRestService api = openAgenda("My agenda");
        ListView slots = main.findViewById(android.R.id.list);
        slots.performItemClick(slots.getChildAt(0), 0, 0); // the row of these buttons is the list's header, no slot
        main.findViewById(R.id.fast_availability_to_unavailable_agenda_tab).performClick();
        AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
        // The first choice in the hours list is a single hour.
        assertEquals("1 " + main.getString(R.string.quick_availability_hour), hours.getListView().getAdapter().getItem(0).toString());
        shadowOf(hours).clickOnItem(0);
        confirmShortage(1);
        long now = System.currentTimeMillis();
        // Waits for both the backend state and the end of the loading dialog, so the next read
        // does not race the save.
        waitUntil(() -> event(api, now).equals("unavailable") && !loading(), 10);
        assertEquals("available", event(api, now + 2 * 3600000)); // after the hour
    }

    @Test
    public void addsEditsAndDeletesASlotButRefusesAnEndInThePast() {
        StandByRestService api = openAgenda("My agenda");
        // The add button starts AgendaEditActivity by intent; the test takes that recorded intent
        // and starts the activity itself.
        main.findViewById(R.id.fab).performClick();
        Intent add = nextStarted(main);
        AgendaEditActivity edit = start(AgendaEditActivity.class, add).get();
        // The availability spinner fills asynchronously, and the editor is only used once it has
        // entries.
        waitUntil(() -> ((Spinner) edit.findViewById(R.id.agenda_edit_availability)).getCount() > 0, 10);
        Calendar day = Calendar.getInstance();
        // An end date of yesterday lies in the past, which the save must refuse.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickEndDate(edit, day);
        shadowOf(edit).clickMenuItem(R.id.action_agenda_save);
        String refusal = edit.getString(R.string.end_before_now);
        // a crouton shows after the ones queued before it, each for some seconds
        for (int i = 0; i < 100 && !shownText(edit.getWindow().getDecorView()).contains(refusal); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(shownText(edit.getWindow().getDecorView()).contains(refusal));
        assertFalse(edit.isFinishing());

        // Rebuilds the slot from the same extras the add screen got, so its start and end match
        // what the editor shows.
        Slot_Old slot = new Slot_Old().getFromExtras(add.getExtras());
        // The slot's start becomes the editor's "now" in seconds; times are compared with the
        // backend by multiplying by 1000.
        slot.setStart(add.getLongExtra("now", 0));
        // Setting the picker back to the slot's own end date makes the end valid again.
        day.setTimeInMillis(slot.getEnd() * 1000);
        pickEndDate(edit, day);
        shadowOf(edit).clickMenuItem(R.id.action_agenda_save);
        waitUntil(edit::isFinishing, 10);
        assertEquals("available", event(api, slot.getStart() * 1000));

        // the slot opened again: made unavailable (a shortage now), then deleted
        AgendaEditActivity change = open(slot);
        Spinner state = change.findViewById(R.id.agenda_edit_availability);
        // Selects the position whose label is the unavailable state string; if no label matches,
        // the selection stays as it was.
        for (int i = 0; i < state.getCount(); i++) {
            if (state.getItemAtPosition(i).equals(change.getString(R.string.state_unavailable))) state.setSelection(i);
        }
        // Lets the selection take effect before the save is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(change).clickMenuItem(R.id.action_agenda_save);
        confirmShortage(1);
        waitUntil(change::isFinishing, 10);
        assertEquals("unavailable", event(api, slot.getStart() * 1000));

        slot.setValue(1);
        AgendaEditActivity delete = open(slot);
        assertFalse(saveEnabled(delete)); // nothing to save yet
        // Moving the end one day later counts as a change, which enables save.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickEndDate(delete, day);
        assertTrue(saveEnabled(delete));
        shadowOf(delete).clickMenuItem(R.id.action_agenda_delete);
        waitUntil(delete::isFinishing, 10);
        assertEquals("", event(api, slot.getStart() * 1000));
    }

    /**
     * Starts the editor for an existing slot ("isnew" false) with the current time in seconds, and
     * returns once its availability spinner is filled.
     */
    private AgendaEditActivity open(Slot_Old slot) {
        Bundle extras = new Bundle();
        slot.putInExtras(extras);
        Intent intent = new Intent(main, AgendaEditActivity.class).putExtras(extras).putExtra("isnew", false)
                .putExtra("now", System.currentTimeMillis() / 1000);
        AgendaEditActivity edit = start(AgendaEditActivity.class, intent).get();
        waitUntil(() -> ((Spinner) edit.findViewById(R.id.agenda_edit_availability)).getCount() > 0, 10);
        return edit;
    }

    private static boolean saveEnabled(AgendaEditActivity edit) {
        return shadowOf(edit).getOptionsMenu().findItem(R.id.action_agenda_save).isEnabled();
    }

    /**
     * Opens the end-date picker, sets it to the calendar's year, month and day, confirms, and
     * idles so the editor applies the date; Calendar months start at 0, as the picker expects.
     */
    private static void pickEndDate(AgendaEditActivity edit, Calendar day) {
        edit.findViewById(R.id.agenda_edit_end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rolesAgendaShowsTheGroupsAndWhoIsOnDuty() {
        openAgenda("Roles agenda");
        // The group row with its count appears only after loading, so the test waits for it before
        // tapping.
        waitUntil(() -> shownText(main.getWindow().getDecorView()).contains("Ploeg Noord (2/2)"), 10);
        tapRow(main.findViewById(android.R.id.list), "Ploeg Noord (2/2)");
        waitUntil(() -> shownText(main.getWindow().getDecorView()).contains("Bram Jansen"), 10);
        String details = shownText(main.getWindow().getDecorView());
        assertTrue(details, details.contains("Anna de Vries") && details.contains("Carla Bakker"));
    }

    @Test
    public void currentTabShowsTheGroupsAndOpensTheAssemblies() {
        openAgenda("My agenda");
        CurrentFragment current = new CurrentFragment();
        // Shows the Current fragment in the main activity directly, without going through the
        // drawer.
        main.setFragment(current, "", CurrentFragment.class.getName(), true);
        waitUntil(() -> shownText(current.getView()).contains("Ploeg Noord (2/2)"), 10);
        waitUntil(() -> shownText(current.getView().findViewById(R.id.current_rolebutton)).contains("Bevelvoerder"), 10);

        current.getView().findViewById(R.id.current_rolebutton).performClick();
        // The role button starts AssemblyActivity by intent, and the test launches it from the
        // recorded intent.
        AssemblyActivity assemblies = start(AssemblyActivity.class, nextStarted(main)).get();
        waitUntil(() -> shownText(assemblies.getWindow().getDecorView()).contains("Bevelvoerder"), 10);
        String roles = shownText(assemblies.getWindow().getDecorView());
        assertTrue(roles, roles.contains("Anna de Vries") && roles.contains("Chauffeur"));
    }
}
