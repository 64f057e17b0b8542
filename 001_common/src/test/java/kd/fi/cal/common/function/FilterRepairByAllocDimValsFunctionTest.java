/*
 * Filters a data set with FilterRepairByAllocDimValsFunction. A row is kept only when the Base64
 * SHA-256 digest of its allocation-dimension values is in the given key set.
 */
package kd.fi.cal.common.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

class FilterRepairByAllocDimValsFunctionTest {

    @Test
    void keepsTheRowsWhoseSortedDimensionKeyIsListed() throws Exception {
        RowMeta meta = new RowMeta(new Field[]{new Field("material", DataType.LongType),
                new Field("lot", DataType.StringType), new Field("warehouse", DataType.LongType)});
        // Row keys are "L110" for row one, " 11" for row two and "L211" for row three. Only row
        // two matches the single key built below.
        DataSet ds = Algo.create("test").createDataSet(Arrays.asList(new Object[]{10L, "L1", 5L},
                new Object[]{11L, null, 5L}, new Object[]{11L, "L2", 6L}).iterator(), meta);
        // lot sorts before material; warehouse is no allocation dimension; a null lot counts as " "
        String key = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(" 11".getBytes(StandardCharsets.UTF_8)));

        // The dimension list is passed unsorted and includes warehouse, so the function itself
        // must sort it and drop warehouse.
        DataSet kept = ds.filter(new FilterRepairByAllocDimValsFunction(meta, Collections.singleton(key),
                "warehouse,material,lot"));

        // The kept row comes out whole, with warehouse 5 and its original null lot, not the " "
        // used for hashing.
        assertEquals("[11, null, 5]", kept.next().toString());
        assertFalse(kept.hasNext());
    }
}
