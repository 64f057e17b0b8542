/*
 * Turns the raw rows of one data block into report measures by picking a row map function from
 * blockFlag. When the rows carry both processcost and bizentityobject, it also reads the
 * outsourcing inbound business objects from the common settings. It passes their ids, together
 * with a flag, to the chosen function. Outbound blocks use PeriodOutMapFunction, write-off and
 * adjustment blocks use PeriodWFMapFunction, and the init block uses InitRecordMapFunction.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.InitRecordMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodWFMapFunction;

/**
 * 暂估汇总表各数据块取数后处理
 */
public class AllBolckDataXTransform implements IDataXTransform {


    /**
     * Report parameters, forwarded unchanged to each map function.
     */
    private EstimateSumRptParam rptParam;
    /**
     * Names the data block the incoming rows belong to. It selects the map function and is also
     * passed on to that function.
     */
    private String blockFlag;


    public AllBolckDataXTransform(EstimateSumRptParam reportParam,String blockFlag) {
        this.rptParam = reportParam;
        this.blockFlag=blockFlag;
    }

    /**
     * 根据blockFlag的值，确定底层数据是何种类型数据，并赋值相关字段
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The incoming row meta is captured once and given to the map function as its input
        // layout.
        RowMeta rowMeta = srcData.getRowMeta();
        boolean isDealProcess = false;
        Set<String> omInObjectSet = new HashSet<>(16);
        Set<String> fields = new HashSet<>(Arrays.asList(rowMeta.getFieldNames()));

        // The settings lookup runs only when both columns exist. Blocks without them skip it and
        // pass an empty id set with the flag false.
        if (fields.contains("processcost") && fields.contains("bizentityobject")) {
            isDealProcess = true;
            // 查询参数设置中的委外入库业务对象
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
            for (DynamicObject bizobject : ominBizobjects) {
                // Each primary key is cast to String, so the configured base data must have string
                // keys or the cast fails.
                omInObjectSet.add((String) bizobject.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        // periodOut and beforePDOut share one function, while periodWF, beforePDWF and adjustbill
        // share another, and each function is told the flag. Any other flag, including null,
        // leaves srcData unchanged.
        if("periodOut".equals(blockFlag)) {
            // 本期出库数据
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        }else if("periodWF".equals(blockFlag)){
            // 本期成本核算回冲
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        }else if("beforePDOut".equals(blockFlag)){
            // 往期出库数据
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        }else if("beforePDWF".equals(blockFlag)){
            srcData=srcData.map(new PeriodWFMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        } else if("periodInit".equals(blockFlag)) {
            srcData = srcData.map(new InitRecordMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        }else if("adjustbill".equals(blockFlag)) {
            // 调整单作为回冲数据
            srcData=srcData.map(new PeriodWFMapFunction(rowMeta, rptParam,blockFlag,isDealProcess,omInObjectSet));
        }

        return srcData;
    }

}
