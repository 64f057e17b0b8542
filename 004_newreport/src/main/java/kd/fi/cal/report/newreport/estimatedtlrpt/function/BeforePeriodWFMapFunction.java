/*
 * Copies each row's baseqty and actualamount into beforeperiodwfqty and beforeperiodwfamount, and
 * stamps the constructor's block flag on the row. These write-off columns are the ones that
 * CalBeforePeriodMapFunction later subtracts from the before-period balance.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class BeforePeriodWFMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private String blockFlag;

	public BeforePeriodWFMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
		this.rowMeta = rowMeta;
		this.blockFlag = blockFlag;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
		int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodwfqty");

		int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
		int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodwfamount");

		int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
		// Only the write-off columns are written here. The beforeperiodqty and beforeperiodamount
		// columns filled by BeforePeriodOutMapFunction stay untouched.
		rowx.set(beforePDQtyIdx, rowx.getBigDecimal(baseQtyIdx));
		rowx.set(beforePDAmountIdx, rowx.getBigDecimal(actualAmountIdx));

		rowx.set(blockFlagIdx, blockFlag);

		return rowx;
	}

}
