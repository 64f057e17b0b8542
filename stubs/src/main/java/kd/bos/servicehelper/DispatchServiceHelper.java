// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: a call of service "XService" of app
// (cloud, app) runs method of a new kd.<cloud>.<app>.mservice.XServiceImpl by reflection, in this process.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
        try {
            Class<?> type = Class.forName(className);
            Method method = find(type, methodName, args);
            if (method == null) {
                throw new KDException("No method " + methodName + " for these arguments in " + className);
            }
            return method.invoke(type.newInstance(), args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot call " + className + "." + methodName + ": " + e, e);
        }
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive()
                        : MethodType.methodType(params[i]).wrap().returnType().isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }
}
