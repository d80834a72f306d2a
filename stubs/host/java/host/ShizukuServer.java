// Stand-in for the Shizuku server, the privileged service app. It serves what the app calls of
// IShizukuService: attaching the app, newProcess (the command runs with `sh -c` rights of this
// machine's user; its stdout comes back through IRemoteProcess) and the remote transact (code 1)
// that ShizukuBinderWrapper sends: the wrapped call is forwarded to the target service binder
// and its reply returned. Only the start and the tests start it, as the user starts Shizuku.
package host;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

public class ShizukuServer extends Binder {

  private static final String DESCRIPTOR = "moe.shizuku.server.IShizukuService";
  private static final int TRANSACTION_TRANSACT_REMOTE = 1;
  private static final int TRANSACTION_ATTACH_APPLICATION = 18;
  private static final int SHELL_UID = 2000;

  private final IShizukuService service = new IShizukuService.Default() {
    @Override
    public IBinder asBinder() {
      return ShizukuServer.this;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args)
        throws RemoteException {
      Bundle reply = new Bundle();
      reply.putInt("shizuku:attach-reply-version", 13);
      reply.putInt("shizuku:attach-reply-uid", SHELL_UID);
      reply.putBoolean("shizuku:attach-reply-permission-granted", true);
      application.bindApplication(reply);
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
      try {
        return new RemoteProcess(cmd, env, dir);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot start " + String.join(" ", cmd), e);
      }
    }
  };

  public ShizukuServer() {
    attachInterface(service, DESCRIPTOR);
  }

  /** Sends this server's binder to the app through its ShizukuProvider, as Shizuku does. */
  public static ShizukuServer start(Context context) {
    ShizukuServer server = new ShizukuServer();
    Bundle extras = new Bundle();
    extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER",
        new BinderContainer(server));
    context.getContentResolver().call(
        Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
    return server;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code == TRANSACTION_TRANSACT_REMOTE) {
      data.enforceInterface(DESCRIPTOR);
      IBinder target = data.readStrongBinder();
      int targetCode = data.readInt();
      int targetFlags = data.readInt();
      Parcel forwarded = Parcel.obtain();
      try {
        forwarded.appendFrom(data, data.dataPosition(), data.dataAvail());
        return target.transact(targetCode, forwarded, reply, targetFlags);
      } finally {
        forwarded.recycle();
      }
    }
    if (code == TRANSACTION_ATTACH_APPLICATION) {
      data.enforceInterface(DESCRIPTOR);
      IShizukuApplication application = IShizukuApplication.Stub.asInterface(data.readStrongBinder());
      Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
      service.attachApplication(application, args);
      reply.writeNoException();
      return true;
    }
    return super.onTransact(code, data, reply, flags);
  }

  /** A started command; its stdout is kept in a file that the app reads once it has ended. */
  private static class RemoteProcess extends IRemoteProcess.Default {
    private final Binder binder = new Binder();
    private final Process process;
    private final File stdout;

    RemoteProcess(String[] cmd, String[] env, String dir) throws IOException {
      stdout = File.createTempFile("shizuku-stdout", ".txt");
      stdout.deleteOnExit();
      ProcessBuilder builder = new ProcessBuilder(cmd).redirectOutput(stdout);
      if (dir != null) {
        builder.directory(new File(dir));
      }
      if (env != null) {
        builder.environment().clear();
        for (String variable : env) {
          String[] nameAndValue = variable.split("=", 2);
          builder.environment().put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
      }
      process = builder.start();
    }

    @Override
    public IBinder asBinder() {
      return binder;
    }

    @Override
    public ParcelFileDescriptor getInputStream() throws RemoteException {
      try {
        process.waitFor();
        return ParcelFileDescriptor.open(stdout, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (InterruptedException | IOException e) {
        throw new IllegalStateException("Cannot read the output of " + process, e);
      }
    }
  }
}
