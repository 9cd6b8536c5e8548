package pelririx;

import javax.swing.DefaultListModel;

/**
 * The bib queue: first in, first out, with blank and duplicate bibs ignored.
 */
public class BibQueueModel extends DefaultListModel<String> {

    /**
     * Appends a bib if it is not blank and not already queued.
     *
     * @return true if the bib was queued
     */
    public boolean addBib(String bib) {
        // A null bib is treated as blank; trimming means " 12 " and "12" count as the same bib.
        String b = bib == null ? "" : bib.trim();
        if (b.isEmpty() || contains(b)) {
            return false;
        }
        addElement(b);
        return true;
    }

    /**
     * Takes the next bib off the top of the queue (null if the queue is empty).
     */
    public String popNext() {
        return isEmpty() ? null : remove(0);
    }

    /**
     * Shifts the bib at {@code from} to {@code to} (drag-to-reorder), keeping the rest in order.
     */
    public void move(int from, int to) {
        int n = size();
        // Out-of-range or identical indexes are ignored, so a stale drag index never throws.
        if (from < 0 || from >= n || to < 0 || to >= n || from == to) {
            return;
        }
        // Removing first shifts later rows up one, so "to" is read against the shortened list,
        // which still places the bib at index "to" afterwards.
        String bib = remove(from);
        add(to, bib);
    }
}
