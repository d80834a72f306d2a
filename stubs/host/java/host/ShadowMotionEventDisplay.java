// Stand-in for the display id of a MotionEvent under Robolectric, whose own MotionEvent keeps
// none: setDisplayId is dropped and a parcel carries no display. This shadow keeps the id of each
// native event, copies it with the event and writes it after the event in a parcel.
package host;

import android.os.Parcel;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

@Implements(MotionEvent.class)
public class ShadowMotionEventDisplay extends ShadowMotionEvent {

  private static final Map<Long, Integer> displayIds = new ConcurrentHashMap<>();

  @Implementation
  protected static long nativeInitialize(long nativePtr, int deviceId, int source, int displayId,
      int action, int flags, int edgeFlags, int metaState, int buttonState, int classification,
      float xOffset, float yOffset, float xPrecision, float yPrecision, long downTimeNanos,
      long eventTimeNanos, int pointerCount, PointerProperties[] pointerIds,
      PointerCoords[] pointerCoords) {
    long ptr = ShadowMotionEvent.nativeInitialize(nativePtr, deviceId, source, displayId, action,
        flags, edgeFlags, metaState, buttonState, classification, xOffset, yOffset, xPrecision,
        yPrecision, downTimeNanos, eventTimeNanos, pointerCount, pointerIds, pointerCoords);
    displayIds.put(ptr, displayId);
    return ptr;
  }

  @Implementation
  protected static int nativeGetDisplayId(long nativePtr) {
    return displayIds.getOrDefault(nativePtr, 0);
  }

  @Implementation
  protected static void nativeSetDisplayId(long nativePtr, int displayId) {
    displayIds.put(nativePtr, displayId);
  }

  @Implementation
  protected static long nativeCopy(long destNativePtr, long sourceNativePtr, boolean keepHistory) {
    long ptr = ShadowMotionEvent.nativeCopy(destNativePtr, sourceNativePtr, keepHistory);
    displayIds.put(ptr, nativeGetDisplayId(sourceNativePtr));
    return ptr;
  }

  @Implementation
  protected static void nativeWriteToParcel(long nativePtr, Parcel out) {
    ShadowMotionEvent.nativeWriteToParcel(nativePtr, out);
    out.writeInt(nativeGetDisplayId(nativePtr));
  }

  @Implementation
  protected static long nativeReadFromParcel(long nativePtr, Parcel in) {
    long ptr = ShadowMotionEvent.nativeReadFromParcel(nativePtr, in);
    displayIds.put(ptr, in.readInt());
    return ptr;
  }
}
