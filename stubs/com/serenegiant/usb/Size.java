// Stand-in for the UVC camera library's Size (not served here): a camera resolution.
package com.serenegiant.usb;

public class Size {
    public int width, height;

    public Size(int width, int height) { this.width = width; this.height = height; }
}
