/*
 * Recycles objects last-in first-out: acquire takes the most recently released item, or calls the
 * factory when none remain; both methods lock the pool.
 */
package pool;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool<T> {
    List<T> items = new ArrayList<>();
    Factory<T> factory;

    public interface Factory<T> {
        public T create();
    }

    public ObjectPool(Factory<T> factory) {
        this.factory = factory;
    }

    public synchronized T acquire() {
        return items.isEmpty() ? factory.create() : items.remove(items.size() - 1);
    }

    public synchronized void release(T o) {
        items.add(o);
    }
}
