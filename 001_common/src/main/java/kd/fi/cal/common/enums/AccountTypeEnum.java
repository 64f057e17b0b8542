package kd.fi.cal.common.enums;

/**
 * Valuation methods, the values of the cost record entry field accounttype. "D" is standard cost, the
 * value that balances and reports compare with.
 */
public enum AccountTypeEnum {

    //加权平均
    ADD_AVERAGE("A"),
    //移动加权平均
    MOVE_ADD_AVERAGE("B"),
    //先进先出
    FIN_FOUT("C"),
    //标准成本
    STANDARDCOST("D"),
    //个别计价
    SPECIAL_ACCT("E");

    private String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
