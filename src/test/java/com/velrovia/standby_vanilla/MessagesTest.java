/*
 * Works anna's inbox through MainActivity. inbox() logs in, opens the messages drawer entry and
 * moves the pager to the inbox tab. It then waits until bram's message shows. stored() reads the
 * backend's message list, so each test can check what its UI steps changed. The tests open and
 * delete a message, reply to it, and write a new one. A new message is refused until a receiver is
 * picked. Compose screens come from the intent MainActivity fired, so inbox() must run before
 * them.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.backend_entities.Message;
import com.velrovia.standby_vanilla.fragments.messages.InboxSubFragment;
import com.velrovia.standby_vanilla.rest.RestApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

/** Messages: reading and deleting in the inbox, replying, and writing a new message. */
public class MessagesTest extends StandByTestCase {

    /**
     * Set by inbox() and read by nextStarted() to pick up the compose intent that MainActivity
     * fires.
     */
    private MainActivity main;

    /** Opens anna's inbox and waits for bram's message. */
    private ListView inbox() {
        loggedIn("anna", "1111");
        main = start(MainActivity.class, null).get();
        drawer(main, main.getString(R.string.navigation_messages));
        ((ViewPager) main.findViewById(R.id.sub_view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The inbox is a child fragment of whatever sits in the content frame, so it is found by
        // type among that fragment's children.
        Fragment messages = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof InboxSubFragment) {
                ListView list = ((InboxSubFragment) f).getListView();
                // The list fills asynchronously from the backend, so the loop waits for bram's
                // message text before handing the list out.
                waitUntil(() -> shownText(list).contains("Donderdag om 19:00 oefening."), 10);
                return list;
            }
        }
        // Reached only when no child fragment is an InboxSubFragment.
        throw new AssertionError("no inbox");
    }

    /** anna's message (inbox or outbox) as the backend has it, with this subject. */
    private static Message stored(String box, String subject) {
        // Searches the whole backend list for the first match on box and subject; returns null
        // when none matches.
        for (Message m : RestApi.getInstance().getStandByApi().getMessages("", "", null)) {
            if (m.getBox().equals(box) && m.getSubject().equals(subject)) return m;
        }
        return null;
    }

    @Test
    public void readingAndDeletingReachTheBackend() {
        ListView list = inbox();
        // A new message starts as NEW on the backend; tapping its row has to turn it into READ
        // there.
        assertEquals("NEW", stored("inbox", "Oefening").getState());
        tapRow(list, "Oefening");
        waitUntil(() -> stored("inbox", "Oefening").getState().equals("READ"), 10);

        // Long-pressing row 0, the "Oefening" message, opens a confirm control inside the list;
        // the button is then found through the list itself.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.dialog_row_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is gone from the list at once, before the backend's state has reached TRASH.
        assertFalse(shownText(list).contains("Oefening"));
        waitUntil(() -> stored("inbox", "Oefening").getState().equals("TRASH"), 10);
    }

    @Test
    public void aReplyGoesToTheSender() {
        ListView list = inbox();
        tapRow(list, "Oefening");
        // The reply button sits in the row the tap opened, so it is found through the list.
        list.findViewById(R.id.message_list_item_btn_reply).performClick();
        // Robolectric only records started activities, so the intent MainActivity fired is taken
        // and the compose screen is started with it by hand.
        MessageComposeActivity compose = start(MessageComposeActivity.class,
                nextStarted(main)).get();
        EditText subject = compose.findViewById(R.id.message_compose_subject);
        // The subject is filled in asynchronously, with "RE: " put in front of the original
        // subject.
        waitUntil(() -> subject.getText().toString().equals("RE: Oefening"), 10);
        ((EditText) compose.findViewById(R.id.message_compose_content)).setText("Ik kom.");
        shadowOf(compose).clickMenuItem(R.id.action_message_send);
        waitUntil(compose::isFinishing, 10);
        // The receiver is a set of user names, and the reply is addressed to its sender, bram,
        // alone.
        assertEquals(new HashSet<>(Arrays.asList("bram")), stored("outbox", "RE: Oefening").getReceiver());
    }

    @Test
    public void aNewMessageNeedsAReceiver() {
        inbox();
        shadowOf(main).clickMenuItem(R.id.action_message_new);
        MessageComposeActivity compose = start(MessageComposeActivity.class,
                nextStarted(main)).get();
        ((EditText) compose.findViewById(R.id.message_compose_subject)).setText("Rooster");
        ((EditText) compose.findViewById(R.id.message_compose_content)).setText("Wie ruilt zaterdag?");
        shadowOf(compose).clickMenuItem(R.id.action_message_send);
        shadowOf(Looper.getMainLooper()).idle();
        // Sending without a receiver shows the not-valid text in the compose window and leaves the
        // screen open.
        assertTrue(shownText(compose.getWindow().getDecorView()).contains(compose.getString(R.string.message_compose_not_valid)));
        assertFalse(compose.isFinishing());

        compose.findViewById(R.id.message_compose_select_recipients).performClick();
        // The recipient picker is the latest AlertDialog; its people list loads asynchronously,
        // hence the wait.
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        ListView people = (ListView) shadowOf(pick).getView();
        waitUntil(() -> shownText(people).contains("Carla Bakker"), 10);
        tapRow(people, "Carla Bakker");
        // The positive button confirms the pick; the idle lets the chosen name appear on the
        // compose screen.
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownText(compose.getWindow().getDecorView()).contains("Carla Bakker"));
        shadowOf(compose).clickMenuItem(R.id.action_message_send);
        waitUntil(compose::isFinishing, 10);
        // "carla" is the user name behind "Carla Bakker", so the sent message names her as its
        // only receiver.
        assertEquals(new HashSet<>(Arrays.asList("carla")), stored("outbox", "Rooster").getReceiver());
    }
}
