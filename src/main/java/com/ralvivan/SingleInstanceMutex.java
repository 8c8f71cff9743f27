/*
 * Uses a named LocalServerSocket as a lock. Binding the name succeeds only while no other socket
 * holds it, and closing the socket frees it, so the lock spans processes. Holding is tracked by
 * lockSocket being non-null.
 */
package com.ralvivan;

import android.net.LocalServerSocket;

import com.ralvivan.support.util.SenterLog;

import java.io.IOException;

final class SingleInstanceMutex {
    private final String lockName;
    private LocalServerSocket lockSocket;

    private static final String TAG = "MockMutexByLsc";

    SingleInstanceMutex(String name) {
        lockName = name;
    }

    public synchronized boolean tryLock() {
        // Not reentrant: a second tryLock on the same instance returns false.
        if (lockSocket != null) {
            SenterLog.verbose(TAG, "mutex relock:" + lockName + " relock false,because locked already ");
            return false;
        }
        try {
            lockSocket = new LocalServerSocket("MockMutexByLsc." + lockName);
            SenterLog.verbose(TAG, "mutex relock:" + lockName + " relock success ");

            return true;
        } catch (IOException e) {
            SenterLog.verbose(TAG, "mutex relock:" + lockName + " relock failed ");

            SenterLog.verbose(TAG, "mutex relock:" + lockName + " relock failed ");
            return false;
        }
    }


    public synchronized boolean isLockedOrAcquired() {
        // True when this instance holds the lock or acquireIfFree finds the name taken elsewhere.
        return isHeld() || acquireIfFree();
    }

    public synchronized boolean isHeld() {
        return lockSocket != null;
    }

    public synchronized boolean acquireIfFree() {
        if (isHeld()) return false;
        // Probes by binding. A failed bind means the name is taken and returns true; a successful
        // bind is released at once and returns false.
        if (!(tryLock()))
            return true;
        else {
            unlock();
            return false;
        }
    }

    public synchronized void unlock() {
        SenterLog.verbose(TAG, "mutex unLock:" + lockName);

        // A failed close leaves lockSocket set, so isHeld still reports true.
        if (lockSocket == null) return;
        try {
            lockSocket.close();
            lockSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
