import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

class MissionCanvas extends Canvas implements CommandListener, Runnable {

    static final String[] figureNames = {"fj39a03", "NewGround01", "F16C128_01", "F16C128_01"};

    static final String languageCodes[] = {
        "english", "french", "spanish", "german", "italian", "chi_hk", "chi_sm", "chi_tw"
    };

    static final String fseFileNames[] = {
        "FSE01", "FSE02", "FSE03", "FSE04"
    };
    int menuSelection;
    static int elapsed;
    static int keyBits = 0;
    static boolean fireFlag = false;
    static int frame;
    static Vector3D tempVector = new Vector3D();
    static int difficulty;
    static int bombCount;
    static int battleStage;
    static boolean paused2 = false;
    static Vector3D eyePos = new Vector3D(0, 0, 0);
    static Vector3D cameraEye = new Vector3D(0, 0, 4096);
    static Vector3D cameraUp = new Vector3D(0, 4096, 0);
    static Vector3D eyeDir = new Vector3D();
    static Vector3D scratchB = new Vector3D();
    static Vector3D camPos = new Vector3D();
    static Vector3D camRot = new Vector3D();
    static Vector3D aircraftPos = new Vector3D();
    static Vector3D headingVector = new Vector3D();
    static Vector3D offset = new Vector3D();
    static int distanceCounter = 0;
    static int afterburn = 0;
    static AffineTrans cameraTrans2 = new AffineTrans();
    static AffineTrans cockpitTrans = new AffineTrans();
    static Vector3D cameraForward = new Vector3D();
    static AffineTrans bodyTrans2 = new AffineTrans();
    static AffineTrans groundTrans = new AffineTrans();
    static AffineTrans camTrans = new AffineTrans();
    /**
     * Four debrisVectors indices per ground sub-quad. For example, 0,4,8,7 is the quad at corner
     * 0.
     */
    static final int keyMap[] = {
        0, 4, 8, 7, 7, 8, 6, 3, 4, 1, 5, 8, 8, 5, 2, 6
    };
    static Vector3D[] cornerVectors = new Vector3D[4];
    static Vector3D[] debrisVectors = new Vector3D[9];
    static int[] indexBuffer = new int[108];
    static int[] colorsB = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static int[] emptyInts = new int[0];

    // Mission data parsed by loadModel.
    static class MissionStage
    {
        String missionName;
        int header[] = new int[8];
        String names[];
        int entries[];
        Vector3D pos = new Vector3D();
        Vector3D size = new Vector3D();
        int scale;
        Vector3D slots[];
        int data[];
        long flags[];
        int count;
        int extra;
    }

    // mode 0: read and clear key bits, 1: set key bit, 2: read and clear fire flag, 3: set fire flag
    static synchronized int pollInput(int mode, int data)
    {
        if(mode == 0)
        {
            // Reading clears the bits, so presses between polls are reported once, ORed together.
            int result = keyBits;
            keyBits = 0;
            return result;
        }
        if(mode == 1)
            keyBits |= 1 << data;
        else
        if(mode == 2)
        {
            boolean result = fireFlag;
            fireFlag = false;
            return result ? 1 : 0;
        }
        if(mode == 3)
            fireFlag = true;
        return 0;
    }

    boolean hasFlag(int data, int flag)
    {
        return (data & flag) != 0;
    }
    
    static void resetVectors()
    {
        camPos.x = 0;
        camPos.y = 0;
        camPos.z = 0;
        camRot.x = 0;
        camRot.y = 0;
        camRot.z = 0;
        headingVector.x = 0;
        headingVector.y = 0;
        headingVector.z = 0;
        offset.x = 0;
        offset.y = 0;
        // Each updateVertices call shifts points by -600 in z until offset changes.
        offset.z = 600;
    }

    static void rotateTransX(AffineTrans affinetrans, int i)
    {
        // Premultiplies, so the rotations act in call order: Z, then X, then Y. bodyTrans2 is
        // overwritten.
        bodyTrans2.rotationX(i);
        affinetrans.mul(bodyTrans2, affinetrans);
    }

