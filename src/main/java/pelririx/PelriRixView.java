/*
 * Builds the client's main window and sends the operator's actions to the main timing app through
 * RemotePelriRix. A plunge takes the oldest queued bib: it calls AddBib when there is one and
 * ForceTime when the queue is empty, while the dummy-bib action calls ForceTime and leaves the
 * queue alone. The same listener goes to PlungeKeys, which PadWatcher also feeds, so the on-screen
 * buttons, F9/F10, mapped keys and controller buttons all share one path. The public setters show
 * the connection state, race figures, results and status text, and the view tests show heartbeat,
 * PASS and ERROR lines from the main app arriving in them.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window: the connection to the main app, race status, the bib queue, the plunge
 * buttons, the last runner, the results and the errors that come back.
 */
public class PelriRixView extends FrameView {

    /**
     * Green marks a live connection; red marks no connection and is also the status line's colour.
     */
    private static final Color OK = new Color(0x2E7D32);
    private static final Color BAD = new Color(0xC62828);

    /** The last runner through, filled from PASS lines. */
    final RunnerView runnerView = new RunnerView();

    /**
     * Built with this view, and it is the only channel that plunges and dummy bibs go out through.
     */
    final RemotePelriRix remote = new RemotePelriRix(this);
    /**
     * Defaults used by the Connect button; the port text is parsed only when the button is
     * clicked.
     */
    final JTextField server = new JTextField("localhost", 12);
    final JTextField port = new JTextField("5050", 5);
    final JButton connect = new JButton("Connect");
    final JLabel connected = new JLabel();
    final JLabel raceTime = new JLabel("-");
    final JLabel bibsNeeded = new JLabel("-");
    final JLabel totalFinishers = new JLabel("-");
    final JTextField bibField = new JTextField(6);
    /** Typing goes back to the bib field after any mouse use in the queue. */
    final BibQueuePanel queue = new BibQueuePanel(bibField::requestFocusInWindow);
    /**
     * Newest first, because AddResult inserts at index 0.
     */
    final DefaultListModel<String> results = new DefaultListModel<>();
    /**
     * A single space keeps the empty label at one line's height, so the status bar does not
     * collapse.
     */
    final JLabel status = new JLabel(" ");
    final JButton plungeButtons = new JButton("Plunge Buttons...");
    /**
     * Set in the constructor, keys before pads, because the watcher is built from keys' methods.
     */
    final PlungeKeys keys;
    final PadWatcher pads;

