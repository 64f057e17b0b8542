// Stand-in for the platform enum kd.bos.entity.balance.BizDataType: the role of a balance-table column.
package kd.bos.entity.balance;

public enum BizDataType {
    DIM, MAIN
}