    static void rotateTransY(AffineTrans affinetrans, int i)
    {
        bodyTrans2.rotationY(i);
        affinetrans.mul(bodyTrans2, affinetrans);
    }

    static void rotateTransZ(AffineTrans affinetrans, int i)
    {
        bodyTrans2.rotationZ(i);
        affinetrans.mul(bodyTrans2, affinetrans);
    }

    static void updateCamera()
    {
        if(distanceCounter > 0 || afterburn > 0)
        {
            int x = headingVector.z - camRot.z;
            // Angles use 4096 per turn. The gap is wrapped into -2047..2048 and camRot.z is
            // shifted a whole turn with it, so the roll takes the short way round.
            if(x < -2047)
            {
                x += 4096;
                camRot.z -= 4096;
            } else
            if(x > 2048)
            {
                x -= 4096;
                camRot.z += 4096;
            }
            int y = (x << 12) / 8;
            // Rounds the step away from zero before the shift, so for a positive gap the roll
            // moves ceil(gap/8): a gap of 10 gives (5120+4095)>>12 = 2, and a gap of 1 still moves
            // 1.
            int z = y >= 0 ? y + 4095 : y - 4095;
            camRot.z += z >> 12;
            camRot.x = headingVector.x;
            camRot.y = headingVector.y;
            cameraForward.x = aircraftPos.x - camPos.x;
            cameraForward.y = aircraftPos.y - camPos.y;
            cameraForward.z = aircraftPos.z - camPos.z;
            // unit() gives length 4096, so the camera sits 1300 units back along the
            // camera-to-aircraft line, raised 100 or 120 before rotation.
            cameraForward.unit();
            cameraForward.x = cameraForward.x * 1300 >> 12;
            cameraForward.y = cameraForward.y * 1300 >> 12;
            cameraForward.z = cameraForward.z * 1300 >> 12;
            tempVector.x = 0;
            if(difficulty == 0)
                tempVector.y = 100;
            else
                tempVector.y = 120;
            tempVector.z = 0;
            camTrans.setIdentity();
            rotateTransZ(camTrans, camRot.z);
            rotateTransX(camTrans, camRot.x);
            rotateTransY(camTrans, camRot.y);
            tempVector = camTrans.transform(tempVector);
            camPos.x = (aircraftPos.x - cameraForward.x) + tempVector.x;
            camPos.y = (aircraftPos.y - cameraForward.y) + tempVector.y;
            camPos.z = (aircraftPos.z - cameraForward.z) + tempVector.z;
        }
        // Runs even without the follow block. Height is floored at 300 and pitch is recomputed
        // from the height gap and the 1300 distance.
        if(camPos.y < 300)
        {
            camPos.y = 300;
            camRot.x = wrapCoord(300 - aircraftPos.y, 1300);
        }
    }

    static void updateView()
    {
        cameraTrans2.setIdentity();
        rotateTransZ(cameraTrans2, camRot.z);
        rotateTransX(cameraTrans2, camRot.x);
        rotateTransY(cameraTrans2, camRot.y);
        // The length-4096 eye and up vectors are rotated, and lookAt from the origin makes the
        // view camera-relative.
        eyeDir = cameraTrans2.transform(cameraEye);
        scratchB = cameraTrans2.transform(cameraUp);
        cameraTrans2.lookAt(eyePos, eyeDir, scratchB);
    }

    static void updateModelTrans()
    {
        cockpitTrans.setIdentity();
        rotateTransZ(cockpitTrans, headingVector.z);
        rotateTransX(cockpitTrans, headingVector.x);
        rotateTransY(cockpitTrans, headingVector.y);
        cockpitTrans.m03 = aircraftPos.x - camPos.x;
        cockpitTrans.m13 = aircraftPos.y - camPos.y;
        cockpitTrans.m23 = aircraftPos.z - camPos.z;
        // Uses cameraTrans2 as last built by updateView.
        cockpitTrans.mul(cameraTrans2, cockpitTrans);
    }

