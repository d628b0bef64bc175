// Stand-in for the UVC camera library's ImageCaptureConfig (not served here).
package com.herohan.uvcapp;

public class ImageCaptureConfig {
    private int mCaptureMode;
    private int mJpegQuality = 100;

    public ImageCaptureConfig setCaptureMode(int mode) { mCaptureMode = mode; return this; }

    public int getJpegCompressionQuality() { return mJpegQuality; }

    public ImageCaptureConfig setJpegCompressionQuality(int quality) { mJpegQuality = quality; return this; }
}
