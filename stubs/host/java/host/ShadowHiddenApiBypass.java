// Stand-in for HiddenApiBypass under Robolectric: the real one's static init throws on the JVM.
// This host has no hidden-API gate, so every exemption simply holds.
package host;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static boolean addHiddenApiExemptions(String... signaturePrefixes) {
    return true;
  }
}
