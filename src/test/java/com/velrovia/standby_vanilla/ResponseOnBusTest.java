package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.runnables.RolesRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

/** A runnable started as the roles screen does posts its Response, with the backend's data, on the bus. */
public class ResponseOnBusTest extends StandByTestCase {

    private RolesRefreshRunnable.Response response;

    @Subscribe
    public void onRoles(RolesRefreshRunnable.Response r) {
        response = r;
    }

    @Test
    public void rolesRefreshPostsTheGroups() {
        StandByService service = loggedIn("anna", "1111");
        BusProvider.getBus().register(this);
        try {
            new Thread(new RolesRefreshRunnable(service.getMobileAgent(), new RolesRefreshRunnable.Request(),
                    new RolesRefreshRunnable.Response(), service)).start();
            waitUntil(() -> response != null, 30);
        } finally {
            BusProvider.getBus().unregister(this);
        }
        assertFalse(response.isError());
        Set<String> names = new TreeSet<>();
        for (Group g : response.getData()) names.add(g.getName());
        assertEquals("[Ploeg Noord, Ploeg Zuid]", names.toString());
    }
}
