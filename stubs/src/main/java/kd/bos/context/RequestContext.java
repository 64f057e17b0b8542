// Stand-in for the platform class kd.bos.context.RequestContext: the user, org and tenant of the current request,
// as a run sets them with the stand-in-only setCurrent (default user 0, org 0, tenant "default").
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext(0L, 0L, "default");

    private final long userId;
    private final long orgId;
    private final String tenantId;

    private RequestContext(long userId, long orgId, String tenantId) {
        this.userId = userId;
        this.orgId = orgId;
        this.tenantId = tenantId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Stand-in only: the context that every later request of the run sees. */
    public static void setCurrent(long userId, long orgId, String tenantId) {
        current = new RequestContext(userId, orgId, tenantId);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
