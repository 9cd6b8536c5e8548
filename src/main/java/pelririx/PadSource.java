package pelririx;

import java.util.List;
import java.util.Map;

/**
 * The controller-input backend behind {@link PadWatcher}.
 *
 * <p>{@link #problem()} is null when controller input is usable, and otherwise a one-line
 * explanation. {@link #read()} returns the current pressed state of every polled input.
 */
public interface PadSource {

    /**
     * Keys are every polled input; absent controllers simply contribute no entries.
     */
    Map<PadButton, Boolean> read();

    /**
     * Implementations may keep the previous controller list when re-enumeration fails.
     */
    void rescan();

    /**
     * Expected to stay the same for the life of the source.
     */
    String problem();

    /** Names of the usable input controllers. */
    List<String> controllerNames();
}
