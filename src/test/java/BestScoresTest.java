/*
 * Writes eleven ints straight into record 1 with 12, 34 and 56 as the first scores row. It then
 * starts a new process on that store, opens best scores from the title with fire, down, fire, and
 * checks that each score is drawn followed by text 82.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Best scores: a new start shows the table that the save holds. */
public class BestScoresTest {

    @Test
    public void bestScoresShowTheTableThatTheSaveHolds() throws Exception {
        File home = Phone.firstRun();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        // In SaveData's order: two cleared flags, the first scores row, the second row as zeros,
        // then plane, options and language as 0.
        for (int value : new int[] {0, 0, 12, 34, 56, 0, 0, 0, 0, 0, 0}) {
            save.writeInt(value);
        }
        RecordStore store = RecordStore.openRecordStore("gameDB", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        String unit = Phone.canvas.texts[82];
        List<String> seen = Phone.restart(home, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(seen.toString(), seen.contains("12" + unit));
        assertTrue(seen.contains("34" + unit));
        assertTrue(seen.contains("56" + unit));
    }
}
