import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class MissionCanvas
    extends Canvas
    implements CommandListener, Runnable {
  String[] texts = new String[109];
  static final String[] figureNames = {"fj39a03", "NewGround01", "F16C128_01", "F16C128_01"};

  static final String[] languageCodes = {"english", "french", "spanish", "german", "italian", "chi_hk", "chi_sm", "chi_tw"};

  static final int[] languageIndices = {0, 1, 2, 3, 4};
  static final String[] fseFileNames = {"FSE01", "FSE02", "FSE03", "FSE04"};
  static int screen;

  static int elapsed;
  static int imageIndex = 0;
  static int[][] bestScores = new int[2][3];
  static String[][] helpPages;
  static Player[] players = new Player[4];
  static int cameraMode = 0;

  RecordStore recordStore;

  static int savedProgress;

  static int[] lastHits = new int[2];
  static int bombCount;
  static int busyCount;
  static boolean loadFailed = false;

  static boolean paused2 = false;
  static int afterburn = 0;

  static Vector3D cameraForward = new Vector3D();
  static Vector3D cameraRight = new Vector3D();
  String[] menuItems;

  /**
   * Scratch vectors cameraRight and cameraForward are overwritten here, so any values they held
   * before the call are lost.
   */
  static boolean isNearSegment(Vector3D start, Vector3D end, Vector3D point,
                               int radius) { //線分と点の距離が radius 以下ならtrue
    if (radius <= 0) return false;
    cameraRight.x = point.x - start.x;
    cameraRight.y = point.y - start.y;
    cameraRight.z = point.z - start.z;
    // The squared distance from start is summed in long to avoid int overflow. Points at or beyond
    // 30000 units (30000² = 900000000) are rejected before any further work.
    if ( ( (long) cameraRight.x * cameraRight.x) + ( (long) cameraRight.y * cameraRight.y) +
        ( (long) cameraRight.z * cameraRight.z) >= 900000000L) return false;

    cameraForward.x = end.x - start.x;
    cameraForward.y = end.y - start.y;
    cameraForward.z = end.z - start.z;
    int IP1 = cameraForward.innerProduct(cameraRight);
    // A negative projection means the point lies behind start, and it counts as a miss there.
    if (IP1 < 0) return false;
    int IP2 = cameraForward.innerProduct(cameraForward);
    // k is the projection of the point onto the segment in 12-bit fixed point, where 4096 is end.
    // For example, IP1 = IP2 / 2 gives k = 2048, the midpoint.
    int k = (IP1 << 12) / IP2;
    if (k >= 0 && k <= 4096) { //内分
      // Subtracting the projected part leaves the perpendicular offset, whose squared length is
      // compared with radius².
      cameraRight.x -= k * cameraForward.x >> 12;
      cameraRight.y -= k * cameraForward.y >> 12;
      cameraRight.z -= k * cameraForward.z >> 12;
      if (radius * radius >= cameraRight.innerProduct(cameraRight)) return true;
    }
    else { //外分
      // Past end (k > 4096), the distance to end itself is checked instead.
      cameraForward.x = point.x - end.x;
      cameraForward.y = point.y - end.y;
      cameraForward.z = point.z - end.z;
      if (radius * radius >= cameraForward.innerProduct(cameraForward)) return true;
    }
    return false;
  }

  static String padLeft(int value, int width) { //int→文字列化 //桁合わせ
    String v = String.valueOf(value);
    while (v.length() < width) v = " " + v;
    return v;
  }

  static String padZero(int value, int width) { //int→文字列化 //桁合わせ
    String v = String.valueOf(value);
    while (v.length() < width) v = "0" + v;
    return v;
  }

  static int lookupTrig(int k, int k2) {
    // (31 - k2 | 31 + k2) is negative exactly when k2 > 31 or k2 < -31. Halving k and k2 together
    // keeps their ratio roughly intact while bringing the indices into 0..31.
    int lim = 4096, w;
    //テーブルの範囲に収まるまで (k, k2) を半分にする
    while ( (31 - k2 | 31 + k2) < 0) {
      k /= 2;
      k2 /= 2;
    }
    if (0 <= k) {
      while (k >= 32) {
        k /= 2;
        k2 /= 2;
      }
      if (0 <= k2) {
        w = reciprocalTable[k][k2];
      }
      else return lim / 2 -
          reciprocalTable[k][ -1 * k2];
    }
    else {
      while (k <= -32) {
        k /= 2;
        k2 /= 2;
      }
      if (0 <= k2) {
        // A negative k is looked up by its magnitude and mirrored against 4096.
        w = lim -
            reciprocalTable[ -1 * k][k2];
      }
      else w = lim / 2 +
            reciprocalTable[ -1 * k][ -1 * k2];
    }
    return w;
  }

  static void restartPlayer(int idx) { //音を鳴らす（再生中なら止めてから開始）
    // Bit 0 of imageIndex gates all playback.
    if ( (imageIndex & 1) == 0) {
      try {
        // start() on a player that is already STARTED does nothing, so it is stopped first.
        if (players[idx].getState() == Player.STARTED) players[idx].stop();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      try {
        players[idx].start();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void loadSettings(byte[] record) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bis);
      try {
        // The field order here is the record layout. A short record stops partway, and the
        // remaining fields keep their old values.
        lastHits[0] = dis.readInt();
        lastHits[1] = dis.readInt();
        bestScores[0][0] = dis.readInt();
        bestScores[0][1] = dis.readInt();
        bestScores[0][2] = dis.readInt();
        bestScores[1][0] = dis.readInt();
        bestScores[1][1] = dis.readInt();
        bestScores[1][2] = dis.readInt();
        savedProgress = dis.readInt();
        imageIndex = dis.readInt();
        cameraMode = dis.readInt();
      }
      catch (Exception ex) {}
      finally {
        try {
          if (dis != null) {
            dis.close();
          }
          dis = null;
          if (bis != null) {
            bis.close();
          }
          bis = null;
        }
        catch (Exception ex) {}
      }
    }
    catch (Exception ex) {}
  }

  public boolean saveRecord(SaveData SD) {
    if (recordStore == null)
      return false;
    boolean result = false;
    try {
      byte[] record = SD.toByteArray();
      // This always overwrites record id 1. The method returns false if the store is missing or
      // the write throws.
      recordStore.setRecord(1, record, 0, record.length);
      result = true;
    }
    catch (Exception ex) {}
    return result;
  }

  public void loadText(int newcameraMode) {
    int length;
    // Out-of-range values fall back to language 0.
    if (languageIndices.length <= newcameraMode) newcameraMode = 0;
    cameraMode = newcameraMode;
    byte[] record = null;
    InputStream is = null;
    try {
      is = this.getClass().
          getResourceAsStream("/"+languageCodes[languageIndices[cameraMode]] + ".bin");
      if (is == null) {
        cameraMode++;
        if (languageIndices.length <= cameraMode) {
          screen = 25;
        }
      }
      length = is.available();
      record = new byte[length];
      is.read(record, 0, length);
    } catch (Exception ex) {
      loadFailed = true;
    }
    finally {
      try {
        if (is != null) {
          is.close();
        }
      }
      catch (Exception ex) {}
      is = null;
    }

    ByteArrayInputStream bis = null;
    DataInputStream dis = null;
    try {
      bis = new ByteArrayInputStream(record);
      dis = new DataInputStream(bis);
      // Exactly texts.length UTF strings are read in order. A truncated file sets loadFailed, and
      // later entries stay as they were.
      for (int i = 0; i < texts.length; i++) {
        texts[i] = dis.readUTF();
      }
    }
    catch (Exception ex) {
      loadFailed = true;
    }
    finally {
      try {
        dis.close();
        dis = null;
        bis.close();
        bis = null;
      }
      catch (Exception ex) {
        loadFailed = true;
      }
    }
    // menuItems must already hold at least 5 slots.
    menuItems[0] = texts[28];
    menuItems[1] = texts[40];
    menuItems[2] = texts[78];
    menuItems[3] = texts[38];
    menuItems[4] = texts[24];
    //Help画面用の文字列設定
    helpPages = new String[][] {
        {
        "[ " + texts[14] + " ]",
    	" \u2191 \u2193 or 5,8 : ",
    	"   " + texts[55],
    	"@",
    	" \u2190 \u2192 or 7,9 : ",
    	"   " + texts[98],
        },
        {
        "@",
    	" 0 : ",
    	"   " + texts[93],
    	" 1 : ",
    	"   " + texts[57],
    	" 2 : ",
    	"   " + texts[58],
    	" 3 : ",
    	"   " + texts[41]
        },
        {
        "@",
        " " + texts[74] + " : ",
        "   " + texts[54],
    	" " + texts[51] + " : ",
    	"   " + texts[10],
    	"@",
        " (" + texts[45] + ")",
        },
        {
        "[ " + texts[31] + " ]",
        " " + texts[68],
        "@",
    	" " + texts[46],
        },
        {
        "@",
        " " + texts[44],
        },
        {
        "[ " + texts[47] + " ]",
        "@0",
        " " + texts[83] + " : ",
    	"   " + texts[11],
    	"@",
        "@1",
    	" " + texts[12] + " : ",
    	"   " + texts[20],
        },
        {
        "@",
        "@2",
    	" " + texts[2] + " : ",
    	"   " + texts[18],
        },
        {
        "@3",
    	" " + texts[5] + " : ",
    	"   " + texts[19],
        },
        {
        "@",
        " ** " + texts[82] + " : ",
    	"   " + texts[79],
    	"@",
    	" " + texts[22] + " : ",
    	"   " + texts[16],
        },
        {
        "@",
        " " + texts[36] + " : ",
    	"   " + texts[21],
        " " + texts[94] + " : ",
    	"   " + texts[62],
    	"@4",
    	" (" + texts[43] + ")",
        },
    };
  }
}
