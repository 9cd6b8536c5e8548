package pelririx;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The last runner through the finish: bib, name and time.
 */
public class RunnerView extends JPanel {

    /**
     * A space rather than empty text keeps each row's height before the first runner is shown.
     */
    final JLabel bib = new JLabel(" ");
    final JLabel name = new JLabel(" ");
    final JLabel time = new JLabel(" ");

    public RunnerView() {
        // One column, with bib, name and time as rows in the order they are added.
        super(new GridLayout(3, 1));
        setBorder(BorderFactory.createTitledBorder("Last runner"));
        bib.setFont(new Font("Dialog", Font.BOLD, 28));
        add(bib);
        add(name);
        add(time);
    }

    /**
     * Shows the runner that a PASS line from the main app reported.
     */
    public void SetRunnerInfo(String bib, String name, String time) {
        this.bib.setText(bib);
        this.name.setText(name);
        this.time.setText(time);
    }
}
