/*
 * Defines the kinds of cost price source, each with a one-letter code, a designated flag and a
 * localized description, plus static helpers for a stored source value. That value is a
 * comma-separated list of codes wrapped in a leading and a trailing comma, such as ",A,C,".
 * Several helpers return it in that same wrapped form. Each helper splits the value on commas,
 * drops empty pieces, and then appends, removes, dedupes, reads the last code or maps codes to
 * names or flags. getCostpriceSourceSql supplies the update statement that writes the source value
 * and the designated flag back to a cost record entry.
 */
package kd.fi.cal.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum CostPriceSourceTypeEnum {

    //单据指定
    DOCUMENT_SPECIFICATION("A", "1", ResManager.loadKDString("单据指定", "CostPriceSourceTypeEnum_0", "fi-cal-common", new Object[0])),
    //入库汇总核算
    CALCULATE_IN_SPECIFICATION("B", "1", ResManager.loadKDString("入库汇总核算", "CostPriceSourceTypeEnum_1", "fi-cal-common", new Object[0])),
    //异常成本处理
    EXP_BILL_SPECIFICATION("C", "1", ResManager.loadKDString("异常成本处理", "CostPriceSourceTypeEnum_2", "fi-cal-common", new Object[0])),
    //应付反写
    PAY_ABLE_SPECIFICATION("D", "1", ResManager.loadKDString("应付反写", "CostPriceSourceTypeEnum_3", "fi-cal-common", new Object[0])),
    //成本反写
    COST_PAY_ABLE_SPECIFICATION("E", "1", ResManager.loadKDString("成本反写", "CostPriceSourceTypeEnum_4", "fi-cal-common", new Object[0])),
    //成组成本
    GROUP_COST_SPECIFICATION("F", "0", ResManager.loadKDString("成组成本", "CostPriceSourceTypeEnum_5", "fi-cal-common", new Object[0])),
    //取价成本
    GET_COST_SPECIFICATION("G", "0", ResManager.loadKDString("取价成本", "CostPriceSourceTypeEnum_6", "fi-cal-common", new Object[0])),
    //计算成本
    CALCULATE_COST_SPECIFICATION("H", "0", ResManager.loadKDString("计算成本", "CostPriceSourceTypeEnum_7", "fi-cal-common", new Object[0])),
    //费用暂估
    FEE_TEMP_SPECIFICATION("I", "1", ResManager.loadKDString("费用暂估", "CostPriceSourceTypeEnum_8", "fi-cal-common", new Object[0])),
     //费用分摊
    FEE_SHARE_SPECIFICATION("J", "1", ResManager.loadKDString("费用分摊", "CostPriceSourceTypeEnum_9", "fi-cal-common", new Object[0])),
    //标准成本
    STAND_COST_SPECIFICATION("K", "1", ResManager.loadKDString("同步取标准成本", "CostPriceSourceTypeEnum_10", "fi-cal-common", new Object[0]));



    /**
     * One-letter code; this is the token the list helpers store between commas and compare with
     * equals.
     */
    private String value;
    /**
     * Either "1" or "0"; getDesignatedByCostPriceSource returns it for the last recognized code in
     * a list.
     */
    private String designated;
    /**
     * Localized display name; getAllNameByCostPriceSources joins these names.
     */
    private String desc;

    public String getDesignated() {
        return designated;
    }

    public String getValue() {

        return value;
    }

    public String getDesc() {
        return desc;
    }

    CostPriceSourceTypeEnum(String value, String designated, String desc) {
        this.value = value;
        this.designated = designated;
        this.desc = desc;
    }

    /**
     * 根据枚举的值获取枚举对象
     */
    public static CostPriceSourceTypeEnum getEnumByValue(String value) {
        // Linear scan over all constants. Equals is called on the constant's code, so a null or
        // unknown value just falls through to the null result.
        for (CostPriceSourceTypeEnum type : CostPriceSourceTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
    /**
     * 根据枚举的值返回前后加逗号的值字符串，无匹配时返回null
     */
    public static String getValueStrBySourceValue(String value) {
        // For example "C" gives ",C,"; an unknown code gives null.
        for (CostPriceSourceTypeEnum type : CostPriceSourceTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                String valueStr = type.getValue();
                valueStr = ","+valueStr+",";
                return valueStr;
            }
        }
        return null;
    }
    /**
     * @param oldCostPriceSource 原定价来源
     * @param newValue           成本项价格来源
     * @return 返回成本价格来源值
     * 注意：原来源中已有的newValue会被去掉，newValue总是追加在最后
     */
    public static String getCostPriceSourceValue(String oldCostPriceSource, String newValue) {
        String newCostPriceSource = null;
        // With no old value, the result is just the new code wrapped, for example "C" gives ",C,".
        if (StringUtils.isEmpty(oldCostPriceSource)) {
            newCostPriceSource = newValue;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    // Splitting ",A,B," yields a leading empty piece and drops trailing ones; this
                    // check discards the empty piece, leaving [A, B].
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                newCostPriceSource = newValue;
            } else {
                StringBuilder pricesourcesb = new StringBuilder();
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    // Any earlier occurrence of newValue is skipped so it ends up only once, at
                    // the end. newValue must be non-null here because equals is called on it.
                    if (!newValue.equals(priceSource)) {
                        pricesourcesb.append(priceSource);
                        pricesourcesb.append(",");
                    }
                }
                // Trace: old ",A,B,", newValue "A" keeps "B," then appends "A", so the method
                // returns ",B,A,".
                pricesourcesb.append(newValue);
                newCostPriceSource = pricesourcesb.toString();

            }
        }

        newCostPriceSource = "," + newCostPriceSource + ",";
        return newCostPriceSource;
    }


    /**
     * @param oldCostPriceSource 原定价来源
     * @param delete             要删除的成本价格来源
     * @return 返回成本价格来源值
     */
    public static String getDeleteCostPriceSourceValue(String oldCostPriceSource, String delete) {
        // An empty old value returns this single space as is, without the surrounding commas that
        // the other paths add.
        String newCostPriceSource = " ";
        if (StringUtils.isEmpty(oldCostPriceSource)) {
            return newCostPriceSource;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                return newCostPriceSource;
            } else {
                StringBuilder pricesourcesb = new StringBuilder();
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    // Every occurrence of the deleted code is dropped. delete must be non-null,
                    // since equals is called on it.
                    if (!delete.equals(priceSource)) {
                        pricesourcesb.append(priceSource);
                        pricesourcesb.append(",");
                    }
                }
                // Strips the trailing comma. If every code was deleted, the value stays a space:
                // old ",A," with delete "A" returns ", ,"; old ",A,B,C," with delete "B" returns
                // ",A,C,".
                if(pricesourcesb.length()>0){
                    newCostPriceSource = pricesourcesb.substring(0, pricesourcesb.length() - 1);
                }
            }
        }
        newCostPriceSource = "," + newCostPriceSource + ",";
        return newCostPriceSource;
    }

    /**
     * @param oldCostPriceSource 原定价来源
     * @return 返回最后一个可识别的成本价格来源的指定标识，默认"0"
     */
    public static String getDesignatedByCostPriceSource(String oldCostPriceSource) {
        String designated = "0";
        if (StringUtils.isEmpty(oldCostPriceSource)) {
            return designated;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                return designated;
            } else {
                // All codes are visited and each recognized one overwrites the flag, so the last
                // recognized code wins. For ",B,F,X," the flag becomes "1" at B, then "0" at F,
                // and X is ignored, giving "0".
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
                    if (costPriceSourceTypeEnum!=null){
                        designated = costPriceSourceTypeEnum.getDesignated();
                    } 
                }
            }
        }
        return designated;
    }
    /**
     * 更新成本记录分录成本价格来源与指定成本的sql
     */
    public static String getCostpriceSourceSql(){
        // Parameters bind in this order: the source value, the designated flag, then the entry id.
        return " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
    }
    //获取最后一个成本价格来源
    public static String getLastByCostPriceSource(String oldCostPriceSource){
        if (StringUtils.isEmpty(oldCostPriceSource)) {
            return null;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                return null;
            } else {
                // Returns the raw last code even when it matches no constant; for ",A,C," this is
                // "C".
                return costPriceSourceList.get(costPriceSourceList.size()-1);
            }

        }
    }
    //获取所有成本价格来源的名称，以逗号分隔
    public static String getAllNameByCostPriceSources(String oldCostPriceSource){
        if (StringUtils.isEmpty(oldCostPriceSource)) {
            return null;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                return null;
            } else {
                StringBuilder nameSb = new StringBuilder();
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
                    // Codes matching no constant are skipped, and if none match the method returns
                    // null rather than an empty string.
                    if (costPriceSourceTypeEnum!=null){
                        nameSb.append(costPriceSourceTypeEnum.getDesc());
                        nameSb.append(",");
                    }
                }
                if(nameSb.length()>0){
                    String str = nameSb.substring(0, nameSb.length() - 1);
                    return str;
                }
            }
        }
        return null;
    }


    /**
     * @param costPriceSource 原定价来源
     * @return 剔除重复的成本来源，返回成本价格来源值
     */
    public static String getCostPriceSourceValue(String costPriceSource) {
        // Empty input returns a single space with no wrapping commas.
        String newCostPriceSource = " ";
        if (StringUtils.isEmpty(costPriceSource)) {
            return newCostPriceSource;
        } else {
            List<String> costPriceSourceList = new ArrayList<>();
            String[] oldCostPriceSources = costPriceSource.split(",");
            if (oldCostPriceSources != null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if (!StringUtils.isEmpty(oldCostPriceSourcestr)){
                        // Keeps only the first occurrence of each code in its original order, so
                        // ",A,B,A," becomes ",A,B,".
                        if(!costPriceSourceList.contains(oldCostPriceSourcestr)){
                            costPriceSourceList.add(oldCostPriceSourcestr);
                        }
                    }
                }
            }
            if (costPriceSourceList.isEmpty()) {
                return newCostPriceSource;
            } else {
                StringBuilder pricesourcesb = new StringBuilder();
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    pricesourcesb.append(priceSource);
                    pricesourcesb.append(",");
                }
                if(pricesourcesb.length()!=0){
                    newCostPriceSource = pricesourcesb.substring(0, pricesourcesb.length() - 1);
                }
            }
        }
        newCostPriceSource = "," + newCostPriceSource + ",";
        return newCostPriceSource;
    }

    /**
     * 类型为"E"且最后一个成本价格来源为异常成本处理时返回true
     */
    public static boolean isUpdateFromExpCalcute(String type,String costpricesource){
        boolean isUpdateFromExpCalcute = false;
        // True only when type is exactly "E" and the last code is "C", the exception-cost code;
        // for example type "E" with ",A,C," gives true, and ",C,A," gives false.
        if(StringUtils.isNotEmpty(type)&&"E".equals(type)&&StringUtils.isNotEmpty(costpricesource)){
            String lastCostPrice = getLastByCostPriceSource(costpricesource);
            if(StringUtils.isNotEmpty(lastCostPrice)&&EXP_BILL_SPECIFICATION.getValue().equals(lastCostPrice)){
                isUpdateFromExpCalcute = true;
            }
        }
        return isUpdateFromExpCalcute;
    }

}
