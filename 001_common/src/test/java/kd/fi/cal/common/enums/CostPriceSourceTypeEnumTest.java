/*
 * Checks the static helpers of CostPriceSourceTypeEnum, which keep cost price sources as a
 * comma-wrapped string such as ",A,C,". The helpers append a source, remove a source and read a
 * designated flag from such a string.
 */
package kd.fi.cal.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CostPriceSourceTypeEnumTest {

    @Test
    void appendsRemovesDeduplicatesAndReadsTheDesignatedFlag() {
        // Appending "A" to ",A,C,A," drops the duplicate and moves A to the end, giving ",C,A,". A
        // blank value plus "B" gives ",B,". The one-argument form drops the empty slot and the
        // repeated A.
        assertEquals(Arrays.asList(",C,A,", ",B,", ",A,C,"), Arrays.asList(
                CostPriceSourceTypeEnum.getCostPriceSourceValue(",A,C,A,", "A"),
                CostPriceSourceTypeEnum.getCostPriceSourceValue(" ", "B"),
                CostPriceSourceTypeEnum.getCostPriceSourceValue(",A,,C,A,")));
        // Removing the only entry leaves ", ,", and a string with no entries at all gives " ".
        assertEquals(Arrays.asList(",C,", ", ,", " "), Arrays.asList(
                CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(",A,C,A,", "A"),
                CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(",A,", "A"),
                CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(",,", "A")));
        // The test expects "1" when G is the first entry, and "0" when G comes later or is absent.
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(
                CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(",G,A,X,"),
                CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(",A,G,"),
                CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(",X,")));
    }
}
