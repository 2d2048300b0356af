/*
 * Stand-in for the host platform's request context: the current user is the JVM's user.name, and
 * the trace id is one random id for the JVM.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    public String getTraceId() {
        return traceId;
    }
}
