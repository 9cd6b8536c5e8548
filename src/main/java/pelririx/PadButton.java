package pelririx;

/**
 * One physical game-controller input, identified by controller name, component name and kind.
 * Absolute axes are split into two halves, one per direction ({@link #AXIS_PLUS} above +0.5,
 * {@link #AXIS_MINUS} below -0.5).
 */
public final class PadButton {

    /** A digital action button. */
    public static final String BUTTON = "button";
    /** An axis pressed one way. */
    public static final String AXIS_PLUS = "axis+";
    /** An axis pressed the other way. */
    public static final String AXIS_MINUS = "axis-";
    /** A hat switch, reported away from center. */
    public static final String POV = "pov";

    public final String controller;
    public final String component;
    public final String kind;
    private final String id;

    public PadButton(String controller, String component, String kind) {
        this.controller = clean(controller);
        this.component = clean(component);
        this.kind = kind;
        // The id is built from cleaned fields, so '|' can separate them unambiguously; equality
        // and hashing rely only on it.
        this.id = "pad:" + this.controller + "|" + this.component + "|" + this.kind;
    }

    /** Replaces characters that would break the id or its saved form. */
    private static String clean(String s) {
        // Null becomes empty; ';' and '|' are replaced, e.g. "Pad|A;1" becomes "Pad/A,1".
        return s == null ? "" : s.trim().replace(';', ',').replace('|', '/');
    }

    /** Stable composite id. */
    public String id() {
        return id;
    }

    /**
     * Parses an id back to a button, or null when {@code s} is not a valid controller id.
     */
    public static PadButton parse(String s) {
        if (s == null || !s.startsWith("pad:")) {
            return null;
        }
        // A limit of -1 keeps trailing empty fields, so "pad:a|b|" has three parts and fails the
        // kind check instead of being miscounted.
        String[] parts = s.substring(4).split("\\|", -1);
        // Empty controller or component names are rejected, though the constructor itself allows
        // them.
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        // Only the four known kinds parse; anything else in a saved id yields null.
        if (!BUTTON.equals(parts[2]) && !AXIS_PLUS.equals(parts[2])
                && !AXIS_MINUS.equals(parts[2]) && !POV.equals(parts[2])) {
            return null;
        }
        return new PadButton(parts[0], parts[1], parts[2]);
    }

    /** The display text: "controller: component", with the axis direction spelled out. */
    public String describe() {
        String shown = component;
        if (AXIS_PLUS.equals(kind)) {
            shown += " (pressed one way)";
        } else if (AXIS_MINUS.equals(kind)) {
            shown += " (pressed the other way)";
        } else if (POV.equals(kind)) {
            shown += " (hat switch)";
        }
        return controller + ": " + shown;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PadButton && ((PadButton) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
