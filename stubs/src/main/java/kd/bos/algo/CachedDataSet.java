// Stand-in for the platform class kd.bos.algo.CachedDataSet: rows kept under an id, read back as fresh DataSets.
package kd.bos.algo;

import kd.bos.algo.impl.Table;

public class CachedDataSet {
    private final String cacheId;
    private final Table table;

    CachedDataSet(String cacheId, Table table) {
        this.cacheId = cacheId;
        this.table = table;
    }

    public String getCacheId() {
        return cacheId;
    }

    public DataSet toDataSet(Algo algo, boolean closeCache) {
        return new DataSet(table);
    }
}
