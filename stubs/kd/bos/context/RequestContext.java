/*
 * Stand-in for the host platform's kd.bos.context.RequestContext. The real context is set per
 * request by the platform's sign-in; here one context holds the current user id that the host's
 * part sets.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
