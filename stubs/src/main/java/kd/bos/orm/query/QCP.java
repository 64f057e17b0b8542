// Stand-in for the platform enum kd.bos.orm.query.QCP: compare operators for QFilter.
package kd.bos.orm.query;

public enum QCP {
    equals("="), in("in"), less_equals("<=");

    final String op;

    QCP(String op) {
        this.op = op;
    }
}
