/*
 * Adds per-instance reentrancy to a SingleInstanceMutex. The first acquire polls tryLock with
 * random sleeps under 100 ms, nested acquires only raise the count, and the lock is freed when the
 * count returns to zero.
 */
package com.ralvivan;

import android.os.SystemClock;

final class ReentrantMutexGuard {
    private SingleInstanceMutex mutex;
    private int holdCount = 0;

    ReentrantMutexGuard(String lockName) {
        mutex = new SingleInstanceMutex(lockName);
    }

    synchronized void acquire() {
        if (holdCount > 0) holdCount++;
        else {
            while (!mutex.tryLock()) {
                SystemClock.sleep((int) (Math.random() * 100));
            }
            holdCount++;
        }

    }

    public synchronized void release() {
        // A release with nothing held returns at once.
        if (!(mutex.isHeld() && holdCount != 0)) return;
        if (holdCount > 0) holdCount--;
        if (holdCount <= 0)
            mutex.unlock();
    }

}
