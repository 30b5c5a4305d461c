/*
 * Implements a reentrant read/write lock in which each acquisition hands the caller a value from
 * the subclass's createValue, and the matching release must pass that value back. One
 * ReentrantLock guards both the list of reader tokens and the single writer slot. New readers wait
 * on noWriter while another thread writes, and writers wait until no readers and no writer remain.
 * When the last hold of a kind is released, the matching condition is signalled.
 */
package com.bridatix.asp.util.lock;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple read/write lock that uses a type safe token system to lock.
 */
public abstract class ReentrantTokenReadWriteLock<T>
{
    /**
     * Records one thread's hold: the value handed out, the owning thread, and how many nested
     * acquires are still unreleased, starting at 1 for the first.
     */
    private static final class Token
    {
        Object value;
        Thread owner;
        int holdCount = 1;
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition noReaders = lock.newCondition();
    private final Condition noWriter = lock.newCondition();
    private final ArrayList<Token> readTokens = new ArrayList<Token>(5);
    private Token writeToken = null;

    /**
     * Scans the readers linearly for the given thread and returns null if it has no read token;
     * callers hold the lock.
     */
    private Token findToken(Thread owner)
    {
        Token result = null;
        int readCount = this.readTokens.size();
        for (int i = 0; i < readCount; i++)
        {
            Token token = this.readTokens.get(i);
            if (token.owner == owner)
            {
                result = token;
                break;
            }
        }
        return result;
    }

    public final T acquireRead()
    {
        Thread owner = Thread.currentThread();

        this.lock.lock();
        try
        {
            Token token = this.findToken(owner);
            if (token != null)
            {
                token.holdCount++;
            }
            else
            {
                // The writer's own thread skips this wait, so a thread holding the write lock can
                // also take read holds, each with its own fresh value.
                while (this.writeToken != null && this.writeToken.owner != owner)
                {
                    try
                    {
                        this.noWriter.await();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }

                token = new Token();
                token.owner = owner;
                token.value = this.createValue();
                this.readTokens.add(token);
            }
            return (T) token.value;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    public final T acquireWrite()
    {
        Thread owner = Thread.currentThread();

        this.lock.lock();
        try
        {
            // On re-entry by the current writer, only holdCount rises and the same value is
            // returned again.
            if (this.writeToken == null || this.writeToken.owner != owner)
            {
                Token token = this.findToken(owner);
                if (token != null)
                {
                    throw new IllegalStateException("You should not try to acquire a write lock while holding a read lock.");
                }

                // Waits on noWriter while another writer exists, otherwise on noReaders, which is
                // signalled only once the reader list becomes empty.
                while (this.readTokens.size() > 0 || this.writeToken != null)
                {
                    try
                    {
                        if (this.writeToken != null)
                        {
                            this.noWriter.await();
                        }
                        else
                        {
                            this.noReaders.await();
                        }
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }

                this.writeToken = new Token();
                this.writeToken.owner = owner;
                this.writeToken.value = this.createValue();
            }
            else
            {
                this.writeToken.holdCount++;
            }
            return (T) this.writeToken.value;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    public final boolean releaseRead(T token)
    {
        boolean result = true;
        this.lock.lock();
        try
        {
            Token readToken = null;
            for (Token t : this.readTokens)
            {
                // Lookup goes by value equality, not by the calling thread, so the value type's
                // equals decides which token is released.
                if (t.value.equals(token))
                {
                    readToken = t;
                    break;
                }
            }

            if (readToken == null)
            {
                throw new IllegalStateException("Read token is invalid. Cannot unlock.");
            }

            readToken.holdCount--;
            // Only the final release removes the token: two acquireRead calls give holdCount 2,
            // the first release makes it 1 and the token stays, and the second makes it 0 and
            // removes it.
            if (readToken.holdCount <= 0)
            {
                this.readTokens.remove(readToken);

                if (this.readTokens.size() == 0)
                {
                    this.noReaders.signalAll();
                }
            }
        }
        finally
        {
            this.lock.unlock();
        }
        return result;
    }

    public final boolean releaseWrite(T token)
    {
        boolean result = true;

        this.lock.lock();
        try
        {
            if (this.writeToken != null && this.writeToken.value.equals(token))
            {
                this.writeToken.holdCount--;
                if (this.writeToken.holdCount <= 0)
                {
                    // Both waiting readers and waiting writers block on noWriter, so signalAll
                    // wakes all of them to recheck their loop conditions.
                    this.writeToken = null;

                    this.noWriter.signalAll();
                }
            }
            else
            {
                throw new IllegalStateException("Write token is invalid. Cannot unlock.");
            }
        }
        finally
        {
            this.lock.unlock();
        }
        return result;
    }

    /**
     * Called under the lock, once per new token and never on re-entry; the result is returned to
     * the caller and identifies the token on release.
     */
    protected abstract T createValue();
}
