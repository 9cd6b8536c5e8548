/*
 * Tests PadButton ids and their parsing, then PadWatcher's press edges, debounce and rescans by
 * calling step with chosen millisecond times against a fake backend whose state the test sets. It
 * also checks that stopping and restarting the watcher leaves a single polling thread. It checks
 * that JInputPads reports a problem and reads nothing when not on Windows.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/**
 * Controller buttons: saved ids, the watcher's edges, debounce and rescans, and the backend off
 * Windows.
 */
public class PadTest {

    /**
     * A plain button on a controller named Pedal, shared by several tests.
     */
    private static final PadButton A = new PadButton("Pedal", "Button 0", PadButton.BUTTON);

    @Test
    public void idParsesBackAndNamesAreCleaned() {
        PadButton odd = new PadButton("Pad|A;1", "Hat", PadButton.POV);
        // The id is "pad:controller|button|kind"; a | in a name becomes / and a ; becomes , so the
        // id still splits on | correctly.
        assertEquals("pad:Pad/A,1|Hat|pov", odd.id());
        assertEquals(odd, PadButton.parse(odd.id()));
        assertEquals(A, PadButton.parse(A.id()));
    }

    @Test
    public void badIdsGiveNull() {
        // In order: the wrong prefix, an empty controller name, a missing field, an extra field
        // and an unknown kind.
        for (String id : new String[] {"key:Pedal|Button 0|button", "pad:|Button 0|button",
                "pad:Pedal|Button 0", "pad:Pedal|Button 0|button|x", "pad:Pedal|Button 0|knob"}) {
            assertNull(id, PadButton.parse(id));
        }
    }

    @Test
    public void pressFiresOnReleasedToPressedEdgeOnlyAndBouncesAreDropped() {
        FakePads source = new FakePads();
        PadWatcher watcher = new PadWatcher(source, p -> { }, Collections::emptySet);
        source.state.put(A, true);
        // A button already down at the first read is not a press; only a change from released to
        // pressed counts.
        assertTrue(watcher.step(1000).isEmpty());
        source.state.put(A, false);
        assertTrue(watcher.step(1010).isEmpty());
        source.state.put(A, true);
        // Released at 1010 and pressed at 1020, so this press fires.
        assertEquals(List.of(A), watcher.step(1020));
        // Holding the button gives nothing more.
        assertTrue(watcher.step(1030).isEmpty());
        source.state.put(A, false);
        watcher.step(1040);
        source.state.put(A, true);
        // The press at 1050 comes 30 ms after the press at 1020 and is dropped as a bounce. The
        // press at 1210 comes 190 ms after it and fires. Both come 10 ms after a release, so the
        // window is counted from the last press, not from the release.
        assertTrue(watcher.step(1050).isEmpty());
        source.state.put(A, false);
        watcher.step(1200);
        source.state.put(A, true);
        assertEquals(List.of(A), watcher.step(1210));
    }

    @Test
    public void missingMappedControllerIsRescannedWithGrowingDelay() {
        FakePads source = new FakePads();
        // The fake never reports a button of Pedal, so the watcher treats that mapped controller
        // as missing.
        PadWatcher watcher = new PadWatcher(source, p -> { }, () -> Set.of("Pedal"));
        // Rescans come 10 s, then 20 s, then 40 s apart while "Pedal" is missing.
        long[][] stepsAndRescans = {{10000, 0}, {10001, 1}, {30001, 1}, {30002, 2}, {70002, 2}, {70003, 3}};
        for (long[] s : stepsAndRescans) {
            watcher.step(s[0]);
            assertEquals(s[1], source.rescans);
        }
        // Once a read includes a Pedal button, the controller is present, and no rescan follows
        // even at 500000.
        source.state.put(A, false);
        watcher.step(70004);
        watcher.step(500000);
        assertEquals(3, source.rescans);
        // An asked-for rescan runs on the next step whatever the backoff delay.
        watcher.requestRescan();
        watcher.step(500001);
        assertEquals(4, source.rescans);
    }

    @Test
    public void stopThenStartLeavesOnePollThread() throws Exception {
        FakePads source = new FakePads();
        PadWatcher watcher = new PadWatcher(source, p -> { }, Collections::emptySet);
        watcher.start();
        watcher.stop();
        watcher.start();
        Thread.sleep(100);
        // Clearing after 100 ms keeps only the threads that poll during the next 100 ms. Exactly
        // one means the first thread ended at stop.
        source.readers.clear();
        Thread.sleep(100);
        watcher.stop();
        assertEquals(1, source.readers.size());
    }

    @Test
    public void offWindowsControllersReportTheProblemAndReadNothing() {
        PadSource pads = JInputPads.create();
        // Expects to run off Windows, where the backend names the problem instead of reading
        // devices.
        assertEquals("Game controllers and foot pedals are supported on Windows only.", pads.problem());
        assertTrue(pads.read().isEmpty());
    }

    /** A controller backend whose state the test sets. */
    private static final class FakePads implements PadSource {
        final Map<PadButton, Boolean> state = new HashMap<>();
        int rescans;
        /** The threads that have polled. */
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();

        @Override
        public Map<PadButton, Boolean> read() {
            // Records each polling thread so the stop and start test can count them.
            readers.add(Thread.currentThread());
            // A copy, so later writes by the test do not change a snapshot the watcher holds.
            return new HashMap<>(state);
        }

        @Override
        public void rescan() {
            rescans++;
        }

        @Override
        public String problem() {
            // Null means the backend has no problem to report.
            return null;
        }

        @Override
        public List<String> controllerNames() {
            return new ArrayList<>();
        }
    }
}
