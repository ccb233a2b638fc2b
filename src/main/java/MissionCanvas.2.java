import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas. It handles its own commands and runs its loop on gameThread, started by
 * the constructor.
 */
class MissionCanvas extends Canvas implements CommandListener, Runnable {
   private static AeroMission3D aeroMission;

   public static boolean fullScreenMode = true;
   public boolean clearScreen = false;
   static int screen;
   static int maxScore;
   static int currentLevel = 0;
   static String[][] helpPages;
   // bit mask of the keys currently held down
   private static int keyState = 0;

   private static Command backCommand;
   private static Command cmdSelect;
   private static Command cmdHelp;
   private static Command cmdRetry;
   static boolean alive = true;
   static boolean hasBoss = false;
   FigureLayout figureLayout;
   Effect3D effect;
   /**
    * Two entries, indexed by savedProgress.
    */
   static int[] levelScores = new int[2];

   boolean createNewSave;
   RecordStore recordStore;
   SaveData saveData;
   String storeName;
   static int savedProgress;
   static int bulletCount;
   static int[] lastHits = new int[2];

   static int busyCount;
   static int gunHeat;
   static int missileCooldown;
   static boolean paused2 = false;
   static int afterburn = 0;
   static Vector3D[] vectors = new Vector3D[4];
   String[] menuItems;

   Light light;

