// Stand-in for Android's LocalSocket under Robolectric, whose own fails with "socket not
// created". Android's abstract socket names become Unix-domain sockets in a new folder of this
// process under the temp dir, and the bytes go through them for real.
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

  SocketChannel channel;

  private static final String FOLDER_PROPERTY = "host.localSocketFolder";

  /** The folder is kept in a system property: every Robolectric sandbox of the JVM shares it. */
  static synchronized Path pathOf(String name) throws IOException {
    String folder = System.getProperty(FOLDER_PROPERTY);
    if (folder == null) {
      File created = Files.createTempDirectory("local-sockets").toFile();
      created.deleteOnExit();
      folder = created.getPath();
      System.setProperty(FOLDER_PROPERTY, folder);
    }
    return Path.of(folder, name);
  }

  @Implementation
  protected void connect(LocalSocketAddress endpoint) throws IOException {
    channel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint.getName())));
  }

  // Plain channel reads and writes, so one thread can block reading while another writes. As on
  // Android, closing either stream closes the socket.
  @Implementation
  protected InputStream getInputStream() {
    return new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      @Override
      public int read(byte[] bytes, int offset, int length) throws IOException {
        return length == 0 ? 0 : channel.read(ByteBuffer.wrap(bytes, offset, length));
      }

      @Override
      public void close() throws IOException {
        ShadowLocalSocket.this.close();
      }
    };
  }

  @Implementation
  protected OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] bytes, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        while (buffer.hasRemaining()) {
          channel.write(buffer);
        }
      }

      @Override
      public void close() throws IOException {
        ShadowLocalSocket.this.close();
      }
    };
  }

  @Implementation
  protected void close() throws IOException {
    if (channel != null) {
      channel.close();
    }
  }
}
