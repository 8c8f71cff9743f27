/*
 * Provides a named, reentrant lock that also excludes other processes on the device. The
 * cross-process part binds an Android LocalServerSocket under a name derived from the lock name.
 * Binding fails with IOException while the name is already bound, so owning the bound socket is
 * owning the lock. A second, guard socket is held around each bind or close of the lock socket.
 * HybridLock puts a fair ReentrantLock in front of one LocalSocketLock, so threads of one process
 * queue on the thread lock and only the outermost holder touches the socket.
 */
package com.ralvivan;

import android.net.LocalServerSocket;
import android.os.SystemClock;

import com.ralvivan.support.util.SenterLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 使用方法：
 * <p/>
 * <pre>
 * private static final ProcessLock mLock = ProcessLock.createHybridLock(&quot;printerLock&quot;);
 * mLock.lock();
 * try
 * {
 *     // 需要互斥的操作
 * }
 * finally
 * {
 *     mLock.unlock();
 * }
 * </pre>
 * <p/>
 * 构造的对象可以安全地多线程使用
 */

public abstract class ProcessLock {


    /**
     * 是否当前被锁定（不会占用锁）
     *
     * @return false未锁，true被锁
     */

    public abstract boolean isLocked();

    /**
     * In both implementations this waits up to the given milliseconds, retrying across interrupts,
     * returns whether the lock was taken and restores the caller's interrupt status.
     */
    public abstract boolean lockWithTimeout(long timeoutMillisLong);


    /**
     * False whenever this object itself holds the lock.
     */
    public abstract boolean isLockedByOthers();

    /**
     * Same wait as lockWithTimeout, but an interrupt ends it with InterruptedException.
     */
    public abstract boolean tryLockFor(long timeoutMillis) throws InterruptedException;

    /**
     * True when this object holds the socket; for HybridLock that means some thread of this
     * process, not necessarily the caller.
     */
    public abstract boolean isLockedHere();

    public abstract void lock();

    public abstract void lockInterruptibly() throws InterruptedException;

    public abstract void unlock();

    /**
     * Two-level lock: threadLock orders threads inside this process and processLock excludes other
     * processes. A thread holds the socket only while it holds threadLock, and nested acquisitions
     * only raise threadLock's hold count.
     */
    private static class HybridLock extends ProcessLock {

        private final ReentrantLock threadLock;
        private final LocalSocketLock processLock;


        private HybridLock(String name) {
            // Fair, so timed waiters get the lock in arrival order; the untimed tryLock in
            // tryLockFor still takes a free lock ahead of them.
            this.threadLock  = new ReentrantLock(true);
            this.processLock = new LocalSocketLock(name);
        }

        @Override
        public synchronized boolean isLocked() {
            return isLockedHere() || isLockedByOthers();
        }

        @Override
        public boolean lockWithTimeout(long timeoutMillisLong) {
            long startTime   = SystemClock.elapsedRealtime();
            long maxWaitTime = timeoutMillisLong;
            long usedTime;
            boolean state;
            // Clearing the flag stops tryLockFor, which checks it first, from throwing at once;
            // the finally block puts the flag back.
            boolean isInterruptedByMyself = Thread.interrupted();// clear the thread's interrupt flag
            try {

                while (true) {
                    try {
                        state = tryLockFor(maxWaitTime);
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isInterruptedByMyself = true;
                        // For example, a 1000 ms timeout interrupted after 300 ms retries with 700
                        // ms; once nothing is left it gives up with false.
                        usedTime = SystemClock.elapsedRealtime() - startTime;
                        maxWaitTime = timeoutMillisLong - usedTime;
                        if (maxWaitTime <= 0) {
                            Thread.currentThread().interrupt();
                            state = false;
                            break;
                        }
                        continue;
                    }

                }
            } finally {
                if (isInterruptedByMyself) // mark the thread when we caught an
                    // interrupt
                    Thread.currentThread().interrupt();
            }


            return state;
        }

        @Override
        public synchronized boolean isLockedByOthers() {
            return processLock.isLockedByOthers();
        }