   /**
    * 32 rows of 32 entries, so both indexes must be 0 to 31. Row 0 is all zero. Rows 1 to 31 start
    * at 1024 and fall as the column grows, and [i][i] is 512 for i of 1 or more, e.g. [3][3] =
    * 512.
    */
   public static int[][] reciprocalTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                                       {1024, 512, 302, 210, 160, 129, 108, 93, 81, 72, 65, 59, 54, 50, 46, 43, 41, 38, 36, 34, 33, 31, 30, 28, 27, 26, 25, 24, 23, 22, 22, 21},
                                                       {1024, 722, 512, 383, 302, 248, 210, 181, 160, 143, 129, 117, 108, 100, 93, 86, 81, 76, 72, 68, 65, 62, 59, 57, 54, 52, 50, 48, 46, 45, 43, 42},
                                                       {1024, 814, 641, 512, 419, 352, 302, 264, 234, 210, 190, 174, 160, 148, 138, 129, 121, 114, 108, 102, 97, 93, 88, 85, 81, 78, 75, 72, 70, 67, 65, 63},
                                                       {1024, 864, 722, 605, 512, 440, 383, 338, 302, 273, 248, 227, 210, 195, 181, 170, 160, 151, 143, 135, 129, 123, 117, 112, 108, 103, 100, 96, 93, 89, 86, 84},
                                                       {1024, 895, 776, 672, 584, 512, 453, 404, 364, 331, 302, 278, 257, 239, 224, 210, 197, 186, 177, 168, 160, 152, 146, 140, 134, 129, 124, 119, 115, 111, 108, 104},
                                                       {1024, 916, 814, 722, 641, 571, 512, 462, 419, 383, 352, 326, 302, 282, 264, 248, 234, 221, 210, 199, 190, 181, 174, 166, 160, 154, 148, 143, 138, 133, 129, 125},
                                                       {1024, 931, 843, 760, 686, 620, 562, 512, 469, 431, 398, 369, 344, 322, 302, 285, 269, 255, 242, 230, 219, 210, 201, 193, 185, 178, 171, 165, 160, 154, 149, 145},
                                                       {1024, 943, 864, 790, 722, 660, 605, 555, 512, 474, 440, 410, 383, 360, 338, 319, 302, 287, 273, 260, 248, 237, 227, 218, 210, 202, 195, 188, 181, 175, 170, 165},
                                                       {1024, 952, 881, 814, 751, 693, 641, 593, 550, 512, 478, 447, 419, 395, 372, 352, 334, 317, 302, 288, 276, 264, 253, 243, 234, 225, 217, 210, 203, 196, 190, 184},
                                                       {1024, 959, 895, 834, 776, 722, 672, 626, 584, 546, 512, 481, 453, 427, 404, 383, 364, 347, 331, 316, 302, 290, 278, 267, 257, 248, 239, 231, 224, 216, 210, 203},
                                                       {1024, 965, 907, 850, 797, 746, 698, 655, 614, 577, 543, 512, 484, 458, 434, 412, 393, 374, 358, 342, 328, 315, 302, 291, 280, 270, 261, 252, 244, 236, 229, 222},
                                                       {1024, 970, 916, 864, 814, 767, 722, 680, 641, 605, 571, 540, 512, 486, 462, 440, 419, 401, 383, 367, 352, 338, 326, 313, 302, 292, 282, 273, 264, 256, 248, 241},
                                                       {1024, 974, 924, 876, 829, 785, 742, 702, 664, 629, 597, 566, 538, 512, 488, 466, 445, 426, 408, 391, 376, 361, 348, 335, 324, 313, 302, 293, 283, 275, 267, 259},
                                                       {1024, 978, 931, 886, 843, 800, 760, 722, 686, 652, 620, 590, 562, 536, 512, 490, 469, 449, 431, 414, 398, 383, 369, 356, 344, 333, 322, 312, 302, 293, 285, 277},
                                                       {1024, 981, 938, 895, 854, 814, 776, 739, 705, 672, 641, 612, 584, 558, 534, 512, 491, 471, 453, 436, 419, 404, 390, 377, 364, 352, 341, 331, 321, 311, 302, 294},
                                                       {1024, 983, 943, 903, 864, 827, 790, 755, 722, 690, 660, 631, 605, 579, 555, 533, 512, 492, 474, 456, 440, 424, 410, 396, 383, 371, 360, 349, 338, 329, 319, 311},
                                                       {1024, 986, 948, 910, 873, 838, 803, 769, 737, 707, 677, 650, 623, 598, 575, 553, 532, 512, 493, 476, 459, 444, 429, 415, 402, 389, 377, 366, 356, 346, 336, 327},
                                                       {1024, 988, 952, 916, 881, 847, 814, 782, 751, 722, 693, 666, 641, 616, 593, 571, 550, 531, 512, 494, 478, 462, 447, 433, 419, 407, 395, 383, 372, 362, 352, 343},
                                                       {1024, 990, 956, 922, 889, 856, 825, 794, 764, 736, 708, 682, 657, 633, 610, 588, 568, 548, 530, 512, 495, 479, 464, 450, 437, 424, 411, 400, 389, 378, 368, 358},
                                                       {1024, 991, 959, 927, 895, 864, 834, 805, 776, 748, 722, 696, 672, 648, 626, 605, 584, 565, 546, 529, 512, 496, 481, 467, 453, 440, 427, 416, 404, 394, 383, 374},
                                                       {1024, 993, 962, 931, 901, 872, 843, 814, 787, 760, 734, 709, 686, 663, 641, 620, 600, 580, 562, 545, 528, 512, 497, 482, 469, 455, 443, 431, 419, 409, 398, 388},
                                                       {1024, 994, 965, 936, 907, 878, 850, 823, 797, 771, 746, 722, 698, 676, 655, 634, 614, 595, 577, 560, 543, 527, 512, 498, 484, 470, 458, 446, 434, 423, 412, 402},
                                                       {1024, 996, 967, 939, 912, 884, 858, 831, 806, 781, 757, 733, 711, 689, 668, 647, 628, 609, 591, 574, 557, 542, 526, 512, 498, 485, 472, 460, 448, 437, 426, 416},
                                                       {1024, 997, 970, 943, 916, 890, 864, 839, 814, 790, 767, 744, 722, 700, 680, 660, 641, 622, 605, 587, 571, 555, 540, 526, 512, 499, 486, 474, 462, 451, 440, 429},
                                                       {1024, 998, 972, 946, 921, 895, 870, 846, 822, 799, 776, 754, 732, 711, 691, 672, 653, 635, 617, 600, 584, 569, 554, 539, 525, 512, 499, 487, 475, 464, 453, 442},
                                                       {1024, 999, 974, 949, 924, 900, 876, 853, 829, 807, 785, 763, 742, 722, 702, 683, 664, 647, 629, 613, 597, 581, 566, 552, 538, 525, 512, 500, 488, 476, 466, 455},
                                                       {1024, 1000, 976, 952, 928, 905, 881, 859, 836, 814, 793, 772, 751, 731, 712, 693, 675, 658, 641, 624, 608, 593, 578, 564, 550, 537, 524, 512, 500, 489, 478, 467},
                                                       {1024, 1001, 978, 954, 931, 909, 886, 864, 843, 821, 800, 780, 760, 741, 722, 703, 686, 668, 652, 635, 620, 605, 590, 576, 562, 549, 536, 524, 512, 501, 490, 479},
                                                       {1024, 1002, 979, 957, 935, 913, 891, 870, 849, 828, 808, 788, 768, 749, 731, 713, 695, 678, 662, 646, 630, 615, 601, 587, 573, 560, 548, 535, 523, 512, 501, 490},
                                                       {1024, 1002, 981, 959, 938, 916, 895, 875, 854, 834, 814, 795, 776, 757, 739, 722, 705, 688, 672, 656, 641, 626, 612, 598, 584, 571, 558, 546, 534, 523, 512, 501},
                                                       {1024, 1003, 982, 961, 940, 920, 899, 879, 859, 840, 821, 802, 783, 765, 747, 730, 713, 697, 681, 666, 650, 636, 622, 608, 595, 582, 569, 557, 545, 534, 523, 512}};

   Thread gameThread;
   Image backBuffer;
   Graphics3D graphics3D;
   Graphics backGraphics;

   public MissionCanvas(final AeroMission3D mission) {
      this.figureLayout = this.figureLayout = new FigureLayout();
      this.effect = new Effect3D();
      this.createNewSave = true;
      this.recordStore = null;
      this.saveData = null;
      this.storeName = "gameDB";
      this.menuItems = new String[6];
      this.light = new Light();
      this.gameThread = null;
      // Fixed 176 by 220 back buffer. backGraphics draws into it, not to the screen.
      this.backBuffer = Image.createImage(176, 220);
      this.graphics3D = new Graphics3D();
      this.backGraphics = this.backBuffer.getGraphics();
      // Static, so the canvas built most recently sets it for all instances.
      aeroMission = mission;
      this.setCommandListener(this);
      this.setFullScreenMode(fullScreenMode);
      // The thread starts last, so run() sees every field above already assigned.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public void commandAction(final Command command, final Displayable displayable) {
      if (command == backCommand) {
         // The screen being left is kept in missileCooldown before switching to screen 27.
         gunHeat = 1;
         missileCooldown = screen;
         screen = 27;
      } else if (command == cmdSelect) {
         // Screens 9, 11, 13, 15 and 23 all end on screen 4 after their own step. Of the rest,
         // only 17 and 21 react, and every other screen is left unchanged.
         if (screen != 9 && screen != 11 && screen != 23 && screen != 15 && screen != 13) {
            if (screen == 21) {
               resetVectors();
               screen = 4;
            } else if (screen == 17) {
               if (paused2) {
                  paused2 = false;
                  // Re-dispatches as cmdRetry while screen is still 17, so the retry branch runs
                  // its lastHits test. paused2 is cleared first so this path runs only once per
                  // cmdHelp.
                  this.commandAction(cmdRetry, this);
               } else {
                  screen = 4;
               }
            }
         } else {
            if (screen == 11) {
               this.saveData.setLevel(currentLevel);

               try {
                  // Passing false opens only an existing store. If "gameDB" is missing, the
                  // exception is swallowed and nothing is written, though saveData already holds
                  // the new level.
                  this.recordStore = RecordStore.openRecordStore(this.storeName, false);
                  this.saveRecord(this.saveData);
               } catch (Exception e) {
               } finally {
                  // Runs on success or failure, so the store is never left open and recordStore is
                  // always null afterwards.
                  try {
                     if (this.recordStore != null) {
                        this.recordStore.closeRecordStore();
                     }
                  } catch (Exception e) {
                  }

                  this.recordStore = null;
               }
            } else if (screen == 23) {
               resetVectors();
            } else if (screen == 13) {
               helpPages = null;
            } else if (screen == 15) {
            }

            screen = 4;
         }
      } else if (command == cmdHelp) {
         resetVectors();
         // While paused2 is set, a later cmdSelect on screen 17 runs the retry path instead of
         // going to screen 4.
         paused2 = true;
         screen = 16;
      } else if (command == cmdRetry) {
         if (screen == 15) {
            savedProgress = 0;
         } else if (screen == 17 && lastHits[savedProgress] >= maxScore) {
            levelScores[savedProgress] = maxScore;
            bulletCount = maxScore;
            screen = 22;
         }
      }

   }

   protected void showNotify() {
      // Drops any keys that were held when the canvas was hidden, since their releases may never
      // arrive. -1 is the value keyPressed passes when no key matched.
      keyState = 0;
      pollInput(1, -1);
      hasBoss = true;
   }

   protected void hideNotify() {
      alive = true;
      hasBoss = false;
   }

   /**
    * Sets this key's bit in keyState and passes its slot to pollInput.
    */
   protected void keyPressed(final int keyCode) {
      int pollSlot = -1;
      // Set before the zero check, so even a keyCode of 0 marks the screen for clearing.
      this.clearScreen = true;
      if (keyCode == 0) {
         return;
      }

      int gameAction = 0;

      // Canvas.getGameAction throws IllegalArgumentException for a code the device does not know.
      // gameAction then stays 0, which matches no test, so only raw code tests can fire.
      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // Bit n of keyState always pairs with pollSlot n, e.g. keyCode 53 sets 2048 = 1 << 11 and
      // slot 11. Game actions are read only for negative codes; non-negative codes are matched as
      // the characters '0' to '9' (48 to 57) and '*' (42). Bits 4 and 5 are never set. If several
      // tests match, every bit is set but the last match decides pollSlot.
      if (keyCode < 0) {
         if (gameAction == 1) {
            keyState |= 1;
            pollSlot = 0;
         }

         if (gameAction == 6) {
            keyState |= 2;
            pollSlot = 1;
         }

         if (gameAction == 2) {
            keyState |= 4;
            pollSlot = 2;
         }

         if (gameAction == 5) {
            keyState |= 8;
            pollSlot = 3;
         }

         if (gameAction == 8) {
            keyState |= 65536;
            pollSlot = 16;
         }

         if (keyCode == -6) {
            keyState |= 262144;
            pollSlot = 18;
         }

         if (keyCode == -7) {
            keyState |= 524288;
            pollSlot = 19;
         }

         if (keyCode == -11) {
            keyState |= 1048576;
            pollSlot = 20;
         }
      } else {
         if (keyCode == 48) {
            keyState |= 64;
            pollSlot = 6;
         }

         if (keyCode == 49) {
            keyState |= 128;
            pollSlot = 7;
         }

         if (keyCode == 50) {
            keyState |= 256;
            pollSlot = 8;
         }

         if (keyCode == 51) {
            keyState |= 512;
            pollSlot = 9;
         }

         if (keyCode == 52) {
            keyState |= 1024;
            pollSlot = 10;
         }

         if (keyCode == 53) {
            keyState |= 2048;
            pollSlot = 11;
         }

         if (keyCode == 54) {
            keyState |= 4096;
            pollSlot = 12;
         }

         if (keyCode == 55) {
            keyState |= 8192;
            pollSlot = 13;
         }

         if (keyCode == 56) {
            keyState |= 16384;
            pollSlot = 14;
         }

         if (keyCode == 57) {
            keyState |= 32768;
            pollSlot = 15;
         }

         if (keyCode == 42) {
            keyState |= 131072;
            pollSlot = 17;
         }
      }

      pollInput(1, pollSlot);
   }

   protected void keyReleased(final int keyCode) {
      if (keyCode == 0) {
         return;
      }

      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // XOR flips the same bit the press set, so the mask is right only when each release follows
      // its own press. showNotify zeroes the mask to start again from a known state. Release never
      // calls pollInput.
      if (keyCode < 0) {
         if (gameAction == 1) {
            keyState ^= 1;
         }

         if (gameAction == 6) {
            keyState ^= 2;
         }

         if (gameAction == 2) {
            keyState ^= 4;
         }

         if (gameAction == 5) {
            keyState ^= 8;
         }

         if (gameAction == 8) {
            keyState ^= 65536;
         }

         if (keyCode == -6) {
            keyState ^= 262144;
         }

         if (keyCode == -7) {
            keyState ^= 524288;
         }

         if (keyCode == -11) {
            keyState ^= 1048576;
         }
      } else {
         if (keyCode == 48) {
            keyState ^= 64;
         }

         if (keyCode == 49) {
            keyState ^= 128;
         }

         if (keyCode == 50) {
            keyState ^= 256;
         }

         if (keyCode == 51) {
            keyState ^= 512;
         }

         if (keyCode == 52) {
            keyState ^= 1024;
         }

         if (keyCode == 53) {
            keyState ^= 2048;
         }

         if (keyCode == 54) {
            keyState ^= 4096;
         }

         if (keyCode == 55) {
            keyState ^= 8192;
         }

         if (keyCode == 56) {
            keyState ^= 16384;
         }

         if (keyCode == 57) {
            keyState ^= 32768;
         }

         if (keyCode == 42) {
            keyState ^= 131072;
         }
      }

   }
}
