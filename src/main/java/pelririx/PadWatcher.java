package pelririx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Polls a {@link PadSource} and reports rising button edges, debounced, and rescans while a
 * mapped controller is missing. Press callbacks run on the Swing EDT.
 *
 * <p>A press fires only when the previous poll read <em>released</em>, so a button held at
 * startup does nothing. {@link #DEBOUNCE_MS} drops a repeated press of the same button.
 */
public final class PadWatcher {

    /** Same-control refires inside this window are dropped. */
    static final long DEBOUNCE_MS = 120;

    /** How often the backend is polled for presses. */
    static final long POLL_MS = 8;

    /** Initial rescan interval while a mapped controller is missing. */
    static final long RESCAN_MS = 10000;

    /** Cap for the missing-controller backoff. */
    static final long RESCAN_MAX_MS = 300000;

    private final PadSource source;
    private final Consumer<PadButton> onPress;
    private final Supplier<Set<String>> mappedControllers;
    private final Map<PadButton, Boolean> last = new HashMap<PadButton, Boolean>();
    private final Map<PadButton, Long> lastFire = new HashMap<PadButton, Long>();

    private volatile boolean rescan;
    private volatile boolean running;
    /** The poll thread last started; stop interrupts it so it ends at its next sleep. */
    private Thread poller;
    /**
     * Replaced whole, never mutated, so EDT readers see a complete list.
     */
    private volatile List<String> names = new ArrayList<String>();
    private long lastRescan;
    private long rescanDelay = RESCAN_MS;

    public PadWatcher(PadSource source, Consumer<PadButton> onPress,
                      Supplier<Set<String>> mappedControllers) {
        this.source = source;
        this.onPress = onPress;
        this.mappedControllers = mappedControllers;
    }

    public String problem() {
        return source.problem();
    }

    public List<String> controllerNames() {
        return names;
    }

    /** Re-enumerate controllers on the next poll. */
    public void requestRescan() {
        rescan = true;
    }

    /** Starts the dedicated poll thread (a no-op when the source reported a problem). */
    public void start() {
        // Calling start twice does not create a second thread.
        if (source.problem() != null || running) {
            return;
        }
        running = true;
        names = source.controllerNames();
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    for (final PadButton pad : step(System.currentTimeMillis())) {
                        // Callbacks are queued to the EDT so press handlers never run on the poll
                        // thread.
                        SwingUtilities.invokeLater(() -> onPress.accept(pad));
                    }
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable failure) {
                    // Back off briefly after an unexpected failure and keep polling.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "plunge-controllers");
        // A daemon thread does not keep the JVM alive after the window closes.
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY);
        poller = t;
        t.start();
    }

    public void stop() {
        running = false;
        if (poller != null) {
            poller.interrupt();
        }
    }

    /**
     * One poll: rescan if asked or a backoff is due, read, emit edges. Time is passed in.
     * Synchronized, as it mutates the watcher's state and a stopped poll thread may still be in
     * its last step when the next one starts.
     */
    synchronized List<PadButton> step(long now) {
        // Checked against the previous read; with nothing read yet, every mapped controller counts
        // as missing.
        boolean missingRemembered = mappedMissing();
        if (!missingRemembered) {
            // Once every mapped controller is present, the backoff restarts at RESCAN_MS.
            rescanDelay = RESCAN_MS;
        }
        // A requested rescan runs at once; a missing mapped controller is retried with a
        // doubling, capped delay.
        if (rescan || (missingRemembered && now - lastRescan > rescanDelay)) {
            if (!rescan) {
                // Delays grow 10 s, 20 s, 40 s and so on up to 300 s; a requested rescan leaves
                // the delay unchanged.
                rescanDelay = Math.min(rescanDelay * 2L, RESCAN_MAX_MS);
            }
            rescan = false;
            lastRescan = now;
            source.rescan();
            names = source.controllerNames();
        }

        Map<PadButton, Boolean> current = source.read();
        List<PadButton> fired = new ArrayList<PadButton>();
        for (Map.Entry<PadButton, Boolean> e : current.entrySet()) {
            PadButton btn = e.getKey();
            Boolean was = last.get(btn);
            // Requires an explicit FALSE before, so an input first seen already pressed, or after
            // its controller reappears, does not fire.
            if (Boolean.TRUE.equals(e.getValue()) && Boolean.FALSE.equals(was)) {
                Long prior = lastFire.get(btn);
                if (prior != null && now - prior < DEBOUNCE_MS) {
                    continue; // a same-button bounce within the debounce window
                }
                lastFire.put(btn, now);
                fired.add(btn);
            }
        }
        // Replacing wholesale drops inputs of vanished controllers, which mappedMissing then
        // reports as missing.
        last.clear();
        last.putAll(current);
        return fired;
    }

    /**
     * Whether at least one mapped controller is absent from the last read.
     */
    private boolean mappedMissing() {
        Set<String> required = mappedControllers.get();
        // With nothing mapped, there is never a reason to rescan automatically.
        if (required.isEmpty()) {
            return false;
        }
        Set<String> connected = new HashSet<String>();
        for (PadButton button : last.keySet()) {
            connected.add(button.controller);
        }
        for (String controller : required) {
            if (!connected.contains(controller)) {
                return true;
            }
        }
        return false;
    }
}
