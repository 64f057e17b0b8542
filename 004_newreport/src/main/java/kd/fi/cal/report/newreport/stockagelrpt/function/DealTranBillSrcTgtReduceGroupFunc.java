/*
 * Reduces each group of transfer bill rows into rows that pair the inbound and outbound sides. For
 * each group, one result array fills up as rows arrive. IN rows from im_transdirbill or
 * im_transinbill write transtype and the inbound group, warehouse, location, owner, entry id and
 * material. OUT rows from im_transdirbill or im_transoutbill write the outbound side, and both
 * kinds write costaccount and calrange into the out columns. A row is collected after each input
 * row once transtype is set, so the output depends on the order rows arrive within the group.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 计算调拨对应关系
 */
public class DealTranBillSrcTgtReduceGroupFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	// 输入字段
	private RowMeta rowMeta;
	/**
	 * Fixed 13-column layout built once in the constructor. Reduce looks columns up by name, so
	 * their order here does not matter to it.
	 */
	private RowMeta resultMeta;

	public DealTranBillSrcTgtReduceGroupFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		// 构造RowMeta
		this.resultMeta = buildResultMeta();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowMeta resultRowMeta = getResultRowMeta();
		// Created once per group and never cleared, so values from earlier rows stay for later
		// ones. For an IN row followed by an OUT row, the collect after the OUT row is made from
		// an array that holds both sides.
		Object[] newRow = new Object[resultRowMeta.getFieldCount()];
		int transTypeIndex = resultRowMeta.getFieldIndex("transtype");
		int inGroupIndex = resultRowMeta.getFieldIndex("ingroup");
		int inWarehouseIndex = resultRowMeta.getFieldIndex("inwarehouse");
		int inLocationIndex = resultRowMeta.getFieldIndex("inlocation");
		int inOwnerIndex = resultRowMeta.getFieldIndex("inowner");
		int bizBillEntryidIndex = resultRowMeta.getFieldIndex("bizbillentryid");
		int materialIndex = resultRowMeta.getFieldIndex("material");

		int outGroupIndex = resultRowMeta.getFieldIndex("outgroup");
		int outWarehouseIndex = resultRowMeta.getFieldIndex("outwarehouse");
		int outLocationIndex = resultRowMeta.getFieldIndex("outlocation");
		int outOwnerIndex = resultRowMeta.getFieldIndex("outowner");
		int outCostAcctIndex = resultRowMeta.getFieldIndex("outcostaccount");
		int outcalrangeIndex = resultRowMeta.getFieldIndex("outcalrange");

		Iterator<RowX> iter = iterable.iterator();
		int bizentityobjectIndex = rowMeta.getFieldIndex("bizentityobject");
		int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
		int warehousegroupIndex = rowMeta.getFieldIndex("warehousegroup");
		int warehouseIndex = rowMeta.getFieldIndex("warehouse");
		int locationIndex = rowMeta.getFieldIndex("location");
		int ownerIndex = rowMeta.getFieldIndex("owner");
		int bizbillentryidIndex = rowMeta.getFieldIndex("bizbillentryid");
		int materialidIndex = rowMeta.getFieldIndex("material");
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		int calrangeIndex = rowMeta.getFieldIndex("calrange");
		while (iter.hasNext()) {
			RowX srcRow = iter.next();
			String bizEntity = srcRow.getString(bizentityobjectIndex);
			String calBillType = srcRow.getString(calbilltypeIndex);
			// 记录入库信息
			boolean isInBill = ("im_transdirbill".equals(bizEntity) || "im_transinbill".equals(bizEntity))
					&& "IN".equals(calBillType);
			// 记录出库信息
			boolean isOutBill = ("im_transdirbill".equals(bizEntity) || "im_transoutbill".equals(bizEntity))
					&& "OUT".equals(calBillType);
			// A row that is neither, such as an IN row from im_transoutbill, changes nothing but
			// can still trigger another collect below.
			if (isInBill) {
				// Only IN rows set transtype, so a group with no qualifying IN row emits nothing.
				newRow[transTypeIndex] = srcRow.getString(rowMeta.getFieldIndex("transtype"));
				newRow[inGroupIndex] = srcRow.getLong(warehousegroupIndex);
				newRow[inWarehouseIndex] = srcRow.getLong(warehouseIndex);
				newRow[inLocationIndex] = srcRow.getLong(locationIndex);
				newRow[inOwnerIndex] = srcRow.getLong(ownerIndex);
				newRow[bizBillEntryidIndex] = srcRow.getLong(bizbillentryidIndex);
				newRow[materialIndex] = srcRow.getLong(materialidIndex);
				// 入库行同样记录成本账簿和核算范围
				newRow[outCostAcctIndex] = srcRow.getLong(costaccountIndex);
				newRow[outcalrangeIndex] = srcRow.getLong(calrangeIndex);

			} else if (isOutBill) {
				// 记录出库信息
				newRow[outGroupIndex] = srcRow.getLong(warehousegroupIndex);
				newRow[outWarehouseIndex] = srcRow.getLong(warehouseIndex);
				newRow[outLocationIndex] = srcRow.getLong(locationIndex);
				newRow[outOwnerIndex] = srcRow.getLong(ownerIndex);
				newRow[outCostAcctIndex] = srcRow.getLong(costaccountIndex);
				newRow[outcalrangeIndex] = srcRow.getLong(calrangeIndex);
			}

			// This is null until an IN row writes transtype, and isNotEmpty also skips an empty
			// transtype.
			String transType = (String) newRow[transTypeIndex];

			// 调拨类型不为空才是调拨单，才需要处理调拨对应关系
			if (StringUtils.isNotEmpty(transType)) {
				collector.collect(new RowX(newRow));
			}

		}
	}

	/**
	 * 构造RoW元数据信息
	 */
	private RowMeta buildResultMeta() {
		// 定义分组，聚合后的字段
		Field[] fields = { new Field("transtype", DataType.StringType), new Field("ingroup", DataType.LongType),
				new Field("outgroup", DataType.LongType), new Field("inwarehouse", DataType.LongType),
				new Field("outwarehouse", DataType.LongType), new Field("inlocation", DataType.LongType),
				new Field("outlocation", DataType.LongType), new Field("inowner", DataType.LongType),
				new Field("outowner", DataType.LongType), new Field("outcostaccount", DataType.LongType),
				new Field("outcalrange", DataType.LongType), new Field("bizbillentryid", DataType.LongType),
				new Field("material", DataType.LongType) };
		RowMeta rowMeta = new RowMeta(fields);
		return rowMeta;
	}
}
