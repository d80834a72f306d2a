/*
 * Turns Dart calls on one engine's method channel into calls on the cursor, touch, key and screen
 * managers, and answers display queries from the DisplayManager. The constructor opens the channel
 * on the engine's binary messenger and installs itself as its handler, and the public channel lets
 * the owner call into Dart over the same name. Byte-array arguments are read, and byte replies
 * written, in ByteBuffer's default big-endian order, while the other methods take a map of named
 * arguments.
 */
package com.sollenor.sula;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;

import com.sollenor.sula.foundation.DisplayNode;
import com.sollenor.sula.foundation.Offset;
import com.sollenor.sula.manager.CursorManager;
import com.sollenor.sula.manager.ScreenManager;
import com.sollenor.sula.manager.ShizukuManager;
import com.sollenor.sula.manager.SulaInputManager;
import com.sollenor.sula.manager.TouchEventManager;
import com.sollenor.sula.util.FlutterHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves "com.sollenor.sula/sula_channel" for one engine. Method names are tested by independent
 * ifs, and a name matching none gets no reply.
 */
public class MethodChannelHandler implements MethodChannel.MethodCallHandler {

  private static final String TAG = "MethodChannelHandler";

  final Context context;
  /**
   * MainActivity reads this to invoke Dart methods such as "server_started".
   */
  public MethodChannel channel;
  FlutterEngine engine;

  public MethodChannelHandler(FlutterEngine flutterEngine, Context context) {
    this.context = context;
    this.engine = flutterEngine;

    channel =
      new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        "com.sollenor.sula/sula_channel"
      );

    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(
    @NonNull MethodCall call,
    @NonNull MethodChannel.Result result
  ) {
    String method = call.method;

    if (method.equals("check_server")) {
      result.success(ShizukuManager.getInstance().isShizukuAvailable());
    }

    if (method.equals("move_cursor_v2")) {
      // Expects at least 8 bytes, float x then float y; each is cast to int, truncating toward
      // zero, so 120.9f and -3.7f become 120 and -3. Fewer bytes throw BufferUnderflowException.
      ByteBuffer buffer = ByteBuffer.wrap((byte[]) call.arguments);
      int x = (int) buffer.getFloat();
      int y = (int) buffer.getFloat();

      CursorManager.moveCursor(x, y);
      result.success(null);
    }
    if (method.equals("get_cursor")) {
      Offset offset = CursorManager.getInstance().cursorPoint;

      // Replies with 8 bytes, x then y as big-endian ints; for example (300, 5) gives 00 00 01 2C
      // 00 00 00 05.
      ByteBuffer buffer = ByteBuffer.allocate(2 * 4);

      // Write x and y as 32-bit integers
      buffer.putInt(offset.x);
      buffer.putInt(offset.y);

      result.success(buffer.array());
    }
    if (method.equals("set_cursor")) {
      // The bytes go to CursorManager unparsed; their layout is read there.
      byte[] arguments = (byte[]) call.arguments;
      CursorManager.setCursor(arguments);
      result.success(null);
    }
    if (method.equals("dispatch_event_with_cursor")) {
      // Also passed on unparsed, to TouchEventManager.
      byte[] arguments = (byte[]) call.arguments;
      TouchEventManager.getInstance().injectTouchEvent(arguments);
      result.success(null);
    }
    if (method.equals("register_platform_view")) {
      // Needs map arguments with a "viewType" string.
      String viewType = call.argument("viewType");
      FlutterHelper.registerPlatformView(this.engine, viewType);
      result.success(null);
    }

    if (method.equals("dispatch_event_with_offset")) {
      // Expects 16 bytes: int displayId, int action, then float x and float y, truncated to int as
      // in move_cursor_v2.
      ByteBuffer buffer = ByteBuffer.wrap((byte[]) call.arguments);

      int displayId = buffer.getInt();
      int action = buffer.getInt();
      int x = (int) buffer.getFloat();
      int y = (int) buffer.getFloat();
      Log.d(TAG, "dispatch_event_with_offset -> " + x + " " + y);
      TouchEventManager
        .getInstance()
        .injectTouchEvent(displayId, action, x, y);
      result.success(null);
    }
    if (method.equals("dispatch_key")) {
      // Each value is unboxed from the argument map, so a missing key throws NullPointerException.
      // The last two integer parameters are passed as 0.
      int keyCode = (int) call.argument("keyCode");
      int action = (int) call.argument("action");
      int displayId = (int) call.argument("displayId");
      SulaInputManager.injectKeyEvent(action, keyCode, 0, 0, displayId);
      result.success(null);
    }
    // Replies with a JSON string {"infos":[...]} holding one object per display returned by
    // getDisplays.
    if (call.method.equals("getScreenInfo")) {
      DisplayManager displayManager = (DisplayManager) context.getSystemService(
        Context.DISPLAY_SERVICE
      );
      // 获取所有连接的屏幕
      Display[] displays = displayManager.getDisplays();
      JSONObject jsonObject = new JSONObject();
      JSONArray jsonArray = new JSONArray();

      try {
        for (Display display : displays) {
          DisplayMetrics displayMetrics = new DisplayMetrics();
          // getRealMetrics gives the whole display size, not reduced by system decorations.
          display.getRealMetrics(displayMetrics);
          Log.d(TAG, ">>>> display -> " + display.getName());
          JSONObject displayJson = new JSONObject();
          displayJson.put("displayId", display.getDisplayId());
          displayJson.put("width", displayMetrics.widthPixels);
          displayJson.put("height", displayMetrics.heightPixels);
          displayJson.put("name", display.getName());
          displayJson.put("dpi", displayMetrics.densityDpi);
          displayJson.put("refreshRate", display.getRefreshRate());
          jsonArray.put(displayJson);
        }
        jsonObject.put("infos", jsonArray);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
      result.success(jsonObject.toString());
    }
    if (call.method.equals("reset")) {
      Offset offset = CursorManager.getInstance().cursorPoint;
      List<DisplayNode> displayNodes = ScreenManager
        .getInstance()
        .displayNodes;
      // Needs at least one display node, otherwise get(0) throws. The first node places the cursor
      // and its stream receives it.
      DisplayNode displayNode = displayNodes.get(0);
      // Puts the cursor 20 pixels up and left of the first node's center, adding the node's x
      // offset only horizontally; a node with x 0, width 1080 and height 2400 gives (520, 1180).
      CursorManager
        .getInstance()
        .cursorPoint.set(
          displayNode.x + (displayNode.width / 2) - 20,
          (displayNode.height / 2) - 20
        );
      // The global cursor point is converted by ScreenManager, and this local point is what the
      // stream receives.
      Offset localPoint = ScreenManager
        .getInstance()
        .convertPoint(CursorManager.getInstance().cursorPoint);
      try {
        // Packs the local x and y as big-endian ints, and flip then get copies exactly those 8
        // bytes out. A write failure becomes an unchecked exception and no reply is sent.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[8]);
        buffer.clear();

        buffer.putInt(localPoint.x);
        buffer.putInt(localPoint.y);

        buffer.flip();
        byte[] byteArray = new byte[8];
        buffer.get(byteArray);
        // 写入输出流
        displayNode.outputStream.write(byteArray);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      Log.d(TAG, "reset offset -> " + offset);
      result.success(null);
    }
  }
}
