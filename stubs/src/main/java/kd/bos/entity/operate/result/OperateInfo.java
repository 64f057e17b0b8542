// Stand-in for the platform class kd.bos.entity.operate.result.OperateInfo: an operation's message about one record.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
