/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * FigureLayout: keeps the screen center, the parallel size, the perspective (near, far,
 * angle) and the AffineTrans (by reference) it is given. It projects nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    int centerX, centerY;
    int parallelWidth, parallelHeight;
    int near, far, angle;
    boolean perspective;
    AffineTrans trans;

    public FigureLayout() {
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
        perspective = false;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
        perspective = true;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
