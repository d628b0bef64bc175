/*
 * Drives CaptureActivity under Robolectric against the stub CameraHelper, which takes its devices
 * from the shadow UsbManager and answers its camera calls through callbacks posted to the main
 * looper. Each test plugs in fake UsbDevices, launches the activity with optional region and ghost
 * extras, then advances the looper so the posted callbacks run before it asserts on views, toasts,
 * the activity result and the helper's private fields read by reflection. Because callbacks are
 * posted rather than called directly, the order plug in, launch, idle, assert matters: an
 * assertion made before idling sees the state from before the camera answered.
 */
package kr.co.zallavan.scalp;

import static androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0.m;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.usb.*;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.herohan.uvcapp.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Native graphics mode makes Bitmap pixels and JPEG compression real, which the grid test needs to
 * read drawn pixels and the shutter test needs to decode the saved photo's size and type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /**
     * Shared camera whose product name and ids give the pick dialog label "ScalpCam  (1234:5678)".
     */
    private static final UsbDevice CAM = device("/dev/bus/usb/001/002", 1234, 5678, "ScalpCam");

    /** openDevice fails, as for a camera that cannot be opened. */
    @Implements(UsbManager.class)
    public static class FailingUsbManager extends ShadowUsbManager {
        /**
         * A null connection makes the stub's selectDevice post onError with "Cannot open USB
         * device " plus the device name, which openErrorShowsItsMessage expects to find in the
         * status text.
         */
        @Implementation protected UsbDeviceConnection openDevice(UsbDevice device) { return null; }
    }

    /**
     * Builds a real UsbDevice from the given name, ids and product name; productName may be null,
     * as in the pick test, to check that the label falls back to the device path.
     */
    private static UsbDevice device(String name, int vendor, int product, String productName) {
        return new UsbDevice.Builder(name, vendor, product, 14, 0, 0, "maker", productName, "1.0",
                new UsbConfiguration[0], "sn", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String p) { return "sn"; }
                });
    }

    /**
     * Registers the device with Robolectric's shadow UsbManager, the same manager the stub helper
     * asks for its device list and for permission; with permission false, the stub's selectDevice
     * posts onCancel instead of opening the device.
     */
    private static void plugIn(UsbDevice d, boolean permission) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, permission);
    }

    /**
     * Returns a controller with nothing run yet, so a test can stop partway through the lifecycle,
     * as the mirror test does after create; the null region and ghost extras are used to test the
     * defaults.
     */
    private static ActivityController<CaptureActivity> launch(String region, String ghost) {
        Intent i = new Intent().putExtra("region", region).putExtra("ghost", ghost);
        return Robolectric.buildActivity(CaptureActivity.class, i);
    }

    /**
     * Plugs in CAM with permission, runs the whole lifecycle, then gives the looper 400 ms, the
     * time these tests use for the connection to finish and the shutter to become enabled.
     */
    private static CaptureActivity connected() {
        plugIn(CAM, true);
        CaptureActivity a = launch(null, null).setup().get();
        idle(400);
        return a;
    }

    /**
     * Advances the paused main looper by the given virtual time; 0 runs only the tasks that are
     * already due, including ones posted while those run.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Looks only at fields declared on the object's own runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads the activity's private helper; it is null after onStop, as
     * stopReleasesCameraAndStartConnectsAgain checks.
     */
    private static CameraHelper helper(Activity a) throws Exception { return (CameraHelper) field(a, "mHelper"); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The stub helper's constructor registered a receiver for attach and detach, and idle(0)
     * delivers the broadcast and then the callback that the receiver posts.
     */
    private static void broadcast(String action, UsbDevice d) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
        idle(0);
    }

    /**
     * Runs without idling, so the status still shows the searching text and the shutter stays
     * disabled; the last two lines check that both a null and an empty region fall back to the
     * default title.
     */
    @Test public void opensWithRegionSearchingStatusAndDisabledShutter() {
        CaptureActivity a = launch("정수리", null).setup().get();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("정수리", text(a, R.id.region));
        assertEquals("카메라를 찾는 중…", text(a, R.id.status));
        assertFalse(a.findViewById(R.id.shutter).isEnabled());
        assertEquals("촬영", text(launch(null, null).setup().get(), R.id.region));
        assertEquals("촬영", text(launch("", null).setup().get(), R.id.region));
    }

    /**
     * An 8×8 JPEG is enough to make the ghost decodable; the slider starts at 40, giving alpha
     * 0.4, and opacity follows progress / 100, so 75 gives 0.75.
     */
    @Test public void ghostShownAtSliderOpacity() throws Exception {
        File base = File.createTempFile("base", ".jpg");
        try (FileOutputStream out = new FileOutputStream(base)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CaptureActivity a = launch(null, base.getPath()).setup().get();
        View ghost = a.findViewById(R.id.ghost);
        SeekBar bar = a.findViewById(R.id.ghostBar);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ghostRow).getVisibility());
        assertEquals(0.4f, ghost.getAlpha(), 1e-6);
        assertEquals(40, bar.getProgress());
        bar.setProgress(75);
        assertEquals(0.75f, ghost.getAlpha(), 1e-6);
    }

    /**
     * The null path and a file that holds text instead of image data must both hide the ghost row.
     */
    @Test public void ghostRowHiddenWithoutDecodableGhost() throws Exception {
        File text = File.createTempFile("base", ".jpg");
        Files.writeString(text.toPath(), "not an image");
        for (String ghost : new String[] { null, text.getPath() }) {
            assertEquals(View.GONE, launch(null, ghost).setup().get().findViewById(R.id.ghostRow).getVisibility());
        }
    }

    /**
     * The first part draws the overlay alone with no activity; the second checks that the grid
     * button starts selected and that it toggles the grid's visibility.
     */
    @Test public void gridDrawsThirdsAndCrossAndButtonTogglesIt() {
        GridOverlayView grid = new GridOverlayView(RuntimeEnvironment.getApplication());
        grid.layout(0, 0, 300, 210);   // 삼등분선 x=100,200 y=70,140, 십자 팔 7.35px
        Bitmap b = Bitmap.createBitmap(300, 210, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(b));
        for (int[] p : new int[][] { { 100, 30 }, { 200, 30 }, { 30, 70 }, { 30, 140 } }) {
            assertNotEquals(0, Color.alpha(b.getPixel(p[0], p[1])));
        }
        // The cross is centred at (150, 105), so y 111 lies 6 px below the centre, inside the 7.35
        // px arm, and must be reddish; y 114 lies 9 px away, outside the arm, and (50, 30) touches
        // no line, so both must stay transparent.
        int arm = b.getPixel(150, 111);
        assertTrue(Color.alpha(arm) > 0 && Color.red(arm) > Color.green(arm));
        assertEquals(0, Color.alpha(b.getPixel(150, 114)) + Color.alpha(b.getPixel(50, 30)));

        CaptureActivity a = launch(null, null).setup().get();
        View button = a.findViewById(R.id.gridBtn);
        assertTrue(button.isSelected());
        button.performClick();
        assertFalse(button.isSelected());
        assertEquals(View.GONE, a.findViewById(R.id.grid).getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid).getVisibility());
    }

    /**
     * Pressing mirror after create but before start checks that a choice made before any camera
     * exists is kept and applied to the preview config once the camera opens, as 1, and that a
     * later press writes 0 at once.
     */
    @Test public void mirrorPressedBeforeOpenIsAppliedAndToggles() throws Exception {
        plugIn(CAM, true);
        ActivityController<CaptureActivity> c = launch(null, null).create();
        View button = c.get().findViewById(R.id.mirrorBtn);
        button.performClick();
        assertTrue(button.isSelected());
        c.start().postCreate(null).resume().visible();
        idle(400);
        assertEquals(1, helper(c.get()).getPreviewConfig().getMirror());
        button.performClick();
        assertFalse(button.isSelected());
        assertEquals(0, helper(c.get()).getPreviewConfig().getMirror());
    }

    /**
     * The fake holder's callbacks are fired by hand; a surface created before the camera opens
     * must not be attached yet and must be attached once the connection finishes.
     */
    @Test public void connectsToFirstCameraAndAttachesSurface() throws Exception {
        plugIn(CAM, true);
        CaptureActivity a = launch(null, null).setup().get();
        SurfaceView surface = a.findViewById(R.id.surface);
        Set<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
        callbacks.forEach(cb -> cb.surfaceCreated(surface.getHolder()));
        Set<?> attached = (Set<?>) field(helper(a), "mSurfaces");
        assertTrue(attached.isEmpty());   // 카메라가 아직 없다
        idle(400);
        assertEquals(1, attached.size());
        // The stub's default quality is 100, so 95 shows that the activity set it.
        assertEquals(95, helper(a).getImageCaptureConfig().getJpegCompressionQuality());
        View frame = a.findViewById(R.id.frame);
        assertTrue(frame.getMeasuredWidth() > 0);
        // The frame must keep the 1280:720 ratio, the ratio the AspectFrameLayout gets from the
        // camera size.
        assertEquals(frame.getMeasuredWidth() * CameraHelper.HEIGHT / CameraHelper.WIDTH, frame.getMeasuredHeight());
        assertEquals(View.GONE, a.findViewById(R.id.status).getVisibility());
        assertTrue(a.findViewById(R.id.shutter).isEnabled());
        assertEquals(CameraHelper.WIDTH + "×" + CameraHelper.HEIGHT + " 로 연결되었습니다", ShadowToast.getTextOfLatestToast());
        // 카메라가 열린 뒤 생긴 서피스도 붙는다
        callbacks.forEach(cb -> cb.surfaceDestroyed(surface.getHolder()));
        assertTrue(attached.isEmpty());
        callbacks.forEach(cb -> cb.surfaceCreated(surface.getHolder()));
        assertEquals(1, attached.size());
    }

    /**
     * With nothing plugged in, the connection tips stay visible, the shutter gives neither a toast
     * nor a finish, and the pick button reports that no camera is there.
     */
    @Test public void withoutCameraTipsStayPickToastsAndShutterIsIgnored() {
        CaptureActivity a = launch(null, null).setup().get();
        idle(400);
        assertTrue(text(a, R.id.status).contains("OTG"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.status).getVisibility());
        a.findViewById(R.id.shutter).performClick();
        idle(0);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.pick).performClick();
        assertEquals("연결된 USB 카메라가 없습니다", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The unnamed device is plugged in before CAM, yet the helper opens CAM; picking item 1 must
     * switch the open device and leave the shutter enabled.
     */
    @Test public void pickListsCamerasAndOpensTheChosenOne() throws Exception {
        UsbDevice unnamed = device("/dev/bus/usb/001/003", 11, 22, null);
        plugIn(unnamed, true);
        CaptureActivity a = connected();
        assertEquals(CAM, field(helper(a), "mDevice"));
        a.findViewById(R.id.pick).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("ScalpCam  (1234:5678)", list.getAdapter().getItem(0));
        assertEquals("/dev/bus/usb/001/003  (11:22)", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        idle(0);
        assertEquals(unnamed, field(helper(a), "mDevice"));
        assertTrue(a.findViewById(R.id.shutter).isEnabled());
    }

    /**
     * The stub writes the JPEG at once but posts onImageSaved, so the second click comes while the
     * capture is still pending.
     */
    @Test public void shutterReturnsPathOfJpegInCacheOnce() {
        CaptureActivity a = connected();
        a.findViewById(R.id.shutter).performClick();
        File photo = a.getCacheDir().listFiles()[0];
        assertTrue(photo.getName().matches("shot_\\d+\\.jpg"));
        // Moving the file aside means that a second capture, even one with the same name, would
        // add a file, so the count of 1 proves the click was ignored; the file is moved back
        // before idling so that its path is the one returned.
        assertTrue(photo.renameTo(new File(photo.getPath() + ".1")));
        a.findViewById(R.id.shutter).performClick();   // 촬영 중: 무시
        assertEquals(1, a.getCacheDir().list().length);
        new File(photo.getPath() + ".1").renameTo(photo);
        idle(0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(photo.getPath(), shadowOf(a).getResultIntent().getStringExtra("photo"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(CameraHelper.WIDTH, o.outWidth);
        assertEquals(CameraHelper.HEIGHT, o.outHeight);
    }

    /**
     * With a plain file in place of the cache directory, opening the output stream fails, the stub
     * posts onError, and the activity must toast the message and allow another try.
     */
    @Test public void failedCaptureToastsAndReenablesShutter() throws Exception {
        CaptureActivity a = connected();
        File cache = a.getCacheDir();
        assertTrue(cache.delete() && cache.createNewFile());   // 캐시 자리에 파일: 쓰기 실패
        a.findViewById(R.id.shutter).performClick();
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("촬영 실패: "));
        assertTrue(a.findViewById(R.id.shutter).isEnabled());
        assertTrue(cache.delete() && cache.mkdir());
        a.findViewById(R.id.shutter).performClick();
        idle(0);
        assertTrue(a.isFinishing());
    }

    /**
     * Close must give RESULT_CANCELED even after RESULT_OK was set.
     */
    @Test public void closeFinishesCanceled() {
        CaptureActivity a = connected();
        a.setResult(Activity.RESULT_OK);
        a.findViewById(R.id.close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /**
     * The camera arrives only after the first search found nothing, so the attach broadcast alone
     * must open it.
     */
    @Test public void attachedCameraOpensWhenNoneIsOpen() {
        CaptureActivity a = launch(null, null).setup().get();
        idle(400);
        plugIn(CAM, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, CAM);
        assertTrue(a.findViewById(R.id.shutter).isEnabled());
    }

    /**
     * Detaching the open CAM makes the stub close it before onDetach; a device plugged in without
     * permission gets onCancel, which must show the denial and point to the pick button.
     */
    @Test public void detachAndDeniedPermissionShowInStatus() {
        CaptureActivity a = connected();
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, CAM);
        assertFalse(a.findViewById(R.id.shutter).isEnabled());
        assertEquals("카메라 연결이 끊어졌습니다", text(a, R.id.status));
        UsbDevice locked = device("/dev/bus/usb/001/004", 1, 2, "Locked");
        plugIn(locked, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, locked);
        assertTrue(text(a, R.id.status).contains("권한이 거부") && text(a, R.id.status).contains("[카메라 선택]"));
    }

    /**
     * With this shadow every openDevice returns null, so the connection fails inside selectDevice.
     */
    @Config(shadows = FailingUsbManager.class)
    @Test public void openErrorShowsItsMessage() {
        CaptureActivity a = connected();
        assertTrue(text(a, R.id.status).contains("Cannot open USB device " + CAM.getDeviceName()));
        assertFalse(a.findViewById(R.id.shutter).isEnabled());
    }

    /**
     * Stopping must release the helper, which in the stub closes the device and clears mDevice,
     * and restarting must build a new helper that connects to CAM again.
     */
    @Test public void stopReleasesCameraAndStartConnectsAgain() throws Exception {
        plugIn(CAM, true);
        ActivityController<CaptureActivity> c = launch(null, null).setup();
        idle(400);
        CameraHelper first = helper(c.get());
        c.pause().stop();
        assertNull(field(c.get(), "mHelper"));
        assertNull(field(first, "mDevice"));
        c.restart().resume();
        idle(400);
        assertNotSame(first, helper(c.get()));
        assertEquals(CAM, field(helper(c.get()), "mDevice"));
    }

    @Test public void traceHelpersWorkAsCommented() {
        assertEquals(List.of("a", "b"), m(new Object[] { "a", "b" }).collect(Collectors.toList()));
        assertEquals(List.of(1), m(List.of(1)).collect(Collectors.toList()));
        EditorInfo info = new EditorInfo();
        String[] types = { "image/png" };
        m(info, types);
        assertSame(types, info.contentMimeTypes);
        assertNotNull(m());
        assertEquals("pkg", m("pkg", 1, 2).getPackageName());
        assertEquals(1, m(Collections.singletonMap(new Region(0, 0, 1, 1), new View(RuntimeEnvironment.getApplication()))).getRegionCount());
        assertTrue(m((Predicate<Object>) "y"::equals, "y"));
    }
}
