// Stand-in for the UVC camera library's ICameraHelper (not served here).
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.serenegiant.usb.Size;

import java.util.List;

/**
 * Declares a camera contract: select a device, open it, preview onto surfaces, set configs,
 * capture stills, and report events through StateCallback.
 */
public interface ICameraHelper {

    /** Camera events, delivered on the main thread. */
    interface StateCallback {
        void onAttach(UsbDevice device);
        void onDeviceOpen(UsbDevice device, boolean createSession);
        void onCameraOpen(UsbDevice device);
        void onCameraClose(UsbDevice device);
        void onDeviceClose(UsbDevice device);
        void onDetach(UsbDevice device);
        void onCancel(UsbDevice device);
        void onError(UsbDevice device, CameraException e);
    }

    void setStateCallback(StateCallback callback);
    List<UsbDevice> getDeviceList();
    void selectDevice(UsbDevice device);
    void openCamera();
    void closeCamera();
    void release();
    void startPreview();
    Size getPreviewSize();
    void addSurface(Surface surface, boolean recordable);
    void removeSurface(Surface surface);
    CameraPreviewConfig getPreviewConfig();
    void setPreviewConfig(CameraPreviewConfig config);
    ImageCaptureConfig getImageCaptureConfig();
    void setImageCaptureConfig(ImageCaptureConfig config);
    void takePicture(IImageCapture.OutputFileOptions options, IImageCapture.OnImageCaptureCallback callback);
}
