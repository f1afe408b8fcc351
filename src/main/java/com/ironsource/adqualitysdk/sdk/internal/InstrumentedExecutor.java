/*
 * Thread pool built from another executor's core size, maximum size, keep-alive time and queue. It
 * reports every execute call to an InvocationListener, with its context, before running the task.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InstrumentedExecutor extends ThreadPoolExecutor implements Instrumented {
    public final InvocationListener listener;
    public final InvocationContext context;

    public InstrumentedExecutor(InvocationListener invocationListener, ThreadPoolExecutor source, InvocationContext invocationContext) {
        // Keep-alive is copied in milliseconds, so finer values are truncated; the queue object
        // itself is shared with the source executor.
        super(source.getCorePoolSize(), source.getMaximumPoolSize(), source.getKeepAliveTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS, source.getQueue());
        this.listener = invocationListener;
        this.context = invocationContext;
    }

    @Override
    public final void execute(Runnable runnable) {
        this.listener.onInvoke(this, this.context, StringFog.decrypt("", ""), runnable);
        super.execute(runnable);
    }

    @Override
    public final Object getOwner() {
        return this;
    }
}
