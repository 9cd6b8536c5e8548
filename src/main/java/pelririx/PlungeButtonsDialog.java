/*
 * Modal setup dialog that lists the keystrokes and controller buttons stored in PlungeKeys, adds
 * one by capturing the next press, and removes the selected entry. While it is open it installs
 * detect callbacks on PlungeKeys, so mapped presses are only reported in the status line. Closing
 * the window clears all four PlungeKeys callbacks. Adding arms a key capture and a pad capture
 * together; a pad press is held back KEY_WINS_MS so that a key event for the same physical button
 * wins. When a PadWatcher is given, it is asked to rescan, and its controller list is shown now
 * and again after a delay.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

public class PlungeButtonsDialog extends JDialog {

  /**
   * Status colours: OK for success and BAD for errors; neutral and prompt messages use dark gray
   * and blue.
   */
  private static final Color OK = new Color(0x2E7D32);
  private static final Color BAD = new Color(0xC62828);

  private final PlungeKeys keys;
  private final PadWatcher pads;
  private final DefaultListModel<Object> listModel = new DefaultListModel<>();
  private final JList<Object> list = new JList<>(listModel);
  private final JLabel status = new JLabel(" ");
  private final JLabel padStatus = new JLabel(" ");
  private final JButton addButton = new JButton("Add Button...");
  /**
   * True from Add Button... until the first accepted press or Cancel; toggleCapture reads it to
   * choose between starting and cancelling.
   */
  private boolean capturing;
  // Detection and capture sources are independent, so the same button can
  // arrive both as a generated key event from the remote's HID driver and as a
  // joystick-API button. A short deferral lets the key event take precedence.
  static final int KEY_WINS_MS = 250;
  /**
   * The pad press waiting out KEY_WINS_MS. A key capture, Cancel or the timer itself clears it, so
   * a stale timer finds a different value and does nothing.
   */
  private PadButton pendingPad;

  public PlungeButtonsDialog(Frame parent, PlungeKeys keys) {
    this(parent, keys, null);
  }

  /**
   * pads may be null; then no rescan happens and the controller status line stays blank.
   */
  public PlungeButtonsDialog(Frame parent, PlungeKeys keys, PadWatcher pads) {
    super(parent, "Plunge Button Setup", true);
    this.keys = keys;
    this.pads = pads;

    JLabel help = new JLabel(
        "<html><body style='width:380px'>Click <b>Add Button...</b>, then press the button "
            + "you want to use to plunge: a button on a handheld remote (it shows up as "
            + "a keyboard), a game controller, or a USB foot pedal.<br><br>"
            + "<b>F10</b> always plunges and <b>F9</b> always sends a dummy bib (a time "
            + "with no bib).<br>"
            + "Keyboard remotes need the client to be the active window. Game controllers "
            + "and foot pedals work even when it isn't.<br><br>"
            + "<i>Test:</i> while this window is open, pressing a plunge button only shows "
            + "it below and nothing is sent.</body></html>");
    help.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setFocusable(false);
    list.setVisibleRowCount(6);
    // Every row goes through describe, so keystrokes and pad buttons can share one list model.
    list.setCellRenderer((l, value, index, selected, focus) -> {
      JLabel row = new JLabel(describe(value));
      row.setFont(new Font(Font.DIALOG, Font.BOLD, 16));
      row.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      row.setOpaque(true);
      row.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
      row.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
      return row;
    });

    JPanel center = new JPanel(new BorderLayout(0, 4));
    center.add(new JLabel("Mapped plunge buttons:"), BorderLayout.NORTH);
    center.add(new JScrollPane(list), BorderLayout.CENTER);
    padStatus.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
    center.add(padStatus, BorderLayout.SOUTH);

    status.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
    status.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

    JButton remove = new JButton("Remove");
    JButton done = new JButton("Close");
    // No focusable buttons, so a press meant for plunging can't click one.
    for (JButton b : new JButton[] {addButton, remove, done}) {
      b.setFocusable(false);
    }

    addButton.addActionListener(e -> toggleCapture());
    // The type of the selected entry picks which PlungeKeys list it is removed from; with nothing
    // selected the value is null and the error branch runs.
    remove.addActionListener(e -> {
      Object selected = list.getSelectedValue();
      if (selected instanceof KeyStroke) {
        this.keys.remove((KeyStroke) selected);
      } else if (selected instanceof PadButton) {
        this.keys.removePad((PadButton) selected);
      } else {
        say("Select a button in the list first.", BAD);
        return;
      }
      refresh();
      say("Removed " + describe(selected) + ".", OK);
    });
    done.addActionListener(e -> dispose());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    buttons.add(addButton);
    buttons.add(remove);
    buttons.add(done);

    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(status, BorderLayout.NORTH);
    bottom.add(buttons, BorderLayout.SOUTH);

    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    content.add(help, BorderLayout.NORTH);
    content.add(center, BorderLayout.CENTER);
    content.add(bottom, BorderLayout.SOUTH);
    setContentPane(content);

    // While the dialog is open, any press that would plunge is shown here and
    // NOT sent anywhere.
    this.keys.setDetect(k -> say("Plunge button detected: " + PlungeKeys.describe(k)
        + " (test only, nothing sent)", OK));
    this.keys.setPadDetect(pad -> say("Plunge button detected: " + pad.describe()
        + " (test only, nothing sent)", OK));
    // Controllers may have been plugged in since the client started.
    if (pads != null) {
      pads.requestRescan();
    }

    // windowClosed fires after dispose, so clearing the callbacks here lets mapped presses plunge
    // again; left set, detect would keep swallowing them.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        PlungeButtonsDialog.this.keys.setCapture(null);
        PlungeButtonsDialog.this.keys.setDetect(null);
        PlungeButtonsDialog.this.keys.setPadCapture(null);
        PlungeButtonsDialog.this.keys.setPadDetect(null);
      }
    });
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    refresh();
    showPadStatus();
    // Show the controller list again once the rescan has had time to finish, unless the dialog
    // has been closed: pack() would make the disposed dialog displayable again.
    Timer rescan = new Timer(1500, e -> {
      if (isDisplayable()) {
        showPadStatus();
      }
    });
    rescan.setRepeats(false);
    rescan.start();
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * KeyStrokes use PlungeKeys.describe, PadButtons their own describe, and anything else
   * String.valueOf, so a null entry reads "null".
   */
  static String describe(Object entry) {
    if (entry instanceof KeyStroke) {
      return PlungeKeys.describe((KeyStroke) entry);
    }
    return entry instanceof PadButton ? ((PadButton) entry).describe()
        : String.valueOf(entry);
  }

  /**
   * Three cases: no watcher, a watcher reporting a problem, or the list of controller names. The
   * label renders HTML, so "<" in names is escaped. pack() resizes the dialog to fit the wrapped
   * text.
   */
  private void showPadStatus() {
    if (pads == null) {
      padStatus.setText(" ");
    } else if (pads.problem() != null) {
      padStatus.setForeground(BAD);
      padStatus.setText("<html><body style='width:380px'>"
          + pads.problem() + "</body></html>");
    } else {
      List<String> names = pads.controllerNames();
      padStatus.setForeground(Color.DARK_GRAY);
      padStatus.setText("<html><body style='width:380px'>Game controllers / pedals found: "
          + (names.isEmpty() ? "none (plug one in; it's found when this window opens)"
              : String.join(", ", names).replace("<", "&lt;"))
          + "</body></html>");
    }
    pack();
  }

  /**
   * Both captures are one-shot on the PlungeKeys side, which clears its field before calling back.
   * Cancelling nulls pendingPad so a pad timer already running ignores its press.
   */
  private void toggleCapture() {
    if (capturing) {
      pendingPad = null;
      stopCapture();
      say("Cancelled.", Color.DARK_GRAY);
      return;
    }
    capturing = true;
    addButton.setText("Cancel");
    say("Press the button on the remote, controller or pedal now...", Color.BLUE);
    // Clearing pendingPad first drops any pad press still waiting on its timer. Reserved keys
    // (digits, Enter, Tab, Backspace, Delete, F9, F10) and already-mapped keys end capture but are
    // not added.
    keys.setCapture(stroke -> {
      pendingPad = null;
      stopCapture();
      String reserved = PlungeKeys.reservedReason(stroke);
      if (reserved != null) {
        say(reserved + " Try another button.", BAD);
        return;
      }
      if (keys.isMapped(stroke)) {
        say(PlungeKeys.describe(stroke) + " is already mapped.", Color.DARK_GRAY);
        return;
      }
      keys.add(stroke);
      refresh();
      list.setSelectedValue(stroke, true);
      say("Mapped " + PlungeKeys.describe(stroke) + " to Plunge.", OK);
    });
    // Example: a remote sends a pad press at 0 ms and a key at 40 ms. The key capture is still
    // set, maps the key and nulls pendingPad, so the timer at 250 ms returns. If the key comes
    // first, stopCapture removes the pad capture and the pad press is not captured.
    keys.setPadCapture(pad -> {
      // Give a keyboard stroke a moment to beat the controller event.
      pendingPad = pad;
      Timer wait = new Timer(KEY_WINS_MS, e -> {
        // Identity check: only the timer started for the most recent pad press may map it.
        if (pendingPad != pad) {
          return;
        }
        pendingPad = null;
        stopCapture();
        if (keys.isPadMapped(pad)) {
          say(pad.describe() + " is already mapped.", Color.DARK_GRAY);
          return;
        }
        keys.addPad(pad);
        refresh();
        list.setSelectedValue(pad, true);
        say("Mapped " + pad.describe() + " to Plunge.", OK);
      });
      wait.setRepeats(false);
      wait.start();
    });
  }

  /**
   * Removes both callbacks, so the source that did not fire stops being captured.
   */
  private void stopCapture() {
    capturing = false;
    keys.setCapture(null);
    keys.setPadCapture(null);
    addButton.setText("Add Button...");
  }

  /**
   * Rebuilds from copies returned by PlungeKeys: keystrokes first, then pads, so
   * list.setSelectedValue can find a just-added entry.
   */
  private void refresh() {
    listModel.clear();
    for (KeyStroke ks : keys.getMapped()) {
      listModel.addElement(ks);
    }
    for (PadButton pad : keys.getMappedPads()) {
      listModel.addElement(pad);
    }
  }

  /**
   * Single status line; each call replaces the previous message.
   */
  private void say(String text, Color color) {
    status.setForeground(color);
    status.setText(text);
  }
}
