// Stand-in for the platform class kd.bos.monitor.service.LivingServiceUtils: the only living instance is this process.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public class LivingServiceUtils {

    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
