/*
 * Binder interface for forwarding a notification, with a Stub that receives calls and a Proxy that
 * sends them. Stub.asInterface returns the local object when the binder lives in this process and
 * otherwise wraps it in a Proxy. Proxy.notify writes the token, two strings, the id and a flagged
 * nullable Notification into a oneway transaction, and Stub.onTransact reads them back in the same
 * order.
 */
package notify.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
	/**
	 * Replacing '$' with '.' gives the dotted descriptor; both sides must use the same token, or
	 * enforceInterface rejects the call.
	 */
	String descriptor = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

	void notify(String str, int id, String str2, Notification notification) throws RemoteException;

	abstract class ParcelUtil {
		private static void writeNullableParcelable(Parcel out, Parcelable parcelable, int flags) {
			// Writes a 1 marker and then the object, or only 0 for null; onTransact reads the
			// marker before deciding whether to unparcel a Notification.
			if (parcelable != null) {
				out.writeInt(1);
				parcelable.writeToParcel(out, flags);
			} else {
				out.writeInt(0);
			}
		}
	}

	abstract class Stub extends Binder implements NotificationSideChannel {
		public Stub() {
			attachInterface(this, NotificationSideChannel.descriptor);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only the first transaction code carries notify; any other code goes to Binder's
			// default handling.
			if (code != IBinder.FIRST_CALL_TRANSACTION) {
				return super.onTransact(code, data, reply, flags);
			}
			// Reads exactly what Proxy.notify writes, in the same order.
			data.enforceInterface(NotificationSideChannel.descriptor);
			String str = data.readString();
			int id = data.readInt();
			String str2 = data.readString();
			// No reply is written, which matches the oneway send that passes a null reply.
			notify(str, id, str2, data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null);
			return true;
		}

		public static NotificationSideChannel asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			IInterface queryLocalInterface = iBinder.queryLocalInterface(NotificationSideChannel.descriptor);
			if (!(queryLocalInterface instanceof NotificationSideChannel)) {
				return new Proxy(iBinder);
			}
			return (NotificationSideChannel) queryLocalInterface;
		}

		private static class Proxy implements NotificationSideChannel {
			private IBinder remote;

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void notify(String str, int id, String str2, Notification notification) throws RemoteException {
				// The parcel is recycled in finally, even if transact throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(NotificationSideChannel.descriptor);
					data.writeString(str);
					data.writeInt(id);
					data.writeString(str2);
					ParcelUtil.writeNullableParcelable(data, notification, 0);
					// Llamada oneway: no espera respuesta.
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			Proxy(IBinder iBinder) {
				remote = iBinder;
			}
		}
	}
}
