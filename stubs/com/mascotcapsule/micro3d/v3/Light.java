/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Light: keeps the parallel light direction and intensity and the ambient intensity it is
 * given (4096 = 1.0). It lights nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    Vector3D direction;
    int parallelIntensity;
    int ambientIntensity;

    public Light() {
    }

    public void setParallelLightDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setParallelLightIntensity(int intensity) {
        this.parallelIntensity = intensity;
    }

    public void setAmbientIntensity(int intensity) {
        this.ambientIntensity = intensity;
    }
}
