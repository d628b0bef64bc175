/*
 * Shows a live preview from a USB (UVC) camera and returns the path of a captured JPEG to the
 * caller. The preview can sit under a semi-transparent base image and an alignment grid. onStart
 * creates a fresh CameraHelper and, after a delay, selects the first listed device. mStateCallback
 * then drives the open sequence: onDeviceOpen sets the capture config and opens the camera, and
 * onCameraOpen starts the preview and sizes the frame. The preview surface is added only when both
 * mCameraOpened and mSurfaceReady are true, so attachSurface is called from both places and only
 * the later one succeeds. onStop closes, releases and nulls the helper, and each other entry point
 * checks for null first.
 */
package kr.co.zallavan.scalp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.herohan.uvcapp.CameraException;
import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.CameraPreviewConfig;
import com.herohan.uvcapp.ICameraHelper;
import com.herohan.uvcapp.IImageCapture;
import com.herohan.uvcapp.ImageCaptureConfig;
import com.serenegiant.usb.Size;

import java.io.File;
import java.util.List;

/**
 * USB(UVC) 카메라 촬영 화면.
 *
 *  <p>동작: 라이브러리가 디바이스 감지 → 디바이스 선택 → 미리보기 시작, 촬영 시 캐시 디렉터리에 JPEG 로
 *  저장하고 경로를 돌려준다.
 *
 *  수신 페이로드: {@code photo} = 촬영 JPEG 경로.
 *  요청 페이로드: {@code region} = 촬영 부위 이름, {@code ghost} = 베이스이미지 경로(없으면 고스팅 없이 동작).
 */
public class CaptureActivity extends AppCompatActivity {

    public static final String EXTRA_RESULT = "photo";
    public static final String EXTRA_GHOST  = "ghost";
    public static final String EXTRA_REGION = "region";

    /**
     * Created in onStart and set to null in onStop; every method and callback returns early when
     * it is null, so delayed posts or callbacks arriving after onStop do nothing.
     */
    private ICameraHelper mHelper;

    private AspectFrameLayout mFrame;
    private SurfaceView mSurface;
    private ImageView mGhost;
    private GridOverlayView mGrid;
    private TextView mStatus, mRegion;
    private View mShutter;

    /**
     * Both this and mCameraOpened must be true before the surface is handed to the helper; see
     * attachSurface.
     */
    private boolean mSurfaceReady = false;
    private boolean mCameraOpened = false;
    private boolean mMirror = false;   // 가로 반전(거울) 토글
    /**
     * Blocks a second shutter press while a capture is pending; it is cleared only on failure,
     * because success finishes the activity.
     */
    private boolean mCapturing = false;