        @Override
        public boolean tryLockFor(long timeoutMillis) throws InterruptedException {
			/*
			 * 锁定阶段并未获取进程锁，当线程锁为1时，再获取进程锁进行上锁
			 * */

            boolean flag = false;
            long originalTime = SystemClock.elapsedRealtime();
            long maxWaitTime = timeoutMillis;
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (threadLock.tryLock() || threadLock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // A nested acquisition by the same thread needs no more: the socket must already
                // be held here, and the hold count alone records the nesting.
                if (threadLock.getHoldCount() > 1) {
                    if (!processLock.isLockedHere()) {
                        threadLock.unlock();
                        throw new IllegalStateException("线程拥有了本地锁，锁定数大于1，但并没有获取到系统本地套接字锁");
                    } else {
                        flag = true;
                    }
                } else {
                    try {
                        // Time spent waiting on threadLock comes out of the budget. A zero or
                        // negative timeout passes through unchanged, which gives the socket a
                        // single bind attempt.
                        if (maxWaitTime > 0) {
                            maxWaitTime = maxWaitTime - (SystemClock.elapsedRealtime() - originalTime);
                            if (maxWaitTime <= 0) {
                                flag = false;
                            } else {
                                flag = processLock.tryLockFor(maxWaitTime);
                            }
                        } else {
                            flag = processLock.tryLockFor(maxWaitTime);
                        }
                    } finally {
                        // 未获取到进程锁时不保留线程锁
                        if (!flag) {
                            // This also runs when processLock throws InterruptedException, so the
                            // thread lock is never kept alone at the outermost level.
                            threadLock.unlock();
                        }
                    }
                }
            }
            return flag;
        }

        @Override
        public synchronized boolean isLockedHere() {
            return processLock.isLockedHere();
        }

        @Override
        public void lock() {
            // Waits without limit and does not throw on interrupt; lockWithTimeout keeps retrying
            // and restores the interrupt status at the end.
            lockWithTimeout(Long.MAX_VALUE);
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            tryLockFor(Long.MAX_VALUE);
        }

        @Override
        public void unlock() {
            if (!threadLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("本线程并不拥有此锁");
            }
            // Only the outermost release frees the socket. It does so while still holding
            // threadLock, so no other thread of this process can start taking the socket until it
            // is closed.
            if (threadLock.getHoldCount() == 1) {
                processLock.unlock();
            }
            threadLock.unlock();
        }

    }


    /**
     * 基于本地套接字机制实现跨进程，线程内的锁
     */
    private static class LocalSocketLock extends ProcessLock {

        private static final String TAG = "ReentrantProcessLock";

        /**
         * Socket names for the lock and its guard; every process that uses the same name binds the
         * same two names and so shares the lock.
         */
        private final String lockName;
        private final String guardName;
        private final String name;
        /**
         * Each reference is non-null exactly while this object has that socket bound.
         */
        private final AtomicReference<LocalServerSocket> guardSocket = new AtomicReference<>();
        private final AtomicReference<LocalServerSocket> lockSocket  = new AtomicReference<>();

        /**
         * Nesting depth of this object's hold, changed only inside synchronized methods.
         * isLockedHere checks the invariant that lockSocket is set exactly when holdCount is above
         * 0.
         */
        private int holdCount = 0;


        /**
         * @param name 锁的名字，随便什么名字都可以
         */
        private LocalSocketLock(String name) {
            this.lockName = "MockMutexByLsc" + "." + name;
            this.guardName = "MockMutexByLscG" + "." + name;
            this.name = name;
        }


        /**
         * Requires a bound socket. It retries close until it succeeds and only then clears the
         * reference, so on return the name is free for others.
         */
        private final static void releaseSocket(AtomicReference<LocalServerSocket> socket, String name) {
            if (socket.get() == null) {
                throw new IllegalStateException();
            }
            while (true) {
                try {
                    socket.get().close();
                    socket.set(null);
                    SenterLog.verbose(TAG, name + " close: ok");
                    break;
                } catch (IOException ex) {
                    SenterLog.error(TAG, name + " close: " + ex.getMessage());
                    SystemClock.sleep(0);
                }
            }
        }

        /**
         * <p>
         * <b>此函数不响应线程终止请求，除了超时</b>
         * </p>
         *
         * @return true成功，false失败
         */
        private final static boolean acquireSocket(final AtomicReference<LocalServerSocket> socket, final long timeoutMillis, final String name) {
            if ((socket == null)) {
                throw new IllegalArgumentException();
            }
            if ((socket.get() != null)) {
                throw new IllegalArgumentException();
            }
            if ((name == null)) {
                throw new IllegalArgumentException();
            }
            long originalTime = SystemClock.elapsedRealtime();
            boolean flag = false;
            // Unlike createSocket, this absorbs interrupts: each InterruptedException restarts the
            // attempt while time remains, and the interrupt status is restored on the way out.
            boolean isInterruptedByMyself = Thread.interrupted();
            try {
                while (true) {
                    try {
                        flag = createSocket(socket, timeoutMillis, name);
                        return flag;
                    } catch (InterruptedException ex) {
                        SenterLog.verbose(TAG, "ReentrantProcessLock:lsCreate:" + ex.getMessage());
                        isInterruptedByMyself = true;
                        final long waitedDurationMillis = SystemClock.elapsedRealtime() - originalTime;
                        if ((timeoutMillis - waitedDurationMillis > 0)) {
                            continue;
                        } else {
                            return flag;
                        }
                    }
                }
            } finally {
                if (isInterruptedByMyself) {
                    Thread.currentThread().interrupt();
                }
            }

        }

