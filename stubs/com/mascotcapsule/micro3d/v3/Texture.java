/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Texture: reads the named resource (a name starting with "/") fully from the classpath and
 * keeps its bytes; it does not decode the image. Missing resource: IOException.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    String name;
    boolean forModel;
    byte[] data;

    public Texture(String name, boolean forModel) throws IOException {
        this.name = name;
        this.forModel = forModel;
        this.data = Figure.readResource(name);
    }

    public void dispose() {
        data = null;
    }
}
