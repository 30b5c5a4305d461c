package com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.lang.ref.WeakReference;

/**
 * <code>WeakReferencingBroadcastReceiver</code> holds a {@link WeakReference}
 * to its target and only dispatches while the target is still reachable.
 */
public abstract class WeakReferencingBroadcastReceiver<T> extends BroadcastReceiver
{
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * A weak reference keeps a registered receiver from holding its target in memory. Once the
     * target is collected, broadcasts are dropped.
     */
    private final WeakReference<T> referent;

    public WeakReferencingBroadcastReceiver(final T receiver)
    {
        referent = new WeakReference<T>(receiver);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final T target = referent.get();

        // A cleared target does not unregister the receiver. It keeps receiving and only logs a
        // warning until the owner unregisters it.
        if (target != null)
        {
            dispatchReceive(intent, target);
        }
        else
        {
            if (logLevel.value() <= Log.WARN)
            {
                DebugLog.logWarning("mfl_WeakReferencingBroadcastReceiver", "::onReceive:WeakReference has been nulled out - Forgot to unregister this BroadcastReceiver? " + this);
            }
        }
    }

    /**
     * Handles a received Intent for a target that is still referenced.
     *
     * @param intent the received Intent
     * @param target the referenced target
     */
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    protected abstract void dispatchReceive(Intent intent, T target);

}