    static void updateGround()
    {
        groundTrans.m03 = 0;
        groundTrans.m13 = 0;
        groundTrans.m23 = 0;
        groundTrans.rotationZ(-camRot.z);
        for(int x = 0; x < 4; x++)
            debrisVectors[x] = groundTrans.transform(cornerVectors[x]);

        // 4096 per turn becomes 512, so bit 0x100 flips each half turn. A quarter turn (1024)
        // gives 128 and a = 128.
        int y = 256 * camRot.y >> 11;
        int z = 256 * camRot.x >> 11;
        int a = 256 - (y & 0xff);
        int b = 256 - (z & 0xff);
        // Points 4 to 8 split the rotated quad at a/256 and b/256 into a 3x3 grid of four
        // sub-quads, with the texture seam at the split.
        lerpVector(b, debrisVectors[0], debrisVectors[1], debrisVectors[4]);
        lerpVector(a, debrisVectors[1], debrisVectors[2], debrisVectors[5]);
        lerpVector(b, debrisVectors[3], debrisVectors[2], debrisVectors[6]);
        lerpVector(a, debrisVectors[0], debrisVectors[3], debrisVectors[7]);
        lerpVector(b, debrisVectors[7], debrisVectors[5], debrisVectors[8]);
        for(int q = 0; q < 16; q++)
        {
            // Only x and y are written, three ints per point, and the third slot is left alone.
            vertexColors[3 + q * 3] = debrisVectors[keyMap[q]].x;
            vertexColors[4 + q * 3] = debrisVectors[keyMap[q]].y;
            shadow[3 + q * 3 - 3] = debrisVectors[keyMap[q]].x;
            shadow[4 + q * 3 - 3] = debrisVectors[keyMap[q]].y;
        }

        setUvQuad(0, y, z, a, b);
        setUvQuad(1, y + a, z, 256 - a, b);
        setUvQuad(2, y, z + b, a, 256 - b);
        setUvQuad(3, y + a, z + b, 256 - a, 256 - b);
    }

    // Sign-extends the low 15 bits.
    static int wrapCoord(int value) {
        // Result is in -16384..16383, and 16384 wraps to -16384.
        return (value & 0x7fff) << 17 >> 17;
    }

    static void updateVertices()
    {
        for(int q = 0; q < 32; q++)
        {
            int idx = q * 3;
            // Each call subtracts offset again and wraps, so points leaving one edge of the range
            // return at the other.
            indexBuffer[3 + idx] = wrapCoord(indexBuffer[3 + idx] - offset.x);
            indexBuffer[4 + idx] = wrapCoord(indexBuffer[4 + idx] - offset.y);
            indexBuffer[5 + idx] = wrapCoord(indexBuffer[5 + idx] - offset.z);
            // Slot 101 lies past the points at 3..98.
            indexBuffer[0x65] = -camRot.z;
            pointCoords[idx] = indexBuffer[3 + idx];
            pointCoords[1 + idx] = indexBuffer[4 + idx];
            pointCoords[2 + idx] = indexBuffer[5 + idx];
            mapIndex[2 + q * 8] = indexBuffer[0x65];
        }

    }

    /**
     * t in 0..256 weights toward b, so t = 64 gives (3a + b)/4. out.z is left unchanged.
     */
    static void lerpVector(int t, Vector3D a, Vector3D b, Vector3D out) {
        int bt = 256 - t;
        out.x = (a.x * bt + b.x * t) >> 8;
        out.y = (a.y * bt + b.y * t) >> 8;
    }

