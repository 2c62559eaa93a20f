/*
 * Calls cross processes as a single transaction code. The proxy from asInterface writes the
 * descriptor, the method name and the argument array. onTransact finds the first RemoteService
 * method of that name, invokes it on this object, and writes back either the result or the
 * exception, which the proxy's readException rethrows.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The Binder of a RemoteService. A call from another process carries the method's name and
 * arguments; the methods of RemoteService have one form each.
 */
public abstract class RemoteServiceStub extends Binder implements RemoteService {
	static final String DESCRIPTOR = RemoteService.class.getName();

	public RemoteServiceStub() {
		// Lets queryLocalInterface return this object to callers in the same process.
		attachInterface(this, DESCRIPTOR);
	}

	/**
	 * @return the service itself in its own process, elsewhere a proxy that calls it through the
	 *         binder
	 */
	public static RemoteService asInterface(final IBinder binder) {
		IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof RemoteService) return (RemoteService) local;
		return (RemoteService) Proxy.newProxyInstance(RemoteService.class.getClassLoader(), new Class[] { RemoteService.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// equals, hashCode and toString run on the handler itself, not through the
						// binder.
						if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
						if ("asBinder".equals(method.getName())) return binder;
						Parcel data = Parcel.obtain();
						Parcel reply = Parcel.obtain();
						try {
							data.writeInterfaceToken(DESCRIPTOR);
							data.writeString(method.getName());
							// A method with no parameters gets null args, which writeArray and
							// readArray carry as null and Method.invoke accepts.
							data.writeArray(args);
							binder.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
							reply.readException();
							return reply.readValue(RemoteService.class.getClassLoader());
						} finally {
							// Both parcels go back to the pool even when transact or readException
							// throws.
							data.recycle();
							reply.recycle();
						}
					}
				});
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
		// Throws SecurityException when the token is not this descriptor.
		data.enforceInterface(DESCRIPTOR);
		String name = data.readString();
		Object[] args = data.readArray(RemoteService.class.getClassLoader());
		for (Method method : RemoteService.class.getMethods()) {
			if (!method.getName().equals(name)) continue;
			try {
				Object result = method.invoke(this, args);
				reply.writeNoException();
				reply.writeValue(result);
			} catch (Exception e) {
				// Runtime exceptions travel as they are; a checked exception becomes an
				// IllegalStateException that holds its text.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				reply.writeException(cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause.toString()));
			}
			return true;
		}
		// When no method has that name the result is false, so the transaction counts as not
		// handled.
		return false;
	}
}
