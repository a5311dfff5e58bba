/*
 * Holds up to five scores sorted ascending, loaded from record 1 of the "scores" store when
 * constructed and written back whole after each accepted add. getThreshold gives the highest kept
 * score, or Integer.MAX_VALUE when the table is empty. Any record store failure is printed and
 * ignored, which leaves the in-memory table unchanged.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five lowest game scores, lowest first, kept as one record of the record store "scores".
 */
public final class ScoreTable {
    private final int[] scores = new int[5];
    private int count = 0;

    public ScoreTable() {
        try {
            final RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                final byte[] data = store.getRecord(1);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each score takes four bytes, so a 12-byte record gives three scores; the record
                // must hold no more than five.
                this.count = data.length / 4;
                for (int i = 0; i < this.count; ++i) {
                    this.scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final int getThreshold() {
        if (this.count == 0) {
            return Integer.MAX_VALUE;
        }
        return this.scores[this.count - 1];
    }

    public final boolean hasSpace() {
        return this.count < 5;
    }

    /**
     * Inserts the score in order; a full table drops its highest.
     */
    public final void add(final int score) {
        // Insertion step: with [3, 7, 9] and score 5, i starts at 3, 9 and 7 shift up one place,
        // the loop stops at 3, and 5 lands at index 1, giving [3, 5, 7, 9].
        int i = this.count;
        if (i < 5) {
            ++this.count;
        }
        else if (score < this.scores[4]) {
            i = 4;
        }
        else {
            return;
        }
        for (; i > 0 && this.scores[i - 1] > score; --i) {
            this.scores[i] = this.scores[i - 1];
        }
        this.scores[i] = score;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int j = 0; j < this.count; ++j) {
                out.writeInt(this.scores[j]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("scores", true);
            // The first save adds the record, and later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final String toString() {
        if (this.count == 0) {
            return "No scores yet";
        }
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.count; ++i) {
            // Lines are numbered from 1, and no newline follows the last one.
            text.append(i + 1).append(". ").append(this.scores[i]).append(i < this.count - 1 ? "\n" : "");
        }
        return text.toString();
    }
}
