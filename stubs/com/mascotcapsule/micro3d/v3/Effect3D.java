/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Effect3D: keeps the light (null for none) and the transparency flag it is given.
 * It has no effect on anything; nothing is drawn.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    Light light;
    boolean transparency;

    public Effect3D() {
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
