// Stand-in for the platform class kd.bos.instance.Instance: the id of this running instance (one per process).
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
