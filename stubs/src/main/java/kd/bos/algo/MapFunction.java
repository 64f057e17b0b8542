// Stand-in for the platform class kd.bos.algo.MapFunction: a project function mapping each row to the values of a row of getResultRowMeta().
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
