// Stand-in for the UVC camera library's CameraHelper (not served here) and for the USB camera:
// devices come from the system's UsbManager, the camera's frames are one plain colour.
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.serenegiant.usb.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraHelper implements ICameraHelper {

    /** The stand-in camera's resolution. */
    public static final int WIDTH = 1280, HEIGHT = 720;

    private static final int ERROR_CAMERA_CLOSED = 1, ERROR_FILE_IO = 2;

    private final Context mContext = ActivityThread.currentApplication();
    private final UsbManager mUsb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    // Callbacks are posted, as if they came from the library's own thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Surface> mSurfaces = new HashSet<>();
    private CameraPreviewConfig mPreviewConfig = new CameraPreviewConfig();
    private ImageCaptureConfig mCaptureConfig = new ImageCaptureConfig();
    private StateCallback mCallback;
    private UsbDevice mDevice;                // 열린 디바이스
    private UsbDeviceConnection mConnection;
    private boolean mCameraOpen;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mHandler.post(() -> mCallback.onAttach(device));
            } else {
                if (device.equals(mDevice)) closeCamera();
                mHandler.post(() -> mCallback.onDetach(device));
            }
        }
    };

    public CameraHelper() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override public void setStateCallback(StateCallback callback) { mCallback = callback; }

    @Override public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(mUsb.getDeviceList().values());
    }

    @Override public void selectDevice(UsbDevice device) {
        // The system's permission prompt is not rebuilt: no permission is a refusal.
        if (!mUsb.hasPermission(device)) {
            mHandler.post(() -> mCallback.onCancel(device));
            return;
        }
        UsbDeviceConnection connection = mUsb.openDevice(device);
        if (connection == null) {
            mHandler.post(() -> mCallback.onError(device,
                    new CameraException("Cannot open USB device " + device.getDeviceName())));
            return;
        }
        mDevice = device;
        mConnection = connection;
        mHandler.post(() -> mCallback.onDeviceOpen(device, true));
    }

    @Override public void openCamera() {
        UsbDevice device = mDevice;
        mCameraOpen = true;
        mHandler.post(() -> mCallback.onCameraOpen(device));
    }

    @Override public void closeCamera() {
        UsbDevice device = mDevice;
        if (device == null) return;
        mConnection.close();
        mDevice = null;
        mConnection = null;
        mCameraOpen = false;
        mHandler.post(() -> {
            mCallback.onCameraClose(device);
            mCallback.onDeviceClose(device);
        });
    }

    @Override public void release() {
        closeCamera();
        mContext.unregisterReceiver(mReceiver);
    }

    @Override public void startPreview() { }   // 센서가 없어 그릴 것이 없다

    /**
     * Gives a fixed 1280×720 once openCamera has run and null after closeCamera or before opening,
     * whereas the library's helper reports the size the connected camera actually streams.
     */
    @Override public Size getPreviewSize() { return mCameraOpen ? new Size(WIDTH, HEIGHT) : null; }

    /**
     * Only records the surface and ignores recordable, drawing nothing into it, whereas the
     * library's helper renders the preview into each added surface; the activity test reads this
     * set to see what is attached.
     */
    @Override public void addSurface(Surface surface, boolean recordable) { mSurfaces.add(surface); }

    @Override public void removeSurface(Surface surface) { mSurfaces.remove(surface); }

    @Override public CameraPreviewConfig getPreviewConfig() { return mPreviewConfig; }

    @Override public void setPreviewConfig(CameraPreviewConfig config) { mPreviewConfig = config; }

    @Override public ImageCaptureConfig getImageCaptureConfig() { return mCaptureConfig; }

    @Override public void setImageCaptureConfig(ImageCaptureConfig config) { mCaptureConfig = config; }

    /** Writes one plain frame of the preview size as a JPEG at the held quality. */
    @Override public void takePicture(IImageCapture.OutputFileOptions options,
                                      IImageCapture.OnImageCaptureCallback callback) {
        if (!mCameraOpen) {
            mHandler.post(() -> callback.onError(ERROR_CAMERA_CLOSED, "Camera is not open", null));
            return;
        }
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(options.mFile)) {
            frame.compress(Bitmap.CompressFormat.JPEG, mCaptureConfig.getJpegCompressionQuality(), out);
        } catch (IOException e) {
            mHandler.post(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
            return;
        }
        mHandler.post(() -> callback.onImageSaved(new IImageCapture.OutputFileResults()));
    }
}
