package pelririx;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class PelriRixApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // Builds the main view and shows it as the single application frame.
        show(new PelriRixView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Nothing extra is configured here.
     */
    @Override
    protected void configureWindow(Window root) {

    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of PelriRixApp
     */
    public static PelriRixApp getApplication() {
        return Application.getInstance(PelriRixApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // Starts the framework, which calls startup() on the event thread.
        launch(PelriRixApp.class, args);
    }
}
