/*
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: the ARGB colour is
 * handed on to the Graphics as its RGB part; the alpha is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argbColor) {
        this.graphics.setColor(argbColor & 0xFFFFFF);
    }
}
