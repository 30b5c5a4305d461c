package com.sec.pcw.service.push.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.sec.spp.push.IPushClientService;
import com.sec.spp.push.PushClientStandInService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SppRegistrar reaches the push client through the real IPushClientService Proxy and unbinds. */
@RunWith(RobolectricTestRunner.class)
public class SppRegistrarTest {

    @Test
    public void registerGetsIdBroadcastBackAndUnregisterDropsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's create before onBind hands out the binder.
        IBinder binder = Robolectric.setupService(PushClientStandInService.class).onBind(null);
        // The push client is installed: the app resolves its implicit bind to this service.
        ComponentName service = new ComponentName("com.sec.spp.push", PushClientStandInService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.sec.spp.push.IPushClientService"));
        // Every bindService resolving to this component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
        IPushClientService client = IPushClientService.Stub.asInterface(binder);

        SppRegistrar.register(app);
        // Runs the queued service-connection callbacks and broadcasts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, because earlier ones may come from other steps.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.sec.spp.action.REGISTRATION_CHANGED", answer.getAction());
        assertEquals(app.getPackageName(), answer.getPackage());
        assertEquals("YOUR_SPP_APP_ID", answer.getStringExtra("appId"));
        // getIntExtra defaults to 0, so a missing status also fails.
        assertEquals(1000, answer.getIntExtra("status", 0));
        assertEquals(client.queryToken("YOUR_SPP_APP_ID"), answer.getStringExtra("registrationId"));
        // One unbound connection shows the registrar released its bind after registering.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        SppRegistrar.unregister(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.queryToken("YOUR_SPP_APP_ID"));
        // The count accumulates, so the second unbind brings it to 2.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
