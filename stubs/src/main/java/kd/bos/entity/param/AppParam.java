// Stand-in for the platform class kd.bos.entity.param.AppParam: names the parameters of an application for an org.
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;
    private String viewType;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this(appId, orgId);
        this.viewType = viewType;
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
