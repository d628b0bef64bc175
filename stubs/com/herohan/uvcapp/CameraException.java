// Stand-in for the UVC camera library's CameraException (not served here).
package com.herohan.uvcapp;

public class CameraException extends Exception {
    public CameraException(String message) { super(message); }
}
