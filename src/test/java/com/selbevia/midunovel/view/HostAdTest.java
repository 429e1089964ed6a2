/*
 * Base of the ad tests: before each test it starts the SDK, opens HostActivity and clears the
 * server's record, and it gives subclasses reports and once to query the exposure and click
 * reports of a slot.
 */
package com.selbevia.midunovel.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.example.foxhost.HostActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

import standin.AdServer;
import support.Callbacks;
import support.StandIn;

/** A new host process with the SDK started and the host's screen open, and the host's ad listener. */
public abstract class HostAdTest {
    Application app;
    HostActivity host;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty events.
     */
    final Callbacks events = new Callbacks();
    String server;

    @Before
    public void setUp() {
        server = StandIn.get().url();
        app = StandIn.startSdk();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Cleared last, so requests made during SDK start-up and the host screen's creation never
        // count in a test.
        StandIn.get().clear();
    }

    /** The exposure or click reports (kind) of the slot's ad that the stand-in got. */
    static List<AdServer.Received> reports(String kind, int slot) {
        // Report paths are /feed/report/ plus the kind, exposure or click; reports of different
        // ads are told apart by their slot parameter.
        return StandIn.get().received("/feed/report/" + kind).stream()
                .filter(r -> String.valueOf(slot).equals(r.get("slot"))).collect(Collectors.toList());
    }

    /** The report of the slot's ad, once it came, checking that no other follows. */
    static AdServer.Received once(String kind, int slot) {
        StandIn.until(() -> !reports(kind, slot).isEmpty());
        // Settling before counting lets a late duplicate arrive, so a second report fails the size
        // check instead of slipping by.
        StandIn.settle();
        assertEquals(kind + " reports of " + slot, 1, reports(kind, slot).size());
        return reports(kind, slot).get(0);
    }
}
