/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Util3D: sin and cos of an angle in 4096-per-turn units, scaled by 4096, and the integer
 * square root. Only these three are provided.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {

    /** 4096 * sin(a), where a full turn is 4096. */
    public static int sin(int a) {
        return (int) Math.round(4096.0 * Math.sin((a & 4095) * (2.0 * Math.PI / 4096.0)));
    }

    /** 4096 * cos(a), where a full turn is 4096. */
    public static int cos(int a) {
        return (int) Math.round(4096.0 * Math.cos((a & 4095) * (2.0 * Math.PI / 4096.0)));
    }

    /** The integer square root (rounded down); 0 for values below 1. */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }
}
