package com.dorvifen.util;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue where a full put drops the oldest item and a put with an existing id replaces it.
 */
public class ExtrudingTaskQueue<T> {
    private class Item {
        public int id;
        public T task;

        public Item(int id, T task) {
            this.id = id;
            this.task = task;
        }
    }
    private final LinkedBlockingQueue<Item> queue;
    private final HashMap<Integer, Item> idToItem = new HashMap<Integer, Item>();
    private final int maxSize;

    public ExtrudingTaskQueue(int size) {
        maxSize = size;
        queue = new LinkedBlockingQueue<Item>(maxSize);
    }

    // put and the map work of take are synchronized: a producer and a consumer thread use both.
    public synchronized void put(int id, T task) {
        Item item = new Item(id, task);
        Item existing = idToItem.put(id, item);
        if (existing != null) {
            // Replacing moves the task to the tail instead of keeping its old place.
            queue.remove(existing);
        }
        while(!queue.offer(item)) {
            // Evicts from the head, the oldest entry, until the new item fits; the evicted item
            // leaves the map too. poll gives null if a consumer emptied the queue meanwhile.
            Item evicted = queue.poll();
            if (evicted != null) {
                idToItem.remove(evicted.id, evicted);
            }
        }
    }

    public T take() throws InterruptedException {
        Item item = queue.take();
        synchronized (this) {
            // Only this item: a put may already have mapped its id to a newer one.
            idToItem.remove(item.id, item);
        }
        return item.task;
    }
}
