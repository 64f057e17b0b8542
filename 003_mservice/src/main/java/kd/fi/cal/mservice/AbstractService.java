/*
 * Base class for cost services. It declares an asynchronous entry that takes bill ids and an
 * entity number, and two synchronous entries that take loaded bills or parameter rows. It also
 * holds the serviceType that subclasses pass along.
 */
package kd.fi.cal.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算业务服务基类，serviceType 标识服务来源，并随消息发布与停止同步处理传递
 */
public abstract class AbstractService {

    private String serviceType;

    public abstract Map doService(String actionName, Map paramsMap, Set<Long> bizBillIds, String entityNumber) throws Exception;

    public abstract Map doServiceSync(String actionName, Map paramsMap, DynamicObject[] bizBills) throws Exception;

    public abstract Map doServiceSync(List<Object[]> syncParams) throws Exception;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
