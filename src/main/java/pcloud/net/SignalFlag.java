package pcloud.net;

/**
 * Used by {@link NtclSocket} to signal the wish to destroy it.
 */
public final class SignalFlag {
    private boolean signalled = false;

    public final boolean isSignalled() {
        return signalled;
    }

    /**
     * One-way: nothing in this class ever clears the flag once it is set.
     */
    public final void signal() {
        this.signalled = true;
    }
}
