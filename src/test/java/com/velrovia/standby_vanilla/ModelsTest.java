/*
 * Logs in as anna and reads backend data through the app's own runnables. Inbox, alert and role
 * responses arrive on the Otto bus, where an anonymous subscriber stores each in its own slot of a
 * three-element array. Agenda slots are first refreshed into a Storage, then read back by
 * SlotGetRunnable on the test thread. The assertions check fields of each model. The last ones
 * check a weekly slot whose length and weekday follow from its start time.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.data_deprecated.Storage;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.runnables.RolesRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotGetRunnable;
import com.velrovia.standby_vanilla.runnables.SlotRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

/** Backend answers read into the app's models by its own runnables: messages, alerts with questions, roles, agenda slots. */
public class ModelsTest extends StandByTestCase {

    /**
     * One day in milliseconds, 86,400,000; the long literal keeps products such as 7 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void readsMessagesAlertsRolesAndSlots() throws Exception {
        StandByService service = loggedIn("anna", "1111");
        MobileAgent agent = service.getMobileAgent();

        // inbox and alerts by refresh requests on the bus, roles run as their screen does; responses come back on the bus
        Object[] got = new Object[3];
        // Otto routes each posted response by its parameter type, so each of the three response
        // classes fills a fixed index of got.
        Object listener = new Object() {
            @Subscribe
            public void onMessages(MessagesGetRunnable.Response r) {
                got[0] = r;
            }

            @Subscribe
            public void onAlerts(AlertGetRunnable.Response r) {
                got[1] = r;
            }

            @Subscribe
            public void onRoles(RolesRefreshRunnable.Response r) {
                got[2] = r;
            }
        };
        // Registered before any request goes out, so no response can arrive unseen; it is
        // unregistered once all three have come in.
        BusProvider.getBus().register(listener);
        agent.refreshMessages();
        agent.refreshNotifications(false);
        // Roles run on a new thread, as their screen starts them; messages and alerts are
        // requested through the agent instead.
        new Thread(new RolesRefreshRunnable(agent, new RolesRefreshRunnable.Request(), new RolesRefreshRunnable.Response(),
                service)).start();
        waitUntil(() -> got[0] != null && got[1] != null && got[2] != null, 30);
        BusProvider.getBus().unregister(listener);

        Message message = ((MessagesGetRunnable.Response) got[0]).getMessages().get(0);
        assertEquals("Oefening", message.getSubject());
        assertEquals("Bram", message.getSenderFirstName());
        // The alert questions come back newest first, so index 0 is the latest question and answer
        // 1 is its "Nee".
        Question question = ((AlertGetRunnable.Response) got[1]).getQuestions().get(0); // newest first
        assertEquals("Kun je zaterdag invallen bij Ploeg Noord?", question.getQuestionText());
        assertEquals(Question.STATE.NEW, question.getState());
        assertEquals("Nee", question.getAnswers().get(1).getAnswerText());
        RolesRefreshRunnable.Response roles = (RolesRefreshRunnable.Response) got[2];
        assertFalse(roles.isError());
        Set<String> names = new TreeSet<>();
        for (Group g : roles.getData()) names.add(g.getName());
        // The TreeSet sorts the group names, so the string comparison does not depend on the order
        // getData returns.
        assertEquals("[Ploeg Noord, Ploeg Zuid]", names.toString());

        // agenda as MyAgendaFragment loads it
        new SlotRefreshRunnable(agent, new SlotRefreshRunnable.Request(), new SlotRefreshRunnable.Response(), service,
                new Storage(context, "standby", 1)).run();
        // The refresh above ran synchronously and filled the storage; this runnable then reads the
        // slots into its response on the same thread.
        SlotGetRunnable.Response slots = new SlotGetRunnable.Response();
        new SlotGetRunnable(agent, new SlotGetRunnable.Request(), slots, service).run();
        // the second slot is a whole weekly one of anna's: from Mondays 3 days available, from Thursdays 4 unavailable
        Slot slot = slots.getSlots().get(1);
        // floorMod keeps the offset in [0, 7 * DAY) even for starts before the reference instant.
        // A start on the reference weekday gives 0. A start three days later gives 259,200,000.
        long offset = Math.floorMod(slot.getStart() - 1704067200000L, 7 * DAY);
        // Offset 0 means a 3-day slot of 259,200,000 ms; otherwise the slot must be 4 days,
        // 345,600,000 ms, starting 3 days into the week.
        assertEquals(offset == 0 ? 3 * DAY : 4 * DAY, slot.getEnd() - slot.getStart());
        assertEquals(offset == 0 ? 0 : 3 * DAY, offset);
        // The slot value is JSON text, parsed with JOM's Jackson mapper; its "weekly" field names
        // the availability.
        assertEquals(offset == 0 ? "available" : "unavailable", JOM.getInstance().readTree(slot.getValue()).get("weekly").asText());
    }
}
