/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Vector3D: a vector of ints in fixed point (4096 = 1.0). Does the real math the game
 * needs (unit, innerProduct); nothing else of the original class is provided.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales this vector to length 4096. A zero vector is left as it is. */
    public void unit() {
        long sq = (long) x * x + (long) y * y + (long) z * z;
        if (sq == 0) {
            return;
        }
        double len = Math.sqrt((double) sq);
        x = (int) Math.round(x * 4096.0 / len);
        y = (int) Math.round(y * 4096.0 / len);
        z = (int) Math.round(z * 4096.0 / len);
    }

    /** The plain sum of products, in int, with no shift. */
    public int innerProduct(Vector3D v) {
        return x * v.x + y * v.y + z * v.z;
    }
}
