/*
 * Writes to a given Log only when the cal debug-mode parameter is on; otherwise each call returns
 * without logging. The parameter is read on every call rather than once.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;
import kd.fi.cal.common.constant.CalDbParamConstant;

public class WriteLogHelper {
    public static void writeInfoLog(Log logger,String content,Object... objects) {
        boolean calDebugModel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL);
        if (!calDebugModel) {
            return;
        }
        logger.info(content, objects);
    }

    public static void writeErrorLog(Log logger,String content, Object... objects) {
        boolean calDebugModel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL);
        if (!calDebugModel) {
            return;
        }
        logger.error(content, objects);
    }

    /**
     * The Throwable overloads pass the exception itself to the logger's error method instead of
     * passing it as a format argument.
     */
    public static void writeErrorLog(Log logger,String content, Throwable e) {
        boolean calDebugModel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL);
        if (!calDebugModel) {
            return;
        }
        logger.error(content, e);
    }

    public static void writeErrorLog(Log logger,Throwable e) {
        boolean calDebugModel = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL);
        if (!calDebugModel) {
            return;
        }
        logger.error(e);
    }


}
