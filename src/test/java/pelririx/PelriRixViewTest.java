/*
 * Starts the real application once for the whole class and binds a loopback ServerSocket as the
 * main app. The port is typed into the window and Connect is clicked. Tests then drive the window
 * by clicking buttons and dispatching key events into the bib field, and a daemon reader collects
 * what the client sends into a queue. The tests share one view and one link, so each test starts
 * with an empty bib queue and no sent lines, and any test that drops the link must leave the
 * client reconnected. Swing work runs through invokeAndWait, and each wait polls with a five
 * second limit.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs, through the window as the app builds it, with a loopback server in the
 * test as the main app.
 */
public class PelriRixViewTest {

    /**
     * Shared by all tests; link and toClient are replaced by each accept.
     */
    private static PelriRixView view;
    private static ServerSocket mainApp;
    private static Socket link;
    private static PrintWriter toClient;
    /** Lines the client sent, heartbeats left out. */
    private static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void launch() throws Exception {
        // Port 0 lets the system pick a free port, which the test then types into the window.
        listen(0);
        PelriRixApp.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> view = (PelriRixView) PelriRixApp.getApplication().getMainView());
        onEdt(() -> {
            view.port.setText(String.valueOf(mainApp.getLocalPort()));
            view.connect.doClick();
        });
        // Blocks for up to five seconds until the click's connection arrives.
        accept();
        waitFor(() -> view.connected.getText().equals("Connected"));
    }

    @AfterClass
    public static void close() throws Exception {
        mainApp.close();
        view.remote.Disconnect();
    }

    @Before
    public void emptyQueue() throws Exception {
        // Clears lines from earlier tests so next sees only this test's traffic.
        onEdt(() -> view.queue.getModel().clear());
        sent.clear();
    }

    @Test
    public void windowTitleCarriesVersion() {
        assertTrue(view.getFrame().isShowing());
        assertTrue(view.getFrame().getTitle().contains(ClientVersion.VERSION));
    }

    @Test
    public void badPortIsRefusedAndClientReconnectsOnItsOwnAndSendsHeldBibs() throws Exception {
        int port = mainApp.getLocalPort();
        onEdt(() -> {
            // "50x" fails to parse, so the status line names the need for a number and the link
            // stays up. The real port is restored for later Connect clicks.
            view.port.setText("50x");
            view.connect.doClick();
            view.port.setText(String.valueOf(port));
        });
        assertTrue(view.status.getText().contains("number"));
        assertEquals("Connected", view.connected.getText());

        // Closing both the listener and the link drops the client, which then shows "Not
        // connected".
        mainApp.close();
        link.close();
        waitFor(() -> view.connected.getText().equals("Not connected"));
        // Bib 21 is queued and plunged while offline. TIME and BIB:21 arriving after the reconnect
        // show that the send was held.
        queue("21");
        press(KeyEvent.VK_F10, 0);
        listen(port);
        accept();
        waitFor(() -> view.connected.getText().equals("Connected"));
        assertEquals("TIME", next());
        assertEquals("BIB:21", next());

        // A reset link is dropped too, and the client reconnects on its own.
        mainApp.close();
        // A linger of zero makes close send a reset instead of a normal close.
        link.setSoLinger(true, 0);
        link.close();
        waitFor(() -> view.connected.getText().equals("Not connected"));
        listen(port);
        accept();
        waitFor(() -> view.connected.getText().equals("Connected"));

        // Connect while connected makes one new link each time; the client does not reconnect
        // beside it.
        for (int i = 0; i < 5; i++) {
            onEdt(view.connect::doClick);
            accept();
        }
        // After the five accepts, a 1.5 s wait for one more connection must time out.
        mainApp.setSoTimeout(1500);
        try {
            mainApp.accept();
            fail("a second link was made");
        } catch (SocketTimeoutException e) {
            // Only the one link.
        }
    }
    @Test
    public void heartbeatShowsRaceStatusAndBibGoesAloneWhileBibsAreNeeded() throws Exception {
        // The heartbeat is "!HBS#race time#bibs needed#finishers", and each field goes to its
        // label.
        toClient.println("!HBS#0:01:02.30#2#5");
        waitFor(() -> view.bibsNeeded.getText().equals("2"));
        assertEquals("0:01:02.30", view.raceTime.getText());
        assertEquals("5", view.totalFinishers.getText());
        queue("8");
        press(KeyEvent.VK_F10, 0);
        // While 2 bibs are needed, the plunge sends BIB:8 alone, with no TIME before it.
        assertEquals("BIB:8", next());
        // Sets bibs needed back to 0, so later tests see TIME before each bib.
        toClient.println("!HBS#0:01:03.00#0#5");
        waitFor(() -> view.bibsNeeded.getText().equals("0"));
    }

    @Test
    public void enterQueuesBibsAndMouseHandsTypingBack() throws Exception {
        // " 31 " is trimmed, queued and cleared from the field. The second "31" is refused and
        // stays, and the blank entry is refused, which leaves [31, 4].
        queue(" 31 ");
        assertEquals("", view.bibField.getText());
        queue("31");
        assertEquals("31", view.bibField.getText());
        queue("  ");
        queue("4");
        assertEquals("[31, 4]", view.queue.getModel().toString());
        assertNotNull(find(view.queue, JLabel.class, l -> "2 waiting".equals(l.getText())));

        // Focus moves away first so the test can see the Clear button's callback hand it back.
        onEdt(() -> view.server.requestFocusInWindow());
        waitFor(() -> view.server.isFocusOwner());
        onEdt(() -> find(view.queue, AbstractButton.class, b -> b.getText().equals("Clear Queue")).doClick());
        assertEquals(0, view.queue.getModel().size());
        waitFor(() -> view.bibField.isFocusOwner());
    }

    @Test
    public void plungeSendsQueuedBibsInOrderThenTimeAlone() throws Exception {
        queue("12");
        queue("7");
        // The F10 key and the Plunge button each take one bib in queue order.
        press(KeyEvent.VK_F10, 0);
        onEdt(() -> find(view.getFrame(), AbstractButton.class, b -> b.getText().startsWith("Plunge (")).doClick());
        assertEquals("TIME", next());
        assertEquals("BIB:12", next());
        assertEquals("TIME", next());
        assertEquals("BIB:7", next());
        assertEquals(0, view.queue.getModel().size());
        press(KeyEvent.VK_F10, 0);
        assertEquals("TIME", next());
        // On an empty queue a plunge sends only TIME; 700 ms of silence shows no bib follows.
        assertNull(sent.poll(700, TimeUnit.MILLISECONDS));
    }

    @Test
    public void dummyBibSendsTimeAndLeavesQueue() throws Exception {
        queue("5");
        // F9 and the dummy button each send TIME, and bib 5 stays queued.
        press(KeyEvent.VK_F9, 0);
        assertEquals("TIME", next());
        onEdt(() -> find(view.getFrame(), AbstractButton.class, b -> b.getText().startsWith("Send Dummy")).doClick());
        assertEquals("TIME", next());
        assertEquals("[5]", view.queue.getModel().toString());
    }

    @Test
    public void passLinesShowResultsAndErrorsShowInStatusLine() throws Exception {
        // The fields are split by "!=!": after "PASS:" come place, bib, name, three empty fields
        // and the time. The result line is shown as "bib : name time".
        toClient.println("PASS:!=!1!=!7!=!Tom Lind!=!!=!!=!!=!0:00:10.05");
        toClient.println("PASS:!=!2!=!12!=!Anna Berg!=!!=!!=!!=!0:00:11.72");
        waitFor(() -> view.runnerView.name.getText().equals("Anna Berg"));
        assertEquals("12 : Anna Berg 0:00:11.72", view.results.get(0));
        assertEquals("7 : Tom Lind 0:00:10.05", view.results.get(1));
        assertEquals("12", view.runnerView.bib.getText());
        assertEquals("0:00:11.72", view.runnerView.time.getText());
        int count = view.results.size();

        // This line has one field fewer than the two above. No result is added and the last runner
        // does not change.
        toClient.println("PASS:!=!2!=!13!=!Bo Ek!=!!=!!=!0:00:12.00");
        toClient.println("ERROR:Bib 13 already has a time");
        // ERROR text shows in the status line after "Main app: ".
        waitFor(() -> view.status.getText().equals("Main app: Bib 13 already has a time"));
        assertEquals(count, view.results.size());
        assertEquals("Anna Berg", view.runnerView.name.getText());
    }

    @Test
    public void setupDialogMapsKeyOnlyShowsPressesAndShowsControllerStatus() throws Exception {
        KeyStroke p = KeyStroke.getKeyStroke(KeyEvent.VK_P, 0);
        // invokeLater rather than onEdt, so the test thread is not held while the dialog is
        // showing.
        SwingUtilities.invokeLater(view.plungeButtons::doClick);
        waitFor(() -> dialog() != null);
        Window dialog = dialog();
        // Off Windows, the dialog's controller status shows the backend's problem text.
        assertNotNull(find(dialog, JLabel.class, l -> l.getText().contains("supported on Windows only")));
        try {
            onEdt(() -> find(dialog, AbstractButton.class, b -> b.getText().equals("Add Button...")).doClick());
            // After Add Button..., the next key, P, is captured as a mapping.
            press(KeyEvent.VK_P, 'p');
            assertTrue(view.keys.isMapped(p));
            // While the dialog is open, F10 is reported in the dialog instead of plunging, so
            // nothing is sent for 800 ms.
            press(KeyEvent.VK_F10, 0);
            assertNotNull(find(dialog, JLabel.class, l -> l.getText().startsWith("Plunge button detected: F10")));
            assertNull(sent.poll(800, TimeUnit.MILLISECONDS));
            onEdt(() -> find(dialog, AbstractButton.class, b -> b.getText().equals("Close")).doClick());
            waitFor(() -> !dialog.isDisplayable());
            // With the dialog closed, the mapped P plunges, and on the empty queue that sends
            // TIME.
            press(KeyEvent.VK_P, 'p');
            assertEquals("TIME", next());
        } finally {
            // Mappings are saved and loaded again by new PlungeKeys instances, so P is removed in
            // finally so it cannot reach other tests.
            view.keys.remove(p);
            dialog.dispose();
        }
    }

    @Test
    public void directInputDllIsOnClassPath() {
        assertNotNull(getClass().getClassLoader().getResource("pelririx/jinput/jinput-dx8_64.dll"));
    }

    private static Window dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof PlungeButtonsDialog && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    private static void listen(int port) throws Exception {
        mainApp = new ServerSocket();
        // Reuse lets the same port be bound again right after the earlier socket closes.
        mainApp.setReuseAddress(true);
        mainApp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Takes the client's connection and keeps what it sends, heartbeats left out. */
    private static void accept() throws Exception {
        // A five second limit makes a missing client fail the test instead of hanging it.
        mainApp.setSoTimeout(5000);
        link = mainApp.accept();
        // Autoflush sends each println to the client at once.
        toClient = new PrintWriter(link.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // The client's heartbeat lines are dropped so the tests see only commands.
                    if (!line.equals("!HBC!")) {
                        sent.add(line);
                    }
                }
            } catch (Exception e) {
                // The link was closed by the test.
            }
        });
        // Daemon, so reader threads from earlier links do not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private static String next() throws InterruptedException {
        // Gives null after 3 s, which fails any assertEquals against an expected line.
        return sent.poll(3, TimeUnit.SECONDS);
    }

    /** Types a bib into the bib field and presses Enter. */
    private static void queue(String bib) throws Exception {
        onEdt(() -> {
            view.bibField.setText(bib);
            // Fires the field's action listeners as Enter would.
            view.bibField.postActionEvent();
        });
    }

    /** Presses and releases a key in the bib field. */
    private static void press(int code, int c) throws Exception {
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            // Dispatched straight to the bib field. A c of 0 gives CHAR_UNDEFINED, as for F9 and
            // F10.
            onEdt(() -> view.bibField.dispatchEvent(new KeyEvent(view.bibField, id,
                    System.currentTimeMillis(), 0, code, c == 0 ? KeyEvent.CHAR_UNDEFINED : (char) c)));
        }
    }

    static void onEdt(Runnable r) throws Exception {
        // Runs r and waits; an exception thrown in r comes back wrapped in an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            // Polls every 20 ms and fails once five seconds have passed.
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
        }
    }

    /** The first component of a type under a container that passes a test, or null. */
    static <T> T find(Component c, Class<T> type, Predicate<T> test) {
        // Depth first, checking the component itself before its children.
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
