// Stand-in for the ad-quality SDK's instrumentation types: an instrumented object, the listener
// told of each invocation, and the context handed to it.
package com.ironsource.adqualitysdk.sdk.internal;

interface Instrumented {
    Object getOwner();
}

interface InvocationListener {
    void onInvoke(Object owner, InvocationContext context, String method, Object argument);
}

final class InvocationContext {
}
