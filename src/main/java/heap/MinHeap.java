/*
 * Array-backed binary min-heap of KeyMissingCode entries ordered by their compareTo. Each entry
 * stores its array index and a back reference to the heap; these are set in add and swap and
 * cleared in removeAt, so an entry can be removed from any position by its index. The size lives
 * in the volatile _size field and is read and written through sizeUpdater.
 */
package heap;

import coroutines.core.KeyMissingCode;
import coroutines.core.TaskHeap;
import coroutines.core.x_2;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MinHeap {
    public static final AtomicIntegerFieldUpdater<MinHeap> sizeUpdater =
            AtomicIntegerFieldUpdater.newUpdater(MinHeap.class, "_size");

    public KeyMissingCode[] items = null;
    private volatile int _size;

    public final void add(KeyMissingCode keyMissingCode) {
        keyMissingCode.setHeap((TaskHeap) this);
        KeyMissingCode[] items = this.items;
        // Capacity starts at 4 and doubles when full (4, 8, 16). The new entry takes the first
        // free slot and is then sifted up.
        if (items == null) {
            items = new KeyMissingCode[4];
            this.items = items;
        } else if (sizeUpdater.get(this) >= items.length) {
            Object[] copy = Arrays.copyOf(items, sizeUpdater.get(this) * 2);
            x_2.k(copy, "copyOf(this, newSize)");
            KeyMissingCode[] newArray = (KeyMissingCode[]) copy;
            this.items = newArray;
            items = newArray;
        }
        int i = sizeUpdater.get(this);
        sizeUpdater.set(this, i + 1);
        items[i] = keyMissingCode;
        keyMissingCode.index = i;
        siftUp(i);
    }

    /**
     * Moves the entry at i toward the root while its parent compares greater; the parent of 5 is
     * 2, and of 2 is 0. Equal keys stop the climb.
     */
    public final void siftUp(int i) {
        int i2;
        while (i > 0) {
            KeyMissingCode[] items2 = this.items;
            x_2.i(items2);
            i2 = (i - 1) / 2;
            KeyMissingCode keyMissingCode = items2[i2];
            x_2.i(keyMissingCode);
            KeyMissingCode keyMissingCode2 = items2[i];
            x_2.i(keyMissingCode2);
            if (keyMissingCode.compareTo(keyMissingCode2) <= 0) {
                return;
            }
            swap(i, i2);
            i = i2;
        }
    }

    /**
     * Moves the last entry into slot i, then restores order by sifting up if it is smaller than
     * its parent, otherwise down. The removed entry ends in the old last slot, where it is
     * detached and its slot cleared. Removing the last entry skips the reorder.
     */
    public final KeyMissingCode removeAt(int i) {
        KeyMissingCode[] items = this.items;
        x_2.i(items);
        sizeUpdater.set(this, sizeUpdater.get(this) - 1);
        if (i < sizeUpdater.get(this)) {
            swap(i, sizeUpdater.get(this));
            int i2 = (i - 1) / 2;
            boolean z = false;
            if (i > 0) {
                KeyMissingCode keyMissingCode = items[i];
                x_2.i(keyMissingCode);
                KeyMissingCode keyMissingCode2 = items[i2];
                x_2.i(keyMissingCode2);
                if (keyMissingCode.compareTo(keyMissingCode2) < 0) {
                    swap(i, i2);
                    siftUp(i2);
                    z = true;
                }
            }
            if (!z) {
                while (true) {
                    // Sift-down picks the smaller child, the left one on a tie, and stops once the
                    // entry is no larger than that child.
                    int i3 = (i * 2) + 1;
                    if (i3 >= sizeUpdater.get(this)) {
                        break;
                    }
                    KeyMissingCode[] items2 = this.items;
                    x_2.i(items2);
                    int i4 = i3 + 1;
                    if (i4 < sizeUpdater.get(this)) {
                        KeyMissingCode keyMissingCode3 = items2[i4];
                        x_2.i(keyMissingCode3);
                        KeyMissingCode keyMissingCode4 = items2[i3];
                        x_2.i(keyMissingCode4);
                        if (keyMissingCode3.compareTo(keyMissingCode4) >= 0) {
                            i4 = i3;
                        }
                    } else {
                        i4 = i3;
                    }
                    KeyMissingCode keyMissingCode5 = items2[i];
                    x_2.i(keyMissingCode5);
                    KeyMissingCode keyMissingCode6 = items2[i4];
                    x_2.i(keyMissingCode6);
                    if (keyMissingCode5.compareTo(keyMissingCode6) <= 0) {
                        break;
                    }
                    swap(i, i4);
                    i = i4;
                }
            }
        }
        // After the size drop, this index is the old last slot, which now holds the removed entry.
        KeyMissingCode keyMissingCode7 = items[sizeUpdater.get(this)];
        x_2.i(keyMissingCode7);
        keyMissingCode7.setHeap(null);
        keyMissingCode7.index = -1;
        items[sizeUpdater.get(this)] = null;
        return keyMissingCode7;
    }

    /**
     * Keeps each entry's index field matching its slot, which removeAt relies on.
     */
    public final void swap(int i, int i2) {
        KeyMissingCode[] items = this.items;
        x_2.i(items);
        KeyMissingCode keyMissingCode = items[i2];
        x_2.i(keyMissingCode);
        KeyMissingCode keyMissingCode2 = items[i];
        x_2.i(keyMissingCode2);
        items[i] = keyMissingCode;
        items[i2] = keyMissingCode2;
        keyMissingCode.index = i;
        keyMissingCode2.index = i2;
    }
}
