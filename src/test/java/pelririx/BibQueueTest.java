/*
 * Tests BibQueueModel directly for trimming and refusals, first-in-first-out popping and moves. It
 * also tests BibQueuePanel for mouse drag and delete inside a packed frame, the Clear Queue button
 * and the waiting count. The mouse test runs on the EDT and finds components with the helpers in
 * PelriRixViewTest.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/**
 * The queue's rules: what is queued, the order bibs leave in, moves, and the panel's mouse
 * targets, clear button and count.
 */
public class BibQueueTest {

    @Test
    public void addBibTrimsAndRefusesBlankNullAndQueuedBibs() {
        BibQueueModel model = new BibQueueModel();
        // " 12 " is stored as 12, so the plain "12" that follows counts as already queued.
        assertTrue(model.addBib(" 12 "));
        assertFalse(model.addBib("12"));
        assertFalse(model.addBib("   "));
        assertFalse(model.addBib(null));
        assertEquals("[12]", model.toString());
    }

    @Test
    public void popNextIsFirstInFirstOutAndNullWhenEmpty() {
        BibQueueModel model = new BibQueueModel();
        model.addBib("1");
        model.addBib("2");
        assertEquals("1", model.popNext());
        assertEquals("2", model.popNext());
        // The empty queue gives null rather than throwing; the view's plunge relies on this to
        // send a bare time.
        assertNull(model.popNext());
    }

    @Test
    public void movePlacesBibAtTargetAndIgnoresBadIndexes() {
        BibQueueModel model = new BibQueueModel();
        for (String b : new String[] {"a", "b", "c", "d"}) {
            model.addBib(b);
        }
        // move removes the bib at the first index and inserts it at the second. Here a is removed
        // from [a, b, c, d], leaving [b, c, d], and is put at index 2, giving [b, c, a, d].
        model.move(0, 2);
        assertEquals("[b, c, a, d]", model.toString());
        // Takes d from the end and puts it at the front: [d, b, c, a].
        model.move(3, 0);
        assertEquals("[d, b, c, a]", model.toString());
        // The same index twice, a negative index and 4 (one past the last of four bibs) all leave
        // the order unchanged.
        model.move(1, 1);
        model.move(-1, 0);
        model.move(0, 4);
        assertEquals("[d, b, c, a]", model.toString());
    }

    @Test
    public void pressOnXDeletesRowAndPressElsewhereDragsIt() throws Exception {
        int[] afterMouse = {0};
        // Counts calls of the after-mouse callback, which the panel runs once per gesture.
        BibQueuePanel panel = new BibQueuePanel(() -> afterMouse[0]++);
        PelriRixViewTest.onEdt(() -> {
            JFrame frame = new JFrame();
            frame.add(panel);
            // Packing lays out the list, so getCellBounds below returns real row sizes.
            frame.pack();
            for (String b : new String[] {"1", "2", "3"}) {
                panel.addBib(b);
            }
            JList<?> list = PelriRixViewTest.find(panel, JList.class, l -> true);
            Rectangle row1 = list.getCellBounds(1, 1);
            Rectangle row0 = list.getCellBounds(0, 0);
            // A press near the left edge of row 1, dragged up to row 0, moves 2 to the front.
            mouse(list, MouseEvent.MOUSE_PRESSED, 10, row1.y + 5);
            mouse(list, MouseEvent.MOUSE_DRAGGED, 10, row0.y + 5);
            mouse(list, MouseEvent.MOUSE_RELEASED, 10, row0.y + 5);
            assertEquals("[2, 1, 3]", panel.getModel().toString());
            // A press near the right end of row 1 hits the delete mark and removes 1 from [2, 1,
            // 3].
            mouse(list, MouseEvent.MOUSE_PRESSED, row1.width - 5, row1.y + 5);
            mouse(list, MouseEvent.MOUSE_RELEASED, row1.width - 5, row1.y + 5);
            assertEquals("[2, 3]", panel.getModel().toString());
            // One callback for the drag and one for the delete.
            assertEquals(2, afterMouse[0]);
            frame.dispose();
        });
    }

    @Test
    public void clearEmptiesQueueAndCountFollowsModel() throws Exception {
        BibQueuePanel panel = new BibQueuePanel(() -> { });
        // The count label is found by its starting text, "0 waiting".
        JLabel count = PelriRixViewTest.find(panel, JLabel.class, l -> "0 waiting".equals(l.getText()));
        assertNotNull(count);
        panel.addBib("1");
        // A bib added straight to the model still updates the label, so the count follows the
        // model and not only the panel.
        panel.getModel().addBib("2");
        assertEquals("2 waiting", count.getText());
        PelriRixViewTest.find(panel, AbstractButton.class, b -> b.getText().equals("Clear Queue")).doClick();
        assertEquals(0, panel.getModel().size());
        assertEquals("0 waiting", count.getText());
    }

    private static void mouse(JList<?> list, int id, int x, int y) {
        // A left-button event with click count 1 and no popup trigger.
        list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
