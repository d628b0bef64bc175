// Stand-in for the UVC camera library's CameraPreviewConfig (not served here).
package com.herohan.uvcapp;

public class CameraPreviewConfig {
    private int mMirror;   // 0: 그대로, 1: 가로 반전

    public int getMirror() { return mMirror; }

    public CameraPreviewConfig setMirror(int mirror) { mMirror = mirror; return this; }
}
