// Stand-in for the platform class kd.bos.servicehelper.inte.InteServiceHelper: every user has the default number and
// currency formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
