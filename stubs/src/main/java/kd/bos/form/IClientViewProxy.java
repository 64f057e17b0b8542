// Stand-in for the platform class kd.bos.form.IClientViewProxy: the channel of control calls sent to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String methodName, Object... args);
}
