// Stand-in for the platform class kd.bos.servicehelper.TimeServiceHelper: the current time of this machine.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