    public PelriRixView(SingleFrameApplication app) {
        super(app);
        // One listener serves the buttons, F9/F10, mapped keys and controller buttons.
        PlungeKeys.Listener listener = new PlungeKeys.Listener() {
            @Override
            public void plunge() {
                // popNext gives null on an empty queue. With the queue [12, 7], the first plunge
                // sends bib 12, the second sends 7 and the third sends a bare time. The view tests
                // show AddBib sending TIME and then BIB:n, or the bib alone while the heartbeat
                // says bibs are needed.
                String bib = queue.popNext();
                if (bib == null) {
                    remote.ForceTime();
                } else {
                    remote.AddBib(bib);
                }
            }

            @Override
            public void dummyBib() {
                // Never touches the queue, so a queued bib waits for the next real plunge.
                remote.ForceTime();
            }
        };
        keys = new PlungeKeys(listener);
        keys.install();
        // The watcher gets the controller backend, the press callback and the names of the mapped
        // controllers; PadTest shows that it rescans when a mapped controller is missing.
        pads = new PadWatcher(JInputPads.create(), keys::padPressed, keys::mappedControllers);
        pads.start();

        // A port that is not a number only sets the status line, and no connection is tried.
        connect.addActionListener(e -> {
            int p;
            try {
                p = Integer.parseInt(port.getText().trim());
            } catch (NumberFormatException ex) {
                ShowError("The port must be a number, not \"" + port.getText() + "\".");
                return;
            }
            remote.Connect(p, server.getText().trim());
            // Reads the state right after Connect returns; later drops and reconnects show through
            // SetConnected as well.
            SetConnected(remote.GetConnectionStatus());
        });
        JPanel connection = new JPanel(new FlowLayout(FlowLayout.LEFT));
        connection.add(new JLabel("Server:"));
        connection.add(server);
        connection.add(new JLabel("Port:"));
        connection.add(port);
        connection.add(connect);
        connection.add(connected);
        // Starts red, showing "Not connected", before any attempt is made.
        SetConnected(false);

        // Two rows of three: the captions on top and the value labels below, in the same column
        // order.
        JPanel race = new JPanel(new GridLayout(2, 3, 12, 0));
        race.add(new JLabel("Race time"));
        race.add(new JLabel("Bibs needed"));
        race.add(new JLabel("Finishers"));
        for (JLabel l : new JLabel[] {raceTime, bibsNeeded, totalFinishers}) {
            l.setFont(new Font("Dialog", Font.BOLD, 24));
            race.add(l);
        }
        race.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        JPanel north = new JPanel(new BorderLayout());
        north.add(connection, BorderLayout.NORTH);
        north.add(race, BorderLayout.SOUTH);

        // The field is cleared only when the bib was queued.
        bibField.setFont(new Font("Dialog", Font.BOLD, 28));
        // addBib trims the text and refuses blank, null and already queued bibs. A refused entry
        // stays in the field so it can be corrected. For example, " 31 " is queued as 31 and
        // clears the field, but a second "31" is refused and stays.
        bibField.addActionListener(e -> {
            if (queue.addBib(bibField.getText())) {
                bibField.setText("");
            }
        });
        JButton plunge = new JButton("Plunge (F10)");
        plunge.addActionListener(e -> listener.plunge());
        JButton dummy = new JButton("Send Dummy Bib (F9)");
        dummy.addActionListener(e -> listener.dummyBib());
        // Each click builds a new dialog sharing these keys and pads, so mappings made there apply
        // at once.
        plungeButtons.addActionListener(e -> new PlungeButtonsDialog(getFrame(), keys, pads).setVisible(true));
        JPanel actions = new JPanel(new GridLayout(3, 1, 0, 4));
        for (JButton b : new JButton[] {plunge, dummy, plungeButtons}) {
            // Because the buttons cannot take focus, clicking one leaves keyboard focus in the bib
            // field.
            b.setFocusable(false);
            actions.add(b);
        }
        JPanel entry = new JPanel(new BorderLayout(0, 4));
        entry.add(new JLabel("Bib (Enter queues it):"), BorderLayout.NORTH);
        entry.add(bibField, BorderLayout.SOUTH);
        JPanel left = new JPanel(new BorderLayout(0, 8));
        left.setPreferredSize(new Dimension(280, 420));
        left.add(entry, BorderLayout.NORTH);
        left.add(queue, BorderLayout.CENTER);
        left.add(actions, BorderLayout.SOUTH);

        JList<String> resultList = new JList<>(results);
        // Not focusable, for the same reason as the buttons: focus stays in the bib field.
        resultList.setFocusable(false);
        resultList.setVisibleRowCount(12);
        JScrollPane resultPane = new JScrollPane(resultList);
        resultPane.setBorder(BorderFactory.createTitledBorder("Results (newest at top)"));
        JPanel right = new JPanel(new BorderLayout(0, 8));
        right.add(runnerView, BorderLayout.NORTH);
        right.add(resultPane, BorderLayout.CENTER);

        JPanel main = new JPanel(new BorderLayout(8, 8));
        main.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        main.add(north, BorderLayout.NORTH);
        main.add(left, BorderLayout.WEST);
        main.add(right, BorderLayout.CENTER);
        status.setBorder(BorderFactory.createEmptyBorder(2, 8, 4, 8));
        // The status line is always red because it carries errors.
        status.setForeground(BAD);
        setComponent(main);
        setStatusBar(status);
        // The view tests check that the title contains the version.
        getFrame().setTitle("PelriRix " + ClientVersion.VERSION);
    }

    public void SetConnected(boolean isConnected) {
        // The tests wait on this exact text to know when the link is up or down.
        connected.setText(isConnected ? "Connected" : "Not connected");
        connected.setForeground(isConnected ? OK : BAD);
    }

    public void SetRaceTime(String time) {
        raceTime.setText(time);
    }

    public void SetBibsNeeded(String needed) {
        bibsNeeded.setText(needed);
    }

    public void SetTotalFinishers(String finishers) {
        totalFinishers.setText(finishers);
    }

    /** Adds a result line at the top of the results list. */
    public void AddResult(String result) {
        // After results for bib 7 and then bib 12, bib 12's line is at index 0 and bib 7's is at
        // index 1.
        results.add(0, result);
    }

    /** Shows a message, such as an error from the main app, in the status line. */
    public void ShowError(String text) {
        // Replaces any earlier message; nothing here clears it.
        status.setText(text);
    }
}
