/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * AffineTrans: a 3x4 matrix (m00..m23); the 3x3 part is in 4096 units (4096 = 1.0), the
 * translation m03, m13, m23 in plain units. Does the real math the game needs: identity,
 * rotations (4096 per turn, right-handed), product, transform and a look-at view matrix.
 * A new AffineTrans is the identity.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 4096, 0, 0, 0, 4096);
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    /** Rotation about x by angle a (4096 per turn); the translation becomes 0. */
    public void rotationX(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(4096, 0, 0, 0, c, -s, 0, s, c);
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    /** Rotation about y by angle a; rotationY(1024) turns (0,0,4096) into (4096,0,0). */
    public void rotationY(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(c, 0, s, 0, 4096, 0, -s, 0, c);
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    /** Rotation about z by angle a; the translation becomes 0. */
    public void rotationZ(int a) {
        int c = Util3D.cos(a), s = Util3D.sin(a);
        set(c, -s, 0, s, c, 0, 0, 0, 4096);
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    /** this = a * b, so b acts first. Either argument may be this. */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        set(r00, r01, r02, r10, r11, r12, r20, r21, r22);
        m03 = r03;
        m13 = r13;
        m23 = r23;
    }

    /** Returns a new vector: the 3x3 part applied (4096 units) plus the translation. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(dot(m00, m01, m02, v.x, v.y, v.z) + m03,
                            dot(m10, m11, m12, v.x, v.y, v.z) + m13,
                            dot(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    /**
     * View matrix for a camera at position, looking along the direction look, with up
     * vector up. In view space +z is the look direction, +y is up (made square to look) and
     * +x is up x look; so lookAt((0,0,0), (0,0,4096), (0,4096,0)) gives the identity.
     * The translation is minus the rotated position.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look.x, look.y, look.z);
        f.unit();
        Vector3D w = new Vector3D(up.x, up.y, up.z);
        w.unit();
        Vector3D r = cross(w, f);
        r.unit();
        Vector3D u = cross(f, r);
        u.unit();
        set(r.x, r.y, r.z, u.x, u.y, u.z, f.x, f.y, f.z);
        m03 = -dot(r.x, r.y, r.z, position.x, position.y, position.z);
        m13 = -dot(u.x, u.y, u.z, position.x, position.y, position.z);
        m23 = -dot(f.x, f.y, f.z, position.x, position.y, position.z);
    }

    private void set(int a00, int a01, int a02, int a10, int a11, int a12,
                     int a20, int a21, int a22) {
        m00 = a00; m01 = a01; m02 = a02;
        m10 = a10; m11 = a11; m12 = a12;
        m20 = a20; m21 = a21; m22 = a22;
    }

    /** (a0*b0 + a1*b1 + a2*b2) >> 12, with a long sum. */
    private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    /** a x b in 4096 units. */
    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D(
            (int) (((long) a.y * b.z - (long) a.z * b.y) >> 12),
            (int) (((long) a.z * b.x - (long) a.x * b.z) >> 12),
            (int) (((long) a.x * b.y - (long) a.y * b.x) >> 12));
    }
}
