// Stand-in for the platform class kd.bos.form.operate.AbstractOperate: an operation invoked on a view, the source of
// the operation events.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
