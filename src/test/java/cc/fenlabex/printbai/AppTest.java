/*
 * Checks that App binds both services at start and keeps the binder each connection receives,
 * reachable through its static getters.
 */
package cc.fenlabex.printbai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cc.fenlabex.printbai.service.PowerService;
import cc.fenlabex.printbai.service.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateBindsBothServices() {
        App app = (App) RuntimeEnvironment.getApplication();
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // The application's onCreate has already run when the test starts, leaving exactly two
        // bound connections.
        assertEquals(2, connections.size());

        // Robolectric creates no bound service: hand in the binders as Android would.
        PowerService.PowerBinder power = (PowerService.PowerBinder) Robolectric.setupService(PowerService.class).onBind(null);
        UpdateService.UpdateServiceBinder update = (UpdateService.UpdateServiceBinder) Robolectric.setupService(UpdateService.class).onBind(null);
        // The first connection is taken as the power service's and the second as the update
        // service's; the asserts below depend on that order.
        connections.get(0).onServiceConnected(new ComponentName(app, PowerService.class), power);
        connections.get(1).onServiceConnected(new ComponentName(app, UpdateService.class), update);
        // The getters return the very binders that were handed in.
        assertSame(power, App.getPowerService());
        assertSame(update, App.getUpdateService());
    }
}
