// Stand-in for the platform class kd.bplat.scmc.report.conf.BigTableColConf: one report ("big table") column of a report configuration, with its calculation type.
package kd.bplat.scmc.report.conf;

import kd.bos.algo.DataType;

public class BigTableColConf {

    private final String col;

    private final String calType;

    private final DataType dataType;

    /**
     * @param col      the report column name
     * @param calType  the calculation type, "A" for dimension columns, "B" or "C" for the others
     * @param dataType the column type a block gets when it fills the column from its default
     *                 value; null takes the type of the default value
     */
    public BigTableColConf(String col, String calType, DataType dataType) {
        this.col = col;
        this.calType = calType;
        this.dataType = dataType;
    }

    public String getCol() {
        return col;
    }

    public String getCalType() {
        return calType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
