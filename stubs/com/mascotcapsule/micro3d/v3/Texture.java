/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Texture: reads the named resource (a name starting with "/") fully from the classpath and
 * keeps its bytes; it does not decode the image. Missing resource: IOException.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Texture {
    String name;
    boolean forModel;
    byte[] data;

    public Texture(String name, boolean forModel) throws IOException {
        this.name = name;
        this.forModel = forModel;
        this.data = readResource(name);
    }

    public void dispose() {
        data = null;
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
