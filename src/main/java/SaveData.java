/*
 * Builds the save record as bytes: the setters copy MissionCanvas's values into fixed-size arrays
 * and fields, and toByteArray writes them as big-endian ints in one set order. With two cleared
 * flags, a 2-by-3 score table and three single ints, the record is always eleven ints, 44 bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The save, kept as record 1 of the record store "gameDB". It holds what MissionCanvas hands its
 * setters, and toByteArray gives it back in the order that MissionCanvas.loadSettings reads.
 */
class SaveData {
    private int[] cleared = new int[2];
    private int[][] highScores = new int[2][3];
    private int plane;
    private int options;
    private int language;

    void setCleared(int[] flags) {
        // Copies exactly two entries into the save's own array, so flags needs at least two or
        // arraycopy throws, and extra entries are ignored.
        System.arraycopy(flags, 0, cleared, 0, cleared.length);
    }

    void setHighScores(int[][] scores) {
        for (int i = 0; i < highScores.length; i++) {
            // Copies three scores per row into the save's own rows, so later changes to the
            // caller's table do not reach the save; scores needs at least two rows of three.
            System.arraycopy(scores[i], 0, highScores[i], 0, highScores[i].length);
        }
    }

    void setPlane(int plane) {
        this.plane = plane;
    }

    void setOptions(int options) {
        this.options = options;
    }

    void setLanguage(int language) {
        this.language = language;
    }

    int getLanguage() {
        return language;
    }

    byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(cleared[0]);
        dos.writeInt(cleared[1]);
        for (int i = 0; i < highScores.length; i++) {
            for (int j = 0; j < highScores[i].length; j++) {
                dos.writeInt(highScores[i][j]);
            }
        }
        dos.writeInt(plane);
        dos.writeInt(options);
        dos.writeInt(language);
        // Closing flushes the data stream into bos before its bytes are taken.
        dos.close();
        return bos.toByteArray();
    }
}
