/*
 * Stand-in for the Micro3D v3 API, written for this project from how the game calls it.
 * Graphics3D: keeps the Graphics it is bound to and the arguments of the last render call.
 * It draws nothing: render calls, flush, release and dispose change no pixels.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    Graphics target;
    Object lastDrawn;
    int x, y;
    FigureLayout layout;
    Effect3D effect;
    int command, count;
    int[] vertices, normals, texCoords, colors;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        this.lastDrawn = figure;
        this.x = x;
        this.y = y;
        this.layout = layout;
        this.effect = effect;
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout,
                                 Effect3D effect, int command, int count, int[] vertices,
                                 int[] normals, int[] texCoords, int[] colors) {
        this.lastDrawn = texture;
        this.x = x;
        this.y = y;
        this.layout = layout;
        this.effect = effect;
        this.command = command;
        this.count = count;
        this.vertices = vertices;
        this.normals = normals;
        this.texCoords = texCoords;
        this.colors = colors;
    }

    public void flush() {
    }

    public void dispose() {
        target = null;
    }
}
