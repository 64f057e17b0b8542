// Stand-in for the platform class kd.bos.algox.FilterFunction: a project predicate over DataSetX rows; changes it makes to a kept row stay.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
