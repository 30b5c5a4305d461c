/*
 * Binds NTSCProxyService in Robolectric with a free loopback port in the "portnum" extra, then
 * drives the returned binder directly with raw Parcel transactions. Codes 1 and 2 must both answer
 * that port. A plain socket connection then proves something really listens there.
 */
package com.sec.msc.nts.proxy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bound with "portnum", the service starts the proxy on that port and its binder reports it. */
@RunWith(RobolectricTestRunner.class)
public class NTSCProxyServiceTest {

    /**
     * Sends one transaction with no arguments and reads back one int. The interface token must be
     * written first, because the service's stub compares it with its descriptor before running the
     * code. readException rethrows any exception the service wrote into the reply, so a failure
     * inside the service fails the test here instead of yielding a wrong int.
     */
    private static int call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.sec.msc.nts.proxy.SconeProxyInterface");
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    @Test
    public void bindStartsProxyOnRequestedPort() throws Exception {
        int free;
        // Port 0 makes the OS choose a free port. The probe is closed before the service binds, so
        // the port is only very likely free, not reserved.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = probe.getLocalPort();
        }
        Intent intent = new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService").putExtra("portnum", free);
        IBinder binder = Robolectric.buildService(NTSCProxyService.class, intent).create().get().onBind(intent);

        assertEquals(free, call(binder, 1));        // getPort
        assertEquals(free, call(binder, 2));        // getState: already running, so the start is skipped and the port returned
        // Connecting succeeds only if the proxy is listening on the port. Otherwise a
        // ConnectException fails the test.
        new Socket(InetAddress.getLoopbackAddress(), free).close();
    }
}
