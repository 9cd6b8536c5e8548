package pelririx;

/**
 * The client's version number.
 */
public final class ClientVersion {

    /** The version string for this build. */
    public static final String VERSION = "1.13.0";

    /**
     * Holds only a constant, so it is never instantiated.
     */
    private ClientVersion() {
    }
}