    private UsbDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);

        mFrame   = findViewById(R.id.frame);
        mSurface = findViewById(R.id.surface);
        mGhost   = findViewById(R.id.ghost);
        mGrid    = findViewById(R.id.grid);
        mStatus  = findViewById(R.id.status);
        mRegion  = findViewById(R.id.region);
        mShutter = findViewById(R.id.shutter);

        String region = getIntent().getStringExtra(EXTRA_REGION);
        // Falls back to a generic label when the region extra is missing or empty.
        mRegion.setText(region == null || region.isEmpty() ? "촬영" : region);

        // 고스팅 베이스이미지(선택). 없으면 그리드만으로 정렬.
        String ghost = getIntent().getStringExtra(EXTRA_GHOST);
        // If a path is given but the file cannot be decoded, the ghost controls are hidden exactly
        // as when no path is given; a decoded image starts at alpha 0.4.
        if (ghost != null) {
            Bitmap b = BitmapFactory.decodeFile(ghost);
            if (b != null) { mGhost.setImageBitmap(b); mGhost.setAlpha(0.4f); }
            else findViewById(R.id.ghostRow).setVisibility(View.GONE);
        } else findViewById(R.id.ghostRow).setVisibility(View.GONE);

        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceReady = true;
                attachSurface();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceReady = false;
                if (mHelper != null) {
                    // Any exception from removing the surface is ignored so surface teardown
                    // always completes.
                    try { mHelper.removeSurface(holder.getSurface()); } catch (Exception ignored) { }
                }
            }
        });

        findViewById(R.id.close).setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        findViewById(R.id.pick).setOnClickListener(v -> pickDevice());
        mShutter.setOnClickListener(v -> takePicture());

        View gridBtn = findViewById(R.id.gridBtn);
        // The grid starts visible, so its button starts selected; each click flips the selected
        // state and the grid visibility together.
        gridBtn.setSelected(true);
        gridBtn.setOnClickListener(v -> {
            boolean on = !v.isSelected();
            v.setSelected(on);
            mGrid.setVisibility(on ? View.VISIBLE : View.GONE);
        });
        findViewById(R.id.mirrorBtn).setOnClickListener(v -> {
            mMirror = !mMirror;
            v.setSelected(mMirror);
            applyMirror();
        });

        ((SeekBar) findViewById(R.id.ghostBar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                        // Progress is divided by 100, so a progress of 40 gives alpha 0.4.
                        mGhost.setAlpha(p / 100f);
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) { }
                    @Override public void onStopTrackingTouch(SeekBar s)  { }
                });

        // The shutter stays disabled until onCameraOpen clears the busy state.
        setBusy(true, "카메라를 찾는 중…");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new helper is made on every start because onStop releases and nulls the previous one.
        mHelper = new CameraHelper();
        mHelper.setStateCallback(mStateCallback);
        // 짧은 지연 후 이미 연결된 첫 카메라를 선택
        mSurface.postDelayed(this::selectFirstDevice, 400);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before closing so attachSurface and takePicture stop acting on a camera that is
        // going away.
        mCameraOpened = false;
        if (mHelper != null) {
            try { mHelper.closeCamera(); } catch (Exception ignored) { }
            try { mHelper.release(); } catch (Exception ignored) { }
            mHelper = null;
        }
    }

    // ───────────────────────── USB / 카메라 열기 ─────────────────────────

    private void selectFirstDevice() {
        if (mHelper == null) return;
        List<UsbDevice> list = mHelper.getDeviceList();
        if (list == null || list.isEmpty()) {
            setBusy(true, "USB 카메라가 보이지 않습니다.\n\n"
                    + "· 전원이 공급되는 (Y형) OTG 젠더인지 확인하세요\n"
                    + "· 꽂을 때 뜨는 알림에서 다른 앱을 고르지 않았는지 확인하세요\n"
                    + "· 꽂았다 뽑았다 다시 해보세요");
            return;
        }
        // Only the first device is opened automatically; any other is reached through pickDevice.
        mDevice = list.get(0);
        setBusy(true, "카메라를 여는 중… (권한을 물으면 허용하세요)");
        // The open sequence continues in mStateCallback.
        mHelper.selectDevice(mDevice);
    }

    private void pickDevice() {
        if (mHelper == null) return;
        List<UsbDevice> list = mHelper.getDeviceList();
        if (list == null || list.isEmpty()) { toast("연결된 USB 카메라가 없습니다"); return; }
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            UsbDevice d = list.get(i);
            String n = d.getProductName();
            // The label is the product name, or the device name when that is null or empty,
            // followed by vendor and product IDs in decimal, e.g. IDs 1133 and 2085 give
            // "(1133:2085)".
            names[i] = (n != null && !n.isEmpty() ? n : d.getDeviceName())
                    + "  (" + d.getVendorId() + ":" + d.getProductId() + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle("카메라 선택")
                .setItems(names, (d, i) -> {
                    // The current camera is marked closed and closed before the new device is
                    // selected, so the shutter and surface attach wait for the new device's
                    // onCameraOpen.
                    mCameraOpened = false;
                    try { mHelper.closeCamera(); } catch (Exception ignored) { }
                    mDevice = list.get(i);
                    setBusy(true, "카메라를 여는 중…");
                    mHelper.selectDevice(mDevice);
                })
                .setNegativeButton("취소", null)
                .show();
    }

    private void attachSurface() {
        // Called from both surfaceCreated and onCameraOpen; whichever of the two happens second
        // passes this check and adds the surface.
        if (mHelper != null && mCameraOpened && mSurfaceReady) {
            try { mHelper.addSurface(mSurface.getHolder().getSurface(), false); }
            catch (Exception ignored) { }
        }
    }

    /** 거울 토글을 미리보기에 반영 */
    private void applyMirror() {
        if (mHelper == null) return;
        try {
            // The mirror flag is written as 1 or 0 into the current preview config, and the whole
            // config is set back; onCameraOpen reapplies it because each start uses a new helper.
            CameraPreviewConfig cfg = mHelper.getPreviewConfig();
            if (cfg != null) {
                cfg.setMirror(mMirror ? 1 : 0);
                mHelper.setPreviewConfig(cfg);
            }
        } catch (Exception ignored) { }
    }

    // ───────────────────────── 촬영 ─────────────────────────

    private void takePicture() {
        // Ignored without an open camera or while an earlier capture is still pending.
        if (mHelper == null || !mCameraOpened || mCapturing) return;
        mCapturing = true;
        mShutter.setEnabled(false);
        // A millisecond timestamp in the name keeps captures in the cache directory from
        // overwriting each other.
        final File out = new File(getCacheDir(), "shot_" + System.currentTimeMillis() + ".jpg");
        try {
            mHelper.takePicture(new IImageCapture.OutputFileOptions.Builder(out).build(),
                    new IImageCapture.OnImageCaptureCallback() {
                        @Override public void onImageSaved(IImageCapture.OutputFileResults results) {
                            // On success the path is returned with RESULT_OK and the activity
                            // finishes, so mCapturing is not reset here.
                            runOnUiThread(() -> {
                                Intent data = new Intent();
                                data.putExtra(EXTRA_RESULT, out.getAbsolutePath());
                                setResult(RESULT_OK, data);
                                finish();
                            });
                        }
                        @Override public void onError(int code, String msg, Throwable e) {
                            runOnUiThread(() -> {
                                // Failure restores the shutter so the user can try again.
                                mCapturing = false;
                                mShutter.setEnabled(true);
                                toast("촬영 실패: " + msg);
                            });
                        }
                    });
        } catch (Exception e) {
            // A synchronous failure is handled like the error callback; this already runs on the
            // UI thread because takePicture is called from the shutter click.
            mCapturing = false;
            mShutter.setEnabled(true);
            toast("촬영 실패: " + e.getMessage());
        }
    }

    // ───────────────────────── 상태 콜백 ─────────────────────────

    private final ICameraHelper.StateCallback mStateCallback = new ICameraHelper.StateCallback() {
        @Override public void onAttach(UsbDevice device) {
            // 카메라 감지 → 아직 미연결이면 선택
            if (!mCameraOpened) {
                mDevice = device;
                setBusy(true, "카메라를 여는 중… (권한을 물으면 허용하세요)");
                if (mHelper != null) mHelper.selectDevice(device);
            }
        }
        @Override public void onDeviceOpen(UsbDevice device, boolean createSession) {
            if (mHelper == null) return;
            // 캡처 모드 0, JPEG 품질 95로 설정
            ImageCaptureConfig cfg = mHelper.getImageCaptureConfig();
            if (cfg != null) {
                cfg.setCaptureMode(0)
                        .setJpegCompressionQuality(95);
                mHelper.setImageCaptureConfig(cfg);
            }
            // The camera is opened only after the capture config has been applied.
            mHelper.openCamera();
        }
        @Override public void onCameraOpen(UsbDevice device) {
            if (mHelper == null) return;
            // Set first so the attachSurface call below can pass its check.
            mCameraOpened = true;
            applyMirror();
            mHelper.startPreview();
            // 미리보기 비율 = 카메라 해상도(알 수 없으면 640×480).
            Size sz = mHelper.getPreviewSize();
            // Each dimension falls back on its own, e.g. a reported width 0 and height 720 give
            // 640×720, and a null size gives 640×480.
            final int rw = sz != null && sz.width  > 0 ? sz.width  : 640;
            final int rh = sz != null && sz.height > 0 ? sz.height : 480;
            runOnUiThread(() -> {
                mFrame.setAspectRatio(rw, rh);
                setBusy(false, null);
                mShutter.setEnabled(true);
                toast(rw + "×" + rh + " 로 연결되었습니다");
            });
            // Covers the case where the surface was created before the camera opened.
            attachSurface();
        }
        @Override public void onCameraClose(UsbDevice device) {
            mCameraOpened = false;
        }
        @Override public void onDetach(UsbDevice device) {
            // Disables the shutter directly as well as through setBusy.
            mCameraOpened = false;
            runOnUiThread(() -> {
                mShutter.setEnabled(false);
                setBusy(true, "카메라 연결이 끊어졌습니다");
            });
        }
        @Override public void onCancel(UsbDevice device) {
            runOnUiThread(() -> setBusy(true, "USB 사용 권한이 거부되었습니다.\n[카메라 선택]을 눌러 다시 시도하세요."));
        }
        @Override public void onDeviceClose(UsbDevice device) { }
        @Override public void onError(UsbDevice device, CameraException e) {
            // A null exception leaves an empty line in place of its message.
            runOnUiThread(() -> setBusy(true, "카메라를 열지 못했습니다.\n"
                    + (e != null ? e.getMessage() : "") + "\n\n"
                    + "다른 앱이 이 카메라를 쓰고 있으면 종료 후 다시 시도하세요."));
        }
    };

    // ───────────────────────── 유틸 ─────────────────────────

    private void setBusy(boolean busy, String msg) {
        // Posts to the UI thread so callbacks on any thread can use it; busy shows the status and
        // disables the shutter, not busy hides it and enables the shutter, and a null msg keeps
        // the previous text.
        runOnUiThread(() -> {
            mStatus.setVisibility(busy ? View.VISIBLE : View.GONE);
            if (msg != null) mStatus.setText(msg);
            mShutter.setEnabled(!busy);
        });
    }

    private void toast(String s) {
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show());
    }
}