    /**
     * idx must be 0..3. Writes go to vertexColors from 51 + idx*8 and to colorsB from idx*8.
     */
    static void setUvQuad(int idx, int y, int z, int a, int b) {
        int x2;
        int x;
        // A set bit 0x100 mirrors the coordinate and runs the span backward, so tiles alternate as
        // mirror images with no jump at each 256 boundary.
        if ((y & 0x100)!=0) {
            x = 256 - (y & 0xff);
            x2 = x - a;
        } else {
            x = y & 0xff;
            x2 = x + a;
        }

        int y2, y3;
        if ((z & 0x100)!=0) {
            y2 = 256 - (z & 0xff);
            y3 = y2 - b;
        } else {
            y2 = (z & 0xff);
            y3 = y2 + b;
        }

        // A mirrored start of 0 or a full span reaches 256, one past the last texel, so it is held
        // at 255.
        if (x == 256)
            x = 255;

        if (x2 == 256)
            x2 = 255;

        if (y2 == 256)
            y2 = 255;

        if (y3 == 256)
            y3 = 255;

        idx = 51 + (idx << 3);
        vertexColors[idx] = x;
        vertexColors[idx + 1] = y2;
        vertexColors[idx + 2] = x;
        vertexColors[idx + 3] = y3;
        vertexColors[idx + 6] = x2;
        vertexColors[idx + 7] = y2;
        vertexColors[idx + 4] = x2;
        vertexColors[idx + 5] = y3;
        colorsB[idx - 51] = x;
        colorsB[(idx + 1) - 51] = y2;
        colorsB[(idx + 2) - 51] = x;
        colorsB[(idx + 3) - 51] = y3;
        colorsB[(idx + 6) - 51] = x2;
        colorsB[(idx + 7) - 51] = y2;
        colorsB[(idx + 4) - 51] = x2;
        colorsB[(idx + 5) - 51] = y3;

    }

        static MissionStage loadModel(byte bytes[])
        throws Exception
    {
        MissionStage missionstage = new MissionStage();

        // Big-endian layout: 20-byte name, 16 header bytes, 20-byte names, 20-byte entries, a
        // 28-byte block, then 28-byte records. Short input throws EOFException.
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        byte nameBytes[] = new byte[20];
        datainputstream.readFully(nameBytes);
        missionstage.missionName = new String(nameBytes);
        // The name is cut at the first NUL, while the names below keep all 20 chars. Decoding uses
        // the platform default charset.
        int i = missionstage.missionName.indexOf('\0');
        if(i >= 0)
            missionstage.missionName = missionstage.missionName.substring(0, i);
        missionstage.header[0] = datainputstream.readShort();
        datainputstream.skipBytes(5);
        // readByte is signed and % keeps the sign, so this is 0, 1 or -1. Entry slot 6 likewise
        // falls in -3..3.
        missionstage.header[1] = datainputstream.readByte() % 2;
        missionstage.header[2] = datainputstream.readByte();
        missionstage.header[3] = datainputstream.readByte();
        missionstage.header[4] = datainputstream.readByte();
        // The stored byte minus one is the record count. A stored 0 gives -1, and allocating slots
        // then throws NegativeArraySizeException.
        missionstage.header[4]--;
        missionstage.header[5] = datainputstream.readByte();
        missionstage.header[6] = datainputstream.readShort();
        missionstage.header[7] = datainputstream.readByte();
        datainputstream.skipBytes(1);
        missionstage.names = new String[missionstage.header[2]];
        for(int x = 0; x < missionstage.header[2]; x++)
        {
            nameBytes = new byte[20];
            datainputstream.readFully(nameBytes);
            missionstage.names[x] = new String(nameBytes);
        }

        // A negative entry count skips the block and leaves entries null.
        if(missionstage.header[3] >= 0)
        {
            missionstage.entries = new int[missionstage.header[3] * 8];
            for(int y = 0; y < missionstage.header[3]; y++)
            {
                missionstage.entries[y * 8 + 0] = datainputstream.readInt();
                missionstage.entries[y * 8 + 1] = datainputstream.readInt();
                missionstage.entries[y * 8 + 2] = datainputstream.readInt();
                missionstage.entries[y * 8 + 3] = datainputstream.readShort();
                missionstage.entries[y * 8 + 4] = datainputstream.readShort();
                missionstage.entries[y * 8 + 5] = datainputstream.readShort();
                missionstage.entries[y * 8 + 6] = datainputstream.readByte() % 4;
                missionstage.entries[y * 8 + 7] = datainputstream.readByte() * 100;
            }

        }

        missionstage.pos.x = datainputstream.readInt();
        missionstage.pos.y = datainputstream.readInt();
        missionstage.pos.z = datainputstream.readInt();
        // Masked to 12 bits, so 0..4095.
        missionstage.size.x = datainputstream.readShort() & 0xfff;
        missionstage.size.y = datainputstream.readShort() & 0xfff;
        missionstage.size.z = 0;
        datainputstream.skipBytes(7);
        missionstage.scale = datainputstream.readByte() * 100;
        datainputstream.skipBytes(4);
        missionstage.count = missionstage.header[4];
        missionstage.extra = missionstage.header[6];
        missionstage.slots = new Vector3D[missionstage.count * 2];
        // Each record is 28 bytes in the file and 28 ints here. Slots 13 to 15 and 18 to 27 stay
        // 0.
        missionstage.data = new int[missionstage.count * 28];
        missionstage.flags = new long[missionstage.count * 1];
        int z = 0;
        do
        {
            if(z >= missionstage.header[4])
                break;
            for(int i1 = 0; i1 < 2; i1++)
                missionstage.slots[z * 2 + i1] = new Vector3D();

            missionstage.data[z * 28 + 0] = datainputstream.readInt();
            missionstage.data[z * 28 + 1] = datainputstream.readInt();
            missionstage.data[z * 28 + 2] = datainputstream.readInt();
            missionstage.data[z * 28 + 3] = datainputstream.readShort();
            missionstage.data[z * 28 + 4] = datainputstream.readShort();
            // File order differs from slot order: the third short goes to slot 12, times 6, before
            // slot 5 is read.
            missionstage.data[z * 28 + 12] = datainputstream.readShort() * 6;
            missionstage.data[z * 28 + 5] = datainputstream.readShort();
            missionstage.data[z * 28 + 6] = datainputstream.readByte();
            // The byte's top bit becomes the 0/1 flag in slot 16, and slot 6 keeps the low 7 bits.
            missionstage.data[z * 28 + 16] = (missionstage.data[z * 28 + 6] & 0x80) != 128 ? 0 : 1;
            missionstage.data[z * 28 + 6] &= 0x7f;
            missionstage.data[z * 28 + 7] = datainputstream.readByte();
            missionstage.data[z * 28 + 8] = datainputstream.readByte() & 0xff;
            missionstage.data[z * 28 + 9] = datainputstream.readByte() * 100;
            missionstage.data[z * 28 + 10] = datainputstream.readByte() % 4;
            missionstage.data[z * 28 + 11] = datainputstream.readByte();
            missionstage.data[z * 28 + 17] = datainputstream.readByte();
            datainputstream.skipBytes(1);

            z++;
        } while(true);
        datainputstream.close();
        return missionstage;
    }

