/*
 * Stand-in for the NorroVia module framework's (the host's) ULQueue: a first-in, first-out queue.
 */
package cn.norrovia.utils;

import java.util.LinkedList;

public class ULQueue {
    private final LinkedList<Object> items = new LinkedList<>();

    public synchronized void enQueue(Object item) {
        items.addLast(item);
    }

    /** The oldest item, removed from the queue; null when the queue is empty. */
    public synchronized Object deQueue() {
        return items.isEmpty() ? null : items.removeFirst();
    }
}
