package com.jaltatec.wasel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts and stops, as the system would (Robolectric only records
 * the starts); those still running end with the test, as with the app's process.
 */
public final class Services extends ExternalResource {

    /**
     * Keyed by class name: one instance per service class, as the system keeps.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts across all services, so each start gets a new id, as each onStartCommand does from
     * the system.
     */
    private int startId;

    /** Runs the main looper and the services until the condition holds. */
    public void await(BooleanSupplier condition) {
        Await.until(() -> {
            // Runs inside the loop, so starts queued by the work that idle() just ran are picked
            // up in the same pass.
            run();
            return condition.getAsBoolean();
        }, 60_000);
    }

    /** The running service of that class, or null. */
    public Service get(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Drains every queued start. Starting a service that is already running reaches the same
        // instance through onStartCommand, without a second onCreate.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that called stopSelf is destroyed and dropped, so its next start creates a new
        // instance.
        running.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }

    @Override
    protected void after() {
        running.values().forEach(ServiceController::destroy);
    }
}
