package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the services that the app starts, which Robolectric records instead of
 * running: each recorded intent goes to its service as Android hands it, a CANCEL to
 * onStartCommand (where the services catch it) and any other to the worker's onHandleIntent. The
 * main looper then delivers the broadcasts.
 */
final class ServiceHost {

    private final Map<String, Service> services = new HashMap<>();

    static void handle(Service service, Intent intent) throws Exception {
        work(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker's method alone: its broadcasts wait for the main looper. */
    static void work(Service service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the started services until none is left, and returns the actions that they were handed. */
    List<String> run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            String action = String.valueOf(intent.getAction());
            actions.add(action.substring(action.lastIndexOf('.') + 1));
            if (action.endsWith(".action.CANCEL")) {
                services.get(name).onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                handle(services.get(name), intent);
            }
        }
        return actions;
    }

    /** Ends the services as Android does, so that their receivers leave the shared broadcast manager. */
    void destroyAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
