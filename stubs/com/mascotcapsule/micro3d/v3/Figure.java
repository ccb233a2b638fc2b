/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Figure: reads the named resource (a name starting with "/") fully from the classpath and
 * keeps its bytes and the texture it is given; it does not parse the model or draw it.
 * Missing resource: IOException.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
    String name;
    byte[] data;
    Texture texture;

    public Figure(String name) throws IOException {
        this.name = name;
        this.data = readResource(name);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void dispose() {
        data = null;
        texture = null;
    }

    /** Reads the whole resource; Texture reads its file the same way. */
    static byte[] readResource(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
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
