/*
 * Runs DealNoUpdateCalFieldsFunction as a reduceGroup over a two-row data set. Each row's
 * noupdatecalfields column holds JSON whose setnull array names the fields to reset. The test
 * checks the reset values and that the JSON column itself is gone from the output meta.
 */
package kd.fi.cal.common.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class DealNoUpdateCalFieldsFunctionTest {

    @Test
    void resetsTheSetnullFieldsAndDropsTheColumn() {
        RowMeta meta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("noupdatecalfields", DataType.StringType), new Field("price", DataType.BigDecimalType),
                new Field("note", DataType.StringType), new Field("qty", DataType.BigDecimalType)});
        // The first row's setnull list also holds a null element, which the function must skip.
        // The second row has no JSON at all.
        DataSet ds = Algo.create("test").createDataSet(Arrays.asList(
                new Object[]{1L, "{\"setnull\":[\"price\",\"note\",null]}", new BigDecimal("5"), "x", new BigDecimal("3")},
                new Object[]{2L, null, new BigDecimal("6"), "y", new BigDecimal("4")}).iterator(), meta);

        DataSet result = ds.reduceGroup(new DealNoUpdateCalFieldsFunction(meta));

        // The output keeps the input field order with only noupdatecalfields removed.
        assertArrayEquals(new String[]{"id", "price", "note", "qty"}, result.getRowMeta().getFieldNames());
        Row first = result.next();
        // The listed decimal price becomes BigDecimal.ZERO, the listed string note becomes " ",
        // and the unlisted qty keeps 3.
        assertArrayEquals(new Object[]{1L, BigDecimal.ZERO, " ", new BigDecimal("3")},
                new Object[]{first.get(0), first.get(1), first.get(2), first.get(3)});
        Row second = result.next();
        // With null JSON the row passes through unchanged.
        assertArrayEquals(new Object[]{2L, new BigDecimal("6"), "y", new BigDecimal("4")},
                new Object[]{second.get(0), second.get(1), second.get(2), second.get(3)});
    }
}
