/*
 * Group reducer that filters cost sub-element rows by their amounts. While copying each row, it
 * sums the opening, period-in, period-out and closing columns over the group. It also tracks
 * whether any row had a non-zero value in one of the four amount columns. Afterwards each row is
 * emitted unless its own four amounts are all zero. When the group's amount totals and every row's
 * amounts are all zero, only rows for one fixed cost sub-element ID are kept.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PeriodCostsubelementReduceFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public PeriodCostsubelementReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;

	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterator<Row> iterable, Collector collector) {
		// 按分组汇总金额，过滤掉金额全为零的成本项目行

		// 期初数量
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		// 期初金额
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");

		// 期间收入数量
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");

		// 期间收入金额
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");

		// 期间发出数量
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");

		// 期间发出金额
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");

		// 期末数量
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");

		// 期末金额
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");

		// 成本项目ID
		int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");
		// 各数量、金额合计
		BigDecimal totalPeriodbeginqty = BigDecimal.ZERO;
		BigDecimal totalPeriodinqty = BigDecimal.ZERO;
		BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
		BigDecimal totalPeriodendqty = BigDecimal.ZERO;
		BigDecimal totalPeriodbeginamount = BigDecimal.ZERO;
		BigDecimal totalPeriodinamount = BigDecimal.ZERO;
		BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
		BigDecimal totalPeriodendamount = BigDecimal.ZERO;
		// 缓存原始行，汇总后再过滤
		List<Object[]> resultRows = new ArrayList<>(16);
		// Stays true only while every amount seen is null or zero; one non-zero value in any of
		// the four amount columns of any row clears it.
		boolean periodAmountAllZero = true;
		while (iterable.hasNext()) {

			Row row = iterable.next();
			// ===汇总数量===

			// 期初数量
			BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
			if (null == periodbeginqty)
				periodbeginqty = BigDecimal.ZERO;
			totalPeriodbeginqty = totalPeriodbeginqty.add(periodbeginqty);

			// 期初金额
			BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
			// Null and zero are both normalised to zero and leave the flag unchanged, e.g. 0.00
			// compares equal to zero and keeps it true.
			if (periodbeginamount == null || periodbeginamount.compareTo(BigDecimal.ZERO) == 0)
				periodbeginamount = BigDecimal.ZERO;
			else
				periodAmountAllZero = false;
			totalPeriodbeginamount = totalPeriodbeginamount.add(periodbeginamount);

			// 期间收入数量
			BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
			if (null == periodinqty)
				periodinqty = BigDecimal.ZERO;
			totalPeriodinqty = totalPeriodinqty.add(periodinqty);

		    // 期间收入金额
			BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
			if (periodinamount == null || periodinamount.compareTo(BigDecimal.ZERO) == 0)
				periodinamount = BigDecimal.ZERO;
			else
				periodAmountAllZero = false;
			totalPeriodinamount = totalPeriodinamount.add(periodinamount);

			// 期间发出数量
			BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
			if (null == periodoutqty)
				periodoutqty = BigDecimal.ZERO;
			totalPeriodoutqty = totalPeriodoutqty.add(periodoutqty);

			// 期间发出金额
			BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
			if (periodoutamount == null || periodoutamount.compareTo(BigDecimal.ZERO) == 0)
				periodoutamount = BigDecimal.ZERO;
			else
				periodAmountAllZero = false;
			totalPeriodoutamount = totalPeriodoutamount.add(periodoutamount);

			// 期末数量
			BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
			if (null == periodendqty)
				periodendqty = BigDecimal.ZERO;
			totalPeriodendqty = totalPeriodendqty.add(periodendqty);

			// 期末金额
			BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
			if (periodendamount == null || periodendamount.compareTo(BigDecimal.ZERO) == 0)
				periodendamount = BigDecimal.ZERO;
			else
				periodAmountAllZero = false;
			totalPeriodendamount = totalPeriodendamount.add(periodendamount);

			// ===复制原始行===
			Object[] copyRowVals = copyRow(row, rowMeta);

			// Rows are held because the keep-or-drop decision needs the group totals, which exist
			// only after the iterator is exhausted.
			resultRows.add(copyRowVals);
		}

		// 根据汇总情况进行列表行过滤
		for (Object[] row : resultRows) {
			// Amounts are read back from the copied array, with null turned into zero; the values
			// are cast, so these columns must hold BigDecimal.
			BigDecimal periodbeginamount = BigDecimal.ZERO;
			if (row[periodbeginamountIndex] != null)
				periodbeginamount = (BigDecimal) row[periodbeginamountIndex];
			BigDecimal periodinamount = BigDecimal.ZERO;
			if (row[periodinamountIndex] != null)
				periodinamount = (BigDecimal) row[periodinamountIndex];
			BigDecimal periodoutamount = BigDecimal.ZERO;
			if (row[periodoutamountIndex] != null)
				periodoutamount = (BigDecimal) row[periodoutamountIndex];
			BigDecimal periodendamount = BigDecimal.ZERO;
			if (row[periodendamountIndex] != null)
				periodendamount = (BigDecimal) row[periodendamountIndex];

			// Totals can be zero while rows are not, e.g. amounts 50 and -50 in two rows sum to 0
			// with the flag false; that case takes the per-row test in the inner else.
			if (totalPeriodbeginamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0
					&& totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
				// 汇总金额都为0
				if (periodAmountAllZero){
					// 所有行金额都为0时，只保留指定成本项目的行
					long costsubelementId = Long.parseLong(String.valueOf(row[costsubelementIndex]));
					// When the group has no amount at all, only this one hard-coded cost
					// sub-element ID passes; the ID is parsed from the column's string form.
					if (773175233367685120L == costsubelementId) {
						collector.collect(row);
					}
				} else {
					// 期初、本期收入、本期转出、期末成本金额都为零时，该行过滤掉
					if ((periodbeginamount == null || periodbeginamount.compareTo(BigDecimal.ZERO) == 0)
							&& (periodinamount == null || periodinamount.compareTo(BigDecimal.ZERO) == 0)
							&& (periodoutamount == null || periodoutamount.compareTo(BigDecimal.ZERO) == 0)
							&& (periodendamount == null || periodendamount.compareTo(BigDecimal.ZERO) == 0)

					) {
					} else {
						// Reached when totals net to zero but some row has an amount; rows whose
						// four amounts are all zero are dropped, the rest kept.
						collector.collect(row);
					}
				}
			} else {
				// 期初、本期收入、本期转出、期末成本金额都为零时，该行过滤掉
				if ((periodbeginamount == null || periodbeginamount.compareTo(BigDecimal.ZERO) == 0)
						&& (periodinamount == null || periodinamount.compareTo(BigDecimal.ZERO) == 0)
						&& (periodoutamount == null || periodoutamount.compareTo(BigDecimal.ZERO) == 0)
						&& (periodendamount == null || periodendamount.compareTo(BigDecimal.ZERO) == 0)

				) {
				} else {
					// Totals are not all zero, so each row is kept unless its own four amounts are
					// zero; e.g. a row with only a closing amount of 10 is kept.
					collector.collect(row);
				}
			}
		}

	}

	/**
	 * Builds an array of every field by position in RowMeta order, so the rows can be revisited
	 * after the iterator is consumed.
	 */
	private Object[] copyRow(Row row, RowMeta rowMeta) {
		Object[] currRowVals = new Object[rowMeta.getFieldCount()];
		for (int index = 0; index < rowMeta.getFieldCount(); index++) {
			currRowVals[index] = row.get(index);
		}
		return currRowVals;
	}

}
