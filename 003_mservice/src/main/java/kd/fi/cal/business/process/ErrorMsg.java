/*
 * Holds a bill id, an error type code and a message for one failed bill, all fixed at
 * construction. The type codes are plain strings.
 */
package kd.fi.cal.business.process;

/**
 * 核算处理的单据错误信息
 */
public class ErrorMsg {

    /**
     * 单据被其他操作锁定
     */
    public static final String TYPE_LOCKED = "1";
    /**
     * 单据处理失败
     */
    public static final String TYPE_FAIL = "2";
    /**
     * 单据所属组织未启用核算（无成本账簿）；业务财务一体化时忽略
     */
    public static final String TYPE_NO_COSTACCOUNT = "5";

    private final Long billId;
    private final String errorType;
    private final String errorMsg;

    public ErrorMsg(Long billId, String errorType, String errorMsg) {
        this.billId = billId;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public Long getBillId() {
        return billId;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Only the message is returned, so printing these objects shows neither the bill id nor
        // the type.
        return errorMsg;
    }
}
