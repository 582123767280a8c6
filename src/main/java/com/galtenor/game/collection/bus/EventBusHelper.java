package com.galtenor.game.collection.bus;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * The module's one event bus. A subscriber with no @Subscribe method is skipped, not a crash.
 */
public class EventBusHelper {

    private static final EventBusHelper instance = new EventBusHelper();

    public static EventBusHelper getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        // EventBus throws when one subscriber registers twice; a second call here just returns.
        if (bus.isRegistered(subscriber)) {
            return;
        }
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            Log.d("EventBusHelper", "not registered: " + e.getMessage());
        }
    }

    public void unregister(Object subscriber) {
        // Unregistering a subscriber that is not registered does nothing.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
