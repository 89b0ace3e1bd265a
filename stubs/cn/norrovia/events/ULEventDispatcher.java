/*
 * Stand-in for the NorroVia module framework's (the host's) ULEventDispatcher: the one event bus
 * between the game and the modules. Listeners of an event type are called in priority order, the
 * highest priority first and, at equal priority, in the order they were added; dispatch ends early
 * when a listener calls stopImmediatePropagation(). Calls run on the dispatching thread.
 */
package cn.norrovia.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ULEventDispatcher {
    private static final ULEventDispatcher instance = new ULEventDispatcher();

    /** One listener of an event type with its priority. */
    public static class Listener {
        public final int priority;
        public final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    /** Event type -> its listeners, kept in call order. Removing a type drops all its listeners. */
    public final Map<String, List<Listener>> eventsMap = new ConcurrentHashMap<>();

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> listeners = eventsMap.get(type);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            eventsMap.put(type, listeners);
        }
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority >= priority) {
            index++;
        }
        listeners.add(index, new Listener(priority, callBack));
    }

    /** Calls the type's listeners with a new ULEvent carrying data; true when some listener got it. */
    public boolean dispatchEventWith(String type, Object data) {
        List<Listener> listeners = eventsMap.get(type);
        if (listeners == null || listeners.isEmpty()) {
            return false;
        }
        ULEvent event = new ULEvent(type, data);
        for (Listener listener : listeners) {
            listener.callBack.callEvent(event);
            if (event.isStopped()) {
                break;
            }
        }
        return true;
    }
}
