package notify.sidechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSideChannelTest {
    @Test
    public void proxyDeliversToStub() throws RemoteException {
        List<Object[]> received = new ArrayList<>();
        NotificationSideChannel.Stub stub = new NotificationSideChannel.Stub() {
            @Override
            public void notify(String pkg, int id, String tag, Notification notification) {
                received.add(new Object[]{pkg, id, tag, notification});
            }
        };
        assertNull(NotificationSideChannel.Stub.asInterface(null));
        assertSame(stub, NotificationSideChannel.Stub.asInterface(stub));

        // Another process's binder: no local interface, calls reach the stub through a parcel.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        NotificationSideChannel proxy = NotificationSideChannel.Stub.asInterface(remote);
        proxy.notify("com.dorvotra.app", 7, "tag", new Notification.Builder(RuntimeEnvironment.getApplication(), "chan").build());
        proxy.notify("com.dorvotra.app", 8, null, null);
        assertEquals("com.dorvotra.app", received.get(0)[0]);
        assertEquals(7, received.get(0)[1]);
        assertEquals("tag", received.get(0)[2]);
        assertEquals("chan", ((Notification) received.get(0)[3]).getChannelId());
        assertEquals(8, received.get(1)[1]);
        assertNull(received.get(1)[3]);
    }
}
