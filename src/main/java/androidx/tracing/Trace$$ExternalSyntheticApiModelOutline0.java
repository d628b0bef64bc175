/*
 * Static helpers that each build one Android platform object or pass a single call to a platform
 * or java.util.stream API, returning the result unchanged. They share no state and need no call
 * order. Raw Map, Collection, Stream and Predicate types mean element types are not checked at
 * compile time here.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static Stream m(Collection collection) {
        return collection.stream();
    }

    /**
     * Each array element becomes one stream element, in array order.
     */
    public static Stream m(Object[] array) {
        return Stream.of(array);
    }

    /**
     * Stores the array reference itself, so later writes to mimeTypes show through
     * contentMimeTypes.
     */
    public static void m(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }

    /**
     * The result is exactly what predicate.test returns for obj.
     */
    public static boolean m(Predicate predicate, Object obj) {
        return predicate.test(obj);
    }
}
