// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters
// per app and org, as a run sets them with the stand-in-only setAppParameter (unset ones are null).
package kd.bos.servicehelper.parameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> APP_PARAMETERS = Collections.synchronizedMap(new HashMap<>());

    /** Stand-in only: the value of an application parameter for an org. */
    public static void setAppParameter(String appId, long orgId, String key, Object value) {
        APP_PARAMETERS.put(appId + "|" + orgId + "|" + key, value);
    }

    public static Object getAppParameter(String appId, String viewType, long orgId, long actBookId, String key) {
        return APP_PARAMETERS.get(appId + "|" + orgId + "|" + key);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return APP_PARAMETERS.get(appParam.getAppId() + "|" + appParam.getOrgId() + "|" + key);
    }
}
