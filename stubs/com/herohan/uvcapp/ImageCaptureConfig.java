// Stand-in for the UVC camera library's ImageCaptureConfig (not served here).
package com.herohan.uvcapp;

public class ImageCaptureConfig {
    private int mJpegQuality = 100;

    // 이 카메라에는 촬영 모드가 하나뿐이다
    public ImageCaptureConfig setCaptureMode(int mode) { return this; }

    public int getJpegCompressionQuality() { return mJpegQuality; }

    public ImageCaptureConfig setJpegCompressionQuality(int quality) { mJpegQuality = quality; return this; }
}
