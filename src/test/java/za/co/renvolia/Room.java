/*
 * Phones in one classroom, for the tests: the nearby link of each activity is a Phone here. A
 * phone that looks for an id is connected to every phone advertising it, and frames pass between
 * them in order on the main looper, as the Bluetooth link hands them over.
 */
package za.co.renvolia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every Phone opened here stays in one list until it closes, so advertise and discover on any
 * phone see the ids that all the others advertise or look for.
 */
final class Room implements NearbyClassroom.Transport {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Phone> phones = new ArrayList<>();
    /**
     * Counts endpoint names handed out; each connection takes two, so the first connection names
     * the host "ble-1" for the joiner and the joiner "ble-2" for the host.
     */
    private int endpoints;

    public NearbyClassroom.Link open(Context context, BleClassroomLink.Events events) { Phone phone = new Phone(events); phones.add(phone); return phone; }

    private void connect(Phone host, Phone joiner) {
        String toHost = "ble-" + (++endpoints), toJoiner = "ble-" + (++endpoints);
        host.peers.put(toJoiner, joiner); joiner.peers.put(toHost, host);
        // Both peers maps are filled at once, but the connected callbacks run only when the main
        // looper is next idled.
        main.post(() -> { host.events.connected(toJoiner); joiner.events.connected(toHost); });
    }

    final class Phone implements NearbyClassroom.Link {
        final BleClassroomLink.Events events;
        final Map<String, Phone> peers = new HashMap<>();
        private String advertised, wanted;
        Phone(BleClassroomLink.Events events) { this.events = events; }

        private String endpointOf(Phone peer) {
            // Finds the name this phone uses for a peer by identity; null once the link has been
            // dropped on this side.
            for (Map.Entry<String, Phone> e : peers.entrySet()) if (e.getValue() == peer) return e.getKey();
            return null;
        }
        /**
         * This phone hosts each phone already looking for the id; phones that start looking later
         * connect through discover.
         */
        public void advertise(String id) { advertised = id; for (Phone p : new ArrayList<>(phones)) if (id.equals(p.wanted)) connect(this, p); }
        public void discover(String id) { wanted = id; for (Phone p : new ArrayList<>(phones)) if (id.equals(p.advertised)) connect(p, this); }
        public void send(String endpoint, byte[] frame, long token) {
            Phone peer = peers.get(endpoint);
            main.post(() -> {
                // The reverse lookup happens at delivery, so a frame sent before a drop is
                // discarded and its sender gets no sent callback.
                String back = peer == null ? null : peer.endpointOf(this);
                if (back == null) return;
                peer.events.received(back, frame);
                events.sent(endpoint, token);
            });
        }
        public void drop(String endpoint) {
            // Removes the link on both sides at once, so later sends either way are dropped; the
            // disconnect callbacks follow on the looper.
            Phone peer = peers.remove(endpoint);
            if (peer == null) return;
            String back = peer.endpointOf(this);
            peer.peers.remove(back);
            main.post(() -> { events.disconnected(endpoint); peer.events.disconnected(back); });
        }
        /**
         * Drops over a copy of the keys because drop removes entries from peers.
         */
        public void close() { advertised = wanted = null; for (String endpoint : new ArrayList<>(peers.keySet())) drop(endpoint); phones.remove(this); }
    }
}
