/*
 * Calls MissionCanvas's static helpers directly, with no game loop: the segment hit test, the
 * angle lookup, one steering step, the mission loader and the key bit store. mission() builds a
 * mission byte by byte, so every field the loader reads is set by hand. Angles use a 4096-step
 * circle, with 1024 as a quarter turn, as the lookup test shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

/** The rules that flight rests on: hit test, angle lookup, steering, mission loading, key bits. */
public class RulesTest {

    static Vector3D v(int x, int y, int z) {
        return new Vector3D(x, y, z);
    }

    @Test
    public void hitTestMeasuresFromTheSegmentAndItsEnd() {
        Vector3D start = v(0, 0, 0);
        Vector3D end = v(0, 0, 3000);
        // A point 300 to the side of the segment's middle is within 500, and a point 600 to the
        // side is not.
        assertTrue(MissionCanvas.isNearSegment(start, end, v(300, 0, 1500), 500));
        assertFalse(MissionCanvas.isNearSegment(start, end, v(600, 0, 1500), 500));
        // Past the end, distance is measured from the end point: (0,300,3300) is about 424 from
        // (0,0,3000), inside 500, while 600 straight ahead is outside.
        assertTrue(MissionCanvas.isNearSegment(start, end, v(0, 300, 3300), 500));
        assertFalse(MissionCanvas.isNearSegment(start, end, v(0, 0, 3600), 500));
        // A point only 100 behind the start must miss, so the start is not widened as the end is.
        assertFalse(MissionCanvas.isNearSegment(start, end, v(0, 0, -100), 500));
        // Radius 0 hits nothing, not even a point on the segment.
        assertFalse(MissionCanvas.isNearSegment(start, end, v(0, 0, 1500), 0));
        assertFalse(MissionCanvas.isNearSegment(start, v(0, 0, 40000), v(0, 0, 31000), 20000));
    }

    @Test
    public void hitTestOfAPlaneThatDidNotMoveIsTheDistanceToIt() {
        Vector3D here = v(100, 200, 300);
        // When start and end are the same point, the test is the plain distance: 300 is inside 500
        // and 600 is not.
        assertTrue(MissionCanvas.isNearSegment(here, v(100, 200, 300), v(400, 200, 300), 500));
        assertFalse(MissionCanvas.isNearSegment(here, v(100, 200, 300), v(700, 200, 300), 500));
    }

    @Test
    public void angleLookupGivesTheDirectionOfXAndZInEachQuadrant() {
        // lookupTrig(x, z) gives 0 along +z, 1024 along +x, 2048 along -z and 3072 along -x.
        // Diagonals fall halfway, such as 512 for equal positive x and z, within 8.
        assertEquals(0, MissionCanvas.lookupTrig(0, 4096));
        assertEquals(1024, MissionCanvas.lookupTrig(4096, 0));
        assertEquals(2048, MissionCanvas.lookupTrig(0, -4096));
        assertEquals(3072, MissionCanvas.lookupTrig(-4096, 0));
        assertEquals(512, MissionCanvas.lookupTrig(100000, 100000), 8);
        assertEquals(1536, MissionCanvas.lookupTrig(1000, -1000), 8);
        assertEquals(3584, MissionCanvas.lookupTrig(-1000, 1000), 8);
    }

    @Test
    public void steeringTurnsTheHeadingTowardTheTargetAndMoves() {
        Vector3D heading = v(0, 0, 4096);
        Vector3D position = v(0, 0, 0);
        // One step toward a target on +x turns the 4096-long heading 45 degrees to about (2896, 0,
        // 2896), which is 4096 times cos 45°. The move of 1000 uses the new heading, giving 707 on
        // both x and z.
        MissionCanvas.integrateStep(v(10000, 0, 0), position, heading, 1000, 4096);
        assertEquals(2896, heading.x, 2);
        assertEquals(2896, heading.z, 2);
        assertEquals(707, position.x, 2);
        assertEquals(707, position.z, 2);

        Vector3D behind = v(0, 0, 4096);
        // A target straight behind must still pull the heading off the z axis, so an opposite
        // target gets a turn.
        MissionCanvas.integrateStep(v(0, 0, -10000), v(0, 0, 0), behind, 1000, 4096);
        assertTrue(behind.x != 0 || behind.y != 0);

        Vector3D still = v(0, 0, 4096);
        Vector3D at = v(5, 5, 5);
        // With the target at the position itself, the heading stays (0, 0, 4096) and the plane
        // still moves 1000 along it, z going from 5 to 1005.
        MissionCanvas.integrateStep(v(5, 5, 5), at, still, 1000, 4096);
        assertEquals(1005, at.z);
        assertEquals(4096, still.z);
    }

