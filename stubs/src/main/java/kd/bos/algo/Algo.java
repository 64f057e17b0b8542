// Stand-in for the platform class kd.bos.algo.Algo: creates in-memory DataSets and keeps cached ones by id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.impl.Table;

public final class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("No cached data set: " + cacheId);
        }
        return cached;
    }

    static CachedDataSet cache(Table table) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), table);
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }

    /** A data set over the given rows (each array is copied). */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new DataSet(new Table(meta, list));
    }

    /** The rows of all inputs one after the other, under the first input's columns. */
    public DataSet createDataSet(Input... inputs) {
        DataSet result = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            result = result.union(inputs[i].read());
        }
        return result;
    }
}
