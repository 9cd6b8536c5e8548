/*
 * Shows the bib queue in a list whose rows are painted by an inner renderer, and turns mouse input
 * on that list into edits of its BibQueueModel. A press on a row either deletes it, when the press
 * lands in the rightmost DELETE_WIDTH pixels, or starts a drag. Each drag step moves the held bib
 * to the row under the pointer and records its new index in dragIndex, which the renderer reads to
 * highlight it. Releasing the mouse and clearing the queue both run the afterMouse callback. A
 * model listener refreshes the "waiting" count on every add, remove and change event.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A bib queue list with drag-to-reorder, a per-row X delete target and a clear button.
 */
public class BibQueuePanel extends JPanel {

    /**
     * The renderer uses this width for the X label and onDeleteButton uses it for the hit test, so
     * changing it keeps the drawn target and the clickable area aligned.
     */
    private static final int DELETE_WIDTH = 40;
    private static final Color NEXT_BG = new Color(255, 245, 157);
    private static final Color DRAG_BG = new Color(187, 222, 251);

    private final BibQueueModel model = new BibQueueModel();
    private final JList<String> list = new JList<String>(model);
    private final JLabel countLabel = new JLabel();
    private final Runnable afterMouse;
    /**
     * Index of the row being dragged, or -1 when no drag is active; the renderer compares each row
     * against it to choose DRAG_BG.
     */
    private int dragIndex = -1;

    /**
     * @param afterMouse invoked after a mouse release or clearing the queue
     */
    public BibQueuePanel(Runnable afterMouse) {
        super(new BorderLayout(0, 4));
        this.afterMouse = afterMouse;
        JLabel title = new JLabel("Queue (next skier at top):");
        title.setFont(new Font("Dialog", Font.BOLD, 12));
        JPanel head = new JPanel(new BorderLayout());
        head.add(title, BorderLayout.WEST);
        head.add(countLabel, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        list.setCellRenderer(new Renderer());
        list.setToolTipText("Drag a bib up or down to change the order. Click X to delete it.");
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // indexAt returns -1 for points below the last row, so a press on empty space
                // neither deletes nor starts a drag.
                int index = indexAt(e.getPoint());
                if (index < 0) {
                    return;
                }
                if (onDeleteButton(index, e.getPoint())) {
                    model.remove(index);
                    // Resetting the drag index makes any drag events that follow this press do
                    // nothing.
                    dragIndex = -1;
                } else {
                    dragIndex = index;
                    list.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
                list.repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragIndex < 0) {
                    return;
                }
                // locationToIndex is used without the cell-bounds check, so dragging below the
                // last row still maps to the nearest row and moves the bib to the end.
                int over = list.locationToIndex(e.getPoint());
                if (over >= 0 && over != dragIndex) {
                    model.move(dragIndex, over);
                    // The bib now sits at over, so the drag index follows it; dragging row 3 over
                    // row 1 moves it to index 1, and the next step moves it on from 1.
                    dragIndex = over;
                    list.ensureIndexIsVisible(over);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragIndex = -1;
                list.setCursor(Cursor.getDefaultCursor());
                list.repaint();
                // Runs on every release, including after a delete or a press on empty space.
                afterMouse.run();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int index = indexAt(e.getPoint());
                // The hand cursor appears only over the X column of an existing row.
                boolean hand = index >= 0 && onDeleteButton(index, e.getPoint());
                list.setCursor(Cursor.getPredefinedCursor(hand ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);
        add(new JScrollPane(list), BorderLayout.CENTER);
        JButton clear = new JButton("Clear Queue");
        clear.setFocusable(false);
        clear.addActionListener(e -> {
            model.clear();
            afterMouse.run();
        });
        add(clear, BorderLayout.SOUTH);
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                updateCount();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                updateCount();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                updateCount();
            }
        });
        updateCount();
    }

    public BibQueueModel getModel() {
        return model;
    }

    /**
     * Adds a bib to the back of the queue (ignored when blank or already queued).
     *
     * @return true if the bib was queued
     */
    public boolean addBib(String bib) {
        boolean added = model.addBib(bib);
        if (added) {
            // The new bib was appended, so it is at the last index.
            list.ensureIndexIsVisible(model.size() - 1);
        }
        return added;
    }

    /**
     * Takes the next bib off the top of the queue (null when the queue is empty).
     */
    public String popNext() {
        String next = model.popNext();
        // Scrolling back to the top only happens when bibs remain after the pop.
        if (!model.isEmpty()) {
            list.ensureIndexIsVisible(0);
        }
        return next;
    }

    private void updateCount() {
        countLabel.setText(model.size() + " waiting");
    }

    private int indexAt(Point p) {
        int index = list.locationToIndex(p);
        if (index < 0) {
            return -1;
        }
        Rectangle cell = list.getCellBounds(index, index);
        // getCellBounds can return null, and the point must fall inside the cell itself, not
        // merely near the nearest row.
        return (cell != null && cell.contains(p)) ? index : -1;
    }

    private boolean onDeleteButton(int index, Point p) {
        Rectangle cell = list.getCellBounds(index, index);
        // Only the x coordinate is checked; in a 300-pixel-wide cell starting at x 0, a press at x
        // 260 or more counts as a delete.
        return cell != null && p.x >= cell.x + cell.width - DELETE_WIDTH;
    }

    /**
     * One panel instance draws every row, so each call resets the text, font and background to
     * keep one row's look from carrying over to the next.
     */
    private class Renderer extends JPanel implements ListCellRenderer<String> {
        private final JLabel pos = new JLabel();
        private final JLabel bib = new JLabel();
        private final JLabel del = new JLabel("X", SwingConstants.CENTER);

        Renderer() {
            super(new BorderLayout(8, 0));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(220, 220, 220)),
                    BorderFactory.createEmptyBorder(2, 6, 2, 0)));
            pos.setFont(new Font("Dialog", Font.PLAIN, 12));
            pos.setPreferredSize(new Dimension(44, 10));
            bib.setFont(new Font("Dialog", Font.BOLD, 28));
            del.setFont(new Font("Dialog", Font.BOLD, 18));
            del.setForeground(new Color(198, 40, 40));
            del.setPreferredSize(new Dimension(DELETE_WIDTH, 10));
            del.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(220, 220, 220)));
            add(pos, BorderLayout.WEST);
            add(bib, BorderLayout.CENTER);
            add(del, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> jl, String value,
                                                      int index, boolean selected, boolean focus) {
            // Row 0 shows "NEXT", and the other rows show a 1-based position, so index 2 shows
            // "3.".
            pos.setText(index == 0 ? "NEXT" : (index + 1) + ".");
            pos.setFont(new Font("Dialog", index == 0 ? Font.BOLD : Font.PLAIN, 12));
            bib.setText(value);
            // The drag highlight takes precedence over the next-skier highlight, and the selected
            // flag is not used.
            setBackground(index == dragIndex ? DRAG_BG
                    : (index == 0 ? NEXT_BG : jl.getBackground()));
            // Without opacity the panel would not fill its background, and the highlight colours
            // would not show.
            setOpaque(true);
            return this;
        }
    }
}