        /**
         * Retries the bind until it succeeds, the timeout runs out or the thread is interrupted,
         * and stores only a successful bind into socket. With timeout 0 a failed first bind gives
         * a remaining time of 0 minus the elapsed time, which is at most 0, so it returns false
         * after one try; with Long.MAX_VALUE it retries until bound.
         */
        private final static boolean createSocket(AtomicReference<LocalServerSocket> socket, long timeoutMillis, String name) throws InterruptedException {
            if ((socket == null)) {
                throw new IllegalArgumentException();
            }
            if ((socket.get() != null)) {
                throw new IllegalArgumentException();
            }
            if ((name == null)) {
                throw new IllegalArgumentException();
            }
            boolean flag = true;
            LocalServerSocket localServerSocket = null;

            long originalTime = SystemClock.elapsedRealtime();
            Thread thread = Thread.currentThread();
            try {
                while (true) {
                    try {
                        localServerSocket = new LocalServerSocket(name);
                        SenterLog.verbose(TAG, ("!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name) + " ok");
                        break;
                    } catch (IOException e) {
                        SenterLog.warn(TAG, ("!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name) + " " + e.getMessage());
                        long nowTime = SystemClock.elapsedRealtime();
                        // The interrupt is checked only after a failed bind, so an interrupt never
                        // throws away a socket that was just bound.
                        if (Thread.interrupted()) {
                            flag = false;
                            throw new InterruptedException();
                        }

                        long remaintime = (timeoutMillis - (nowTime - originalTime));//剩余的锁定时间
                        if (remaintime > 0) {
                            SystemClock.sleep(0);
                            continue;
                        }

                        SenterLog.verbose(TAG, ("!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name) + "  failed:" + e.getMessage());
                        flag = false;
                        break;
                    }
                }
            } finally {
                if (flag) {
                    socket.set(localServerSocket);
                    SenterLog.verbose(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!  lock:" + name + " ok     return");
                }
            }


            return flag;

        }

        /**
         * <p>
         * <b>此方法线程安全，而且不响应线程终止请求</b>
         * </p>
         */
        @Override
        public synchronized boolean isLocked() {
            boolean isLocked;
            if (isLockedHere()) {
                SenterLog.verbose(TAG, name + " isLocked:true");
                isLocked = true;
            } else {
                if (isLockedByOthers()) {
                    SenterLog.verbose(TAG, name + " isLocked:true");
                    isLocked = true;
                } else {
                    SenterLog.verbose(TAG, name + " isLocked:false");
                    isLocked = false;
                }
            }

            return isLocked;
        }

        @Override
        public synchronized boolean lockWithTimeout(long timeoutMillisLong) {
            // Same retry-over-interrupt loop as HybridLock.lockWithTimeout, but synchronized, so
            // the object's monitor is held for the whole wait.
            long startTime   = SystemClock.elapsedRealtime();
            long maxWaitTime = timeoutMillisLong;
            long usedTime;
            boolean state;
            boolean isInterruptedByMyself = Thread.interrupted();// clear the thread's interrupt flag
            try {

                while (true) {
                    try {
                        state = tryLockFor(maxWaitTime);
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isInterruptedByMyself = true;
                        usedTime = SystemClock.elapsedRealtime() - startTime;
                        maxWaitTime = timeoutMillisLong - usedTime;
                        if (maxWaitTime <= 0) {
                            Thread.currentThread().interrupt();
                            state = false;
                            break;
                        }
                        continue;
                    }

                }
            } finally {
                if (isInterruptedByMyself) // mark the thread when we caught an
                    // interrupt
                    Thread.currentThread().interrupt();
            }


            return state;
        }

        /**
         * 此方法可能包含阻塞行为，但非常短
         */
        @Override
        public synchronized boolean isLockedByOthers() {
            boolean isLocked;
            if (isLockedHere()) {
                SenterLog.verbose(TAG, name + " isLockedByOthers:false");
                isLocked = false;
            } else {
                // Under the guard this probe cannot overlap a tryLockFor or unlock of the same
                // name in another process, because those bind or close the lock socket only while
                // holding the guard. The guard wait has no limit.
                acquireSocket(guardSocket, Long.MAX_VALUE, guardName);
                {
                    // Timeout 0 means one bind attempt. Success proves the name is free, so the
                    // socket is closed again at once; failure means someone else holds it.
                    boolean state = acquireSocket(lockSocket, 0, lockName);//  try to lock a not-locked lock
                    if (state) {
                        releaseSocket(lockSocket, lockName);
                    }
                    isLocked = !state;
                }
                releaseSocket(guardSocket, guardName);

                SenterLog.verbose(TAG, name + " isLockedByOthers:" + isLocked);
            }
            return isLocked;
        }

        @Override
        public synchronized boolean tryLockFor(long timeoutMillis) throws InterruptedException {
            boolean flag = true;
            long originalTime = SystemClock.elapsedRealtime();
            long remaintime;
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // First acquisition: take the guard, then the lock socket within what is left of the
            // timeout, then release the guard on every path after the guard was taken.
            if (lockSocket.get() == null) {

                try {
                    flag = createSocket(guardSocket, timeoutMillis, guardName);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw e;
                }

                if (!flag) {
                    flag = false;
                } else {
                    // A zero or negative timeout is not reduced, so the lock socket also gets a
                    // single try.
                    if (timeoutMillis > 0) {
                        remaintime = timeoutMillis - (SystemClock.elapsedRealtime() - originalTime);
                        if (remaintime <= 0) {
                            releaseSocket(guardSocket, guardName);
                            flag = false;
                            return flag;
                        } else {
                            timeoutMillis = remaintime;
                        }

                    }

                    try {
                        flag = createSocket(lockSocket, timeoutMillis, lockName);
                        if (!flag) {
                            releaseSocket(guardSocket, guardName);
                            flag = false;
                            return flag;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        releaseSocket(guardSocket, guardName);
                        throw e;
                    }


                    releaseSocket(guardSocket, guardName);

                    // A newly bound socket with a nonzero count breaks the invariant and throws.
                    if (this.holdCount != 0) {
                        throw new IllegalStateException();
                    } else {
                        this.holdCount = this.holdCount + 1;
                    }

                }
            } else {
                // Nested acquisition only counts up, since the socket is already bound.
                if (this.holdCount <= 0) {
                    throw new IllegalStateException();
                }
                this.holdCount = this.holdCount + 1;

            }
            return flag;
        }

        @Override
        public synchronized boolean isLockedHere() {
            boolean flag;
            // Throws IllegalStateException when the socket and holdCount disagree, so isLocked and
            // isLockedByOthers also check the invariant through this call.
            if (lockSocket.get() != null) {

                if (this.holdCount > 0) {
                    flag = true;
                    SenterLog.verbose(TAG, name + " isLockedHere:true");
                } else {
                    throw new IllegalStateException();
                }
            } else {

                if (this.holdCount != 0) {
                    throw new IllegalStateException();
                } else {
                    flag = false;
                    SenterLog.verbose(TAG, name + " isLockedHere:false");
                }
            }

            return flag;
        }

        @Override
        public synchronized void lock() {
            lockWithTimeout(Long.MAX_VALUE);
            SenterLog.verbose(TAG, name + " lock");
        }

        @Override
        public synchronized void lockInterruptibly() throws InterruptedException {
            tryLockFor(Long.MAX_VALUE);
        }


        @Override
        public synchronized void unlock() {
            if (lockSocket.get() == null) {
                throw new IllegalStateException();
            }
            if (this.holdCount <= 0) {
                throw new IllegalStateException();
            }
            this.holdCount = this.holdCount - 1;
            // Only the last release closes the socket, and it does so under the guard like every
            // other change to the lock socket.
            if (this.holdCount == 0) {
                acquireSocket(guardSocket, Long.MAX_VALUE, guardName);
                {
                    releaseSocket(lockSocket, lockName);
                }
                releaseSocket(guardSocket, guardName);
            }
            SenterLog.verbose(TAG, name + " unlock");
        }

    }

    //---------------------------------------------------------------------------------------------------------
    // static factory
    //

    public final static LocalSocketLock createProcessLock(String lockName) {
        // Socket-only lock: excludes other processes and counts nested holds on this one object.
        return new LocalSocketLock(lockName);
    }

    /**
     * Socket lock behind a per-thread ReentrantLock, so one instance can be shared by the threads
     * of a process as in the class example.
     */
    public final static HybridLock createHybridLock(String lockName) {
        return new HybridLock(lockName);
    }
}
