// Stand-in for the platform class kd.bos.orm.query.QEmptyValue: the value of a filter that asks for an empty field.
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;
}