    /**
     * Steers out toward a and moves b along it. tempVector is shared scratch and gets overwritten.
     */
    static void integrateStep(Vector3D a, Vector3D b, Vector3D out, int dt, int k) {
        tempVector.x = a.x - b.x;
        tempVector.y = a.y - b.y;
        tempVector.z = a.z - b.z;
        if (tempVector.x != 0 || tempVector.y != 0 || tempVector.z != 0) {
            tempVector.unit();
            // If out points exactly away from the target, the sum could cancel to zero, so the
            // target direction is skewed first.
            if (out.x == -tempVector.x && out.y == -tempVector.y && out.z == -tempVector.z) {
                tempVector.x += 4096;
                tempVector.y += 4096;
                tempVector.z += 4096;
                if (tempVector.x == 0 && tempVector.y == 0 && tempVector.z == 0)
                    tempVector.y = 1;
                tempVector.unit();
            }
            // Blends the heading, scaled to weight 4096, with the target direction weighted by k,
            // then renormalizes. With out at length 4096, k = 4096 turns halfway toward the target
            // in one step.
            out.x = (out.x << 12) + tempVector.x * k;
            out.y = (out.y << 12) + tempVector.y * k;
            out.z = (out.z << 12) + tempVector.z * k;
            if (out.x == 0 && out.y == 0 && out.z == 0)
                out.y = 1;
            out.unit();
        }
        // After unit() out has length 4096, so b advances about dt units. b still moves when a
        // equals b, on the unchanged heading.
        b.x += (out.x * dt) >> 12;
        b.y += (out.y * dt) >> 12;
        b.z += (out.z * dt) >> 12;
    }


}
