package com.lanvadex.generator.app;

/**
 * The Semaphore class provides a locking mechanism used to control access to
 * a limited resource.
 */
public class Semaphore {
    /**
     * Create a Semaphore with the specified number of 'counts'.
     */
    public Semaphore(int nCount) {
        // The count may start at any value; zero means every take() blocks until release() is
        // called.
        semaCount = nCount;
        waitCount = 0;
    }

    /**
     * Take() obtains a lock on the Semaphore.  If a count is currently
     * available we return immediately.  Otherwise we block this thread
     * until a lock has been released or the timeout interval has expired.
     * We return with a lock only if one was obtained, if a timeout occurs
     * we return with the same number of locks as we started with.. so
     * take has obtained a lock AND returns true if it returns true.
     * A timeout of zero requests 'infinite' timeout.
     */
    public synchronized boolean take(int timeout) throws InterruptedException {
        boolean result = false;
        // With timeout zero the loop repeats until a count is taken, so a wakeup that finds the
        // count already gone goes back to waiting.
        do {
            if (semaCount >= 1) {
                semaCount--;
                result = true;
            } else {
                try {
                    // waitCount lets release() skip notify() when nobody waits; the finally keeps
                    // it balanced even when wait() is interrupted.
                    ++waitCount;
                    wait(timeout);
                } finally {
                    --waitCount;
                }
                // With a finite timeout there is only one wait, then a single recheck of the
                // count.
                if (timeout != 0) {
                    // We don't need to loop, just see if we're ready
                    result = (semaCount >= 1);
                    // The wait() above may or may not have timed out (the
                    // caller may not be able to tell), but if we return with
                    // a lock this method must return true.
                    if (result) {
                        semaCount--;
                    }
                }
            }
        } while (!result && timeout == 0);

        return result;
    }

    /**
     * Utility, uses indefinite take().
     */
    public synchronized boolean take() throws InterruptedException {
        return take(0);
    }

    /**
     * Allows the current holder of a lock to release it immediately.
     */
    public synchronized void release() {
        ++semaCount;
        if (waitCount > 0) {
            // One release frees one count, so waking a single waiter is enough.
            notify();
        }
    }

    private int semaCount = 0;
    private int waitCount = 0;
}
