/*
 * Rounds standardamount, and optionally one more named amount column, to the row's own
 * amtprecision using HALF_UP. It therefore has to run after a mapper has filled amtprecision. All
 * other fields pass through unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.StringUtils;

public class DealDataAmtPrecisonMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    // 输出字段
    private RowMeta rowMeta;
    /**
     * Name of the extra column to round. When it is empty, only standardamount is rounded.
     */
    private String fieldNameStr;

    public DealDataAmtPrecisonMapFunction(RowMeta rowMeta,String fieldNameStr){
        this.rowMeta = rowMeta;
        this.fieldNameStr = fieldNameStr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * 调整精度
     */
    @Override
    public RowX map(RowX rowX) {
        // 重算金额精度
        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        int amtprecision = rowX.getInteger(amtprecisionIndex);

        if(!StringUtils.isEmpty(fieldNameStr)) {
            int fieldIndex = rowMeta.getFieldIndex(fieldNameStr);
            BigDecimal actualamount = rowX.getBigDecimal(fieldIndex);
            if(actualamount != null) {
                // For example, 12.345 with amtprecision 2 becomes 12.35. A null amount is written
                // back as null.
                actualamount = actualamount.setScale(amtprecision, RoundingMode.HALF_UP);
            }
            // 实际成本按币别精度舍入
            rowX.set(fieldIndex,  actualamount);
        }

        int standardamountIndex = rowMeta.getFieldIndex("standardamount");
        BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);

        if(standardamount != null) {
            standardamount = standardamount.setScale(amtprecision, RoundingMode.HALF_UP);
        }
        // 统一按币别精度舍入
        rowX.set(standardamountIndex,  standardamount);

        return rowX;
    }
}
