package pelririx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.DirectInputEnvironmentPlugin;

/**
 * Game-controller input via JInput's DirectInput plugin. The native DLL is extracted from the
 * class path into the data folder before the plugin loads. Any failure yields a
 * {@link PadSource} that reports a one-line {@link #problem() problem()} instead of throwing.
 */
final class JInputPads implements PadSource {

    /** The JInput version; it also names the directory the DLL is extracted to. */
    static final String VERSION = "2.0.9";

    /** The native libraries extracted before loading (Windows x64). */
    private static final String[] DLLS = { "jinput-dx8_64.dll" };

    /** JInput's logger, quieted to SEVERE. */
    private static final Logger QUIET = Logger.getLogger("net.java.games.input");

    /**
     * Null means input works; any text makes read() return nothing and rescan() do nothing.
     */
    private String problem;
    /**
     * Volatile because rescan() may replace the array while other threads iterate it.
     */
    private volatile Controller[] controllers = new Controller[0];

    private JInputPads(String problem) {
        this.problem = problem;
    }

    /**
     * Sets up controller input. Never throws: any missing piece becomes
     * {@link #problem()} text and an empty input set.
     */
    static PadSource create() {
        try {
            // An empty default keeps the checks below from failing when the property is absent.
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();
            if (!os.contains("windows")) {
                return new JInputPads("Game controllers and foot pedals are supported on Windows only.");
            }
            if (!arch.contains("64")) {
                return new JInputPads("Game controllers and foot pedals need 64-bit Java. Use "
                        + "the installer version of MadTown Timing, or install 64-bit Java "
                        + "for this copy.");
            }
            File dir = new File(dataDir(), "jinput-" + VERSION);
            dir.mkdirs();
            for (String dll : DLLS) {
                byte[] bytes = resource("pelririx/jinput/" + dll);
                if (bytes == null) {
                    return new JInputPads("This copy has no game controller support files (" + dll + ").");
                }
                File out = new File(dir, dll);
                // Rewrites the DLL only when it is absent or differs, so an unchanged file in
                // place is left alone.
                if (!out.isFile() || !Arrays.equals(Files.readAllBytes(out.toPath()), bytes)) {
                    Files.write(out.toPath(), bytes);
                }
            }
            // Points JInput at the directory holding the extracted DLL.
            System.setProperty("net.java.games.input.librarypath", dir.getAbsolutePath());
            // Quieting JInput's logger keeps its own messages below SEVERE out of the log.
            QUIET.setLevel(Level.SEVERE);
            // Must come after the library path property above, because the plugin loads the native
            // library from there.
            DirectInputEnvironmentPlugin plugin = new DirectInputEnvironmentPlugin();
            if (!plugin.isSupported()) {
                return new JInputPads("Game controllers could not be started (DirectInput did not load).");
            }
            JInputPads source = new JInputPads(null);
            // Controllers are read once here; later changes are picked up only through rescan().
            source.controllers = plugin.getControllers();
            return source;
        } catch (Throwable t) {
            // Any failure, including native load errors, becomes the problem text.
            return new JInputPads("Game controllers could not be started: " + t);
        }
    }

    /**
     * The per-user data folder, overridable with {@code -Dmadtown.dataDir=}.
     */
    static File dataDir() {
        String override = System.getProperty("madtown.dataDir");
        if (override != null && !override.trim().isEmpty()) {
            return new File(override.trim());
        }
        String appData = System.getenv("APPDATA");
        // Without APPDATA the folder falls back to the user's home directory.
        return new File(appData != null ? appData : System.getProperty("user.home"), "MadTown Timing");
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = JInputPads.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // Stops at end of stream; a read of zero bytes would also end the copy.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public String problem() {
        return problem;
    }

    /** Skips keyboards, mice and controllers without components. */
    private static boolean wanted(Controller c) {
        Controller.Type type = c.getType();
        // Controllers with no components produce nothing in read(), so they are skipped
        // everywhere.
        return type != Controller.Type.KEYBOARD && type != Controller.Type.MOUSE
                && c.getComponents().length > 0;
    }

    /** Stick/wheel-style controllers also carry absolute axes worth mapping. */
    private static boolean axesWanted(Controller c) {
        Controller.Type type = c.getType();
        return type == Controller.Type.STICK || type == Controller.Type.GAMEPAD
                || type == Controller.Type.WHEEL || type == Controller.Type.RUDDER
                || type == Controller.Type.FINGERSTICK;
    }

    @Override
    public Map<PadButton, Boolean> read() {
        Map<PadButton, Boolean> pressed = new LinkedHashMap<PadButton, Boolean>();
        if (problem != null) {
            return pressed;
        }
        for (Controller c : controllers) {
            if (!wanted(c)) {
                continue;
            }
            // A failed poll leaves this controller out of the map entirely, so PadWatcher sees it
            // as missing.
            if (!c.poll()) {
                continue;   // the controller did not answer the poll
            }
            boolean wantAxes = axesWanted(c);
            for (Component comp : c.getComponents()) {
                Component.Identifier id = comp.getIdentifier();
                float v = comp.getPollData();
                if (id instanceof Component.Identifier.Button) {
                    // Buttons count as pressed above half travel, e.g. 1.0 pressed and 0.0
                    // released.
                    pressed.put(new PadButton(c.getName(), comp.getName(), PadButton.BUTTON), v > 0.5f);
                } else if (id == Component.Identifier.Axis.POV) {
                    // A centred hat reads 0, so any nonzero direction counts as pressed.
                    pressed.put(new PadButton(c.getName(), comp.getName(), PadButton.POV), v != 0f);
                } else if (wantAxes && id instanceof Component.Identifier.Axis && !comp.isRelative()) {
                    // Each absolute axis is reported as two halves, one per direction.
                    pressed.put(new PadButton(c.getName(), comp.getName(), PadButton.AXIS_PLUS), v > 0.5f);
                    pressed.put(new PadButton(c.getName(), comp.getName(), PadButton.AXIS_MINUS), v < -0.5f);
                }
            }
        }
        return pressed;
    }

    @Override
    public void rescan() {
        if (problem != null) {
            return;
        }
        try {
            // A fresh plugin instance is used so the controller list is enumerated again.
            controllers = new DirectInputEnvironmentPlugin().getControllers();
        } catch (Throwable t) {
            // Keep the last-known controller list; the next rescan tries again.
        }
    }

    @Override
    public List<String> controllerNames() {
        List<String> names = new ArrayList<String>();
        // Names are deduplicated, so two identical devices appear once.
        for (Controller c : controllers) {
            if (wanted(c) && !names.contains(c.getName())) {
                names.add(c.getName());
            }
        }
        return names;
    }
}
