// Stand-in for the platform class kd.bos.algox.MapFunction: a project function mapping each DataSetX row to a row of getResultRowMeta().
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
