// Stand-in for Android's LocalServerSocket under Robolectric, whose own fails with "socket not
// created": the named server is a Unix-domain socket under the temp dir (see ShadowLocalSocket).
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

  private ServerSocketChannel channel;
  private Path path;

  /** Fails with IOException while another server holds name, as on Android. */
  @Implementation
  protected void __constructor__(String name) throws IOException {
    path = ShadowLocalSocket.pathOf(name);
    channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    channel.bind(UnixDomainSocketAddress.of(path));
  }

  @Implementation
  protected LocalSocket accept() throws IOException {
    LocalSocket socket = new LocalSocket();
    ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
    return socket;
  }

  /** Frees the name; a thread blocked in accept gets an IOException. */
  @Implementation
  protected void close() throws IOException {
    channel.close();
    Files.deleteIfExists(path);
  }
}
