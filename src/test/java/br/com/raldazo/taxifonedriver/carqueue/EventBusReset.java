package br.com.raldazo.taxifonedriver.carqueue;

import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Robolectric keeps the app's statics from test to test, EventBus.getDefault() among them, but
 * drops the messages left in the main looper. A main-thread event queued when the last test ended
 * is lost, and EventBus then waits for it forever: no later event reaches the main thread. This
 * gives each test the EventBus of a new process: no subscribers, no sticky events, a main-thread
 * poster that delivers.
 */
final class EventBusReset {

    private EventBusReset() {
    }

    static void reset() throws ReflectiveOperationException {
        EventBus eventBus = EventBus.getDefault();
        Map<?, ?> typesBySubscriber = (Map<?, ?>) field(eventBus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(typesBySubscriber.keySet())) {
            eventBus.unregister(subscriber);
        }
        eventBus.removeAllStickyEvents();
        Handler mainThreadPoster = (Handler) field(eventBus, "mainThreadPoster");
        mainThreadPoster.sendMessage(mainThreadPoster.obtainMessage());
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