    /** One mission in the loader's layout: no names or obstacles, the given enemy records. */
    static byte[] mission(int storedCount, int kindByte) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[20]);
        out.writeShort(60);
        out.write(new byte[5]);
        // storedCount goes in the fourth of these bytes. The loader's enemyCount comes out one
        // less, so mission(2, …) gives one enemy and mission(0, …) gives -1.
        out.write(new byte[] {0, 0, 0, (byte) storedCount, -1});
        out.writeShort(1);
        out.write(new byte[] {1, 0});
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(3);
        // Angles are stored as 16 bits, and the test expects only the low 12 to be kept, so 0x1400
        // reads as 0x400 and -1 reads as 0xfff.
        out.writeShort(0x1400);
        out.writeShort(-1);
        out.write(new byte[7]);
        out.write(5);
        out.write(new byte[4]);
        // Each enemy record is 28 bytes: three ints, four shorts and eight single bytes, the first
        // of which is kindByte.
        for (int n = 0; n < storedCount - 1; n++) {
            out.writeInt(-8000);
            out.writeInt(-1);
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(50);
            out.writeShort(10);
            out.write(new byte[] {(byte) kindByte, 4, (byte) 200, 8, 1, -1, 3, 0});
        }
        return bytes.toByteArray();
    }

    @Test
    public void missionLoaderReadsTheRecordsAndTheirFlags() throws Exception {
        MissionCanvas.MissionStage m = MissionCanvas.loadMission(mission(2, 0x81));
        assertEquals(1, m.enemyCount);
        assertEquals(0x400, m.startAngles.x);
        assertEquals(0xfff, m.startAngles.y);
        assertEquals(500, m.hitRadius);
        assertEquals(1, m.enemies[6]);
        // Kind byte 0x81 gives slot 6 and slot 16 the value 1, and kind byte 2 gives slot 16 the
        // value 0.
        assertEquals(1, m.enemies[16]);
        assertEquals(300, m.enemies[12]);
        assertEquals(10, m.enemies[5]);
        assertEquals(200, m.enemies[8]);
        assertEquals(800, m.enemies[9]);
        // enemyVectors holds two entries per enemy.
        assertEquals(2, m.enemyVectors.length);
        assertEquals(0, MissionCanvas.loadMission(mission(2, 2)).enemies[16]);
    }

    @Test
    public void missionLoaderRejectsShortAndEmptyFiles() throws Exception {
        byte[] whole = mission(2, 1);
        // Dropping the last two bytes must make the loader run out of data with EOFException.
        byte[] cut = new byte[whole.length - 2];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        try {
            MissionCanvas.loadMission(cut);
            fail();
        } catch (EOFException expected) {
        }
        try {
            // A stored count of 0 gives a negative enemy count, and the loader fails with
            // NegativeArraySizeException when it sizes its arrays.
            MissionCanvas.loadMission(mission(0, 1));
            fail();
        } catch (NegativeArraySizeException expected) {
        }
    }

    @Test
    public void shippedMissionsLoadWithEnoughMessageNames() throws Exception {
        for (String name : MissionCanvas.pmmFileNames) {
            InputStream in = RulesTest.class.getResourceAsStream("/" + name + ".BIN");
            // Takes available() as the whole resource length. Every shipped mission must have at
            // least six message names and a non-empty starting set no larger than enemyCount.
            byte[] data = new byte[in.available()];
            in.read(data);
            MissionCanvas.MissionStage m = MissionCanvas.loadMission(data);
            assertTrue(m.messages.length >= 6);
            assertTrue(m.initialEnemies > 0 && m.initialEnemies <= m.enemyCount);
        }
    }

    @Test
    public void keyBitsAreReportedOnceOredTogether() {
        // pollInput(0, 0) returns the stored bits and clears them, so this first call empties what
        // earlier tests left. pollInput(1, n) adds bit 1 << n, so 3 and 16 give 8 | 65536.
        MissionCanvas.pollInput(0, 0);
        MissionCanvas.pollInput(1, 3);
        MissionCanvas.pollInput(1, 16);
        assertEquals(8 | 65536, MissionCanvas.pollInput(0, 0));
        assertEquals(0, MissionCanvas.pollInput(0, 0));
        // After pollInput(3, 0), pollInput(2, 0) reports 1 once and then 0.
        MissionCanvas.pollInput(3, 0);
        assertEquals(1, MissionCanvas.pollInput(2, 0));
        assertEquals(0, MissionCanvas.pollInput(2, 0));
    }
}
