/*
 * Resolves which balance-table columns act as accounting dimensions for cost balances. On every
 * call, isNewBalance asks the cal business service whether the newer period balance table is in
 * use. getDimField and getStdDimField then read DIM columns either from that table's BalanceTB
 * definition or from the older balance model, and fall back to a fixed name list when nothing
 * comes back. The other methods derive variants from these sets, build comma-joined column lists
 * for queries, or run the enable and disable operation on balance update rules.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CalBalanceModelHelper {

    /**
     * 获取核算维度字段
     */
    public static Set<String> getDimField() {
        Set<String> dimFieldSet = new HashSet();
        // 适配新的余额表
        if (isNewBalance()) {
            // Cost element and sub-element columns are DIM columns of the new table but are left
            // out of the dimension set.
            BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
            Set<String> dimFields = tb.getColsByDataType(new BizDataType[]{ BizDataType.DIM });
            dimFields.remove("costelement");
            dimFields.remove("costsubelement");
            dimFieldSet.addAll(dimFields);
        } else {
            Set<BizDataType> bizDataTypeSet = new HashSet();
            bizDataTypeSet.add(BizDataType.DIM);
            Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
            // The old model's DIM fields are copied into a fresh set, so later additions here
            // leave the loaded map's set untouched.
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // This fallback list applies to either branch whenever that branch yields no field.
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("lot");
            dimFieldSet.add("owner");
            dimFieldSet.add("invtype");
            dimFieldSet.add("material");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("project");
            dimFieldSet.add("assist");
            dimFieldSet.add("location");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }
        return dimFieldSet;
    }

    /**
     * 获取扩展核算维度字段
     */
    public static Set<String> getExDimField() {
        Set<String> exDimFieldSet = new HashSet(16);
        // Keeps only dimensions outside the fixed standard set; when getDimField fell back to its
        // default list, the result is empty.
        Set<String> dimFieldSet = getDimField();
        exDimFieldSet.addAll(dimFieldSet);
        exDimFieldSet.remove("storageorgunit");
        exDimFieldSet.remove("lot");
        exDimFieldSet.remove("owner");
        exDimFieldSet.remove("invtype");
        exDimFieldSet.remove("material");
        exDimFieldSet.remove("ownertype");
        exDimFieldSet.remove("project");
        exDimFieldSet.remove("assist");
        exDimFieldSet.remove("location");
        exDimFieldSet.remove("invstatus");
        exDimFieldSet.remove("warehouse");
        exDimFieldSet.remove("mversion");
        exDimFieldSet.remove("tracknumber");
        exDimFieldSet.remove("configuredcode");
        return exDimFieldSet;
    }

    /**
     * 获取标准成本采购差异余额模型的核算维度字段
     */
    public static Set<String> getStdDimField() {
        Set<String> dimFieldSet = new HashSet();
        // 适配新的标准成本余额表
        if (isNewBalance()) {
            // Same split as in getDimField, applied to the standard cost balance table.
            BalanceTB tb = BalanceTB.getBalanceTB("cal_standcost_bal");
            Set<String> dimFields = tb.getColsByDataType(new BizDataType[]{ BizDataType.DIM });
            dimFields.remove("costelement");
            dimFields.remove("costsubelement");
            dimFieldSet.addAll(dimFields);
        } else {
            Set<BizDataType> bizDataTypeSet = new HashSet();
            bizDataTypeSet.add(BizDataType.DIM);
            Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_purpricediffmodel", bizDataTypeSet);
            dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        }
        // Same fallback as getDimField, except that tracknumber is not in it.
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("lot");
            dimFieldSet.add("owner");
            dimFieldSet.add("invtype");
            dimFieldSet.add("material");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("project");
            dimFieldSet.add("assist");
            dimFieldSet.add("location");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
        }
        return dimFieldSet;
    }

    /**
     * 获取所有核算维度字段
     */
    public static Set<String> getAllDimField() {
        Set<String> dimFieldSet = getDimField();
        // getDimField builds a new set on every call, so adding costaccount here changes no shared
        // state.
        dimFieldSet.add("costaccount");
        return dimFieldSet;
    }

    /**
     * 获取标准成本采购差异余额模型的全部核算维度字段
     */
    public static Set<String> getAllStdDimField() {
        Set<String> dimFieldSet = getStdDimField();
        dimFieldSet.add("costaccount");
        return dimFieldSet;
    }

    /**
     * 判断是否适合新的余额表
     */
    public static boolean isNewBalance() {
    	// Remote call into the fi/cal CalBalanceService, repeated on each dimension lookup because
    	// nothing caches the answer.
    	return (boolean)DispatchServiceHelper.invokeBizService("fi", "cal", 
				"CalBalanceService", "isNewPeriodBal", new Object[] {});
    }

    /**
     * Columns are sorted by name so callers get a stable order. Example: DIM and MAIN columns
     * material, costelement and lot with hasElement false sort to costelement, lot, material and
     * return lot,material. At least one column must remain, since substring(0, -1) on an empty
     * builder throws.
     */
    public static String getDimFields(boolean hasElement) {
        BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
        Set<String> dimFields = tb.getColsByDataType(new BizDataType[]{BizDataType.DIM, BizDataType.MAIN});
        List<String> dimList = new ArrayList<>(dimFields);
        Collections.sort(dimList);

        StringBuilder fields = new StringBuilder();
        for (String field : dimList) {
            if (!hasElement && ("costelement".equals(field) || "costsubelement".equals(field)))
                continue;
            fields.append(field).append(",");
        }
        return fields.substring(0, fields.length() - 1);
    }

    public static List<String> getDimFieldList(boolean hasElement) {
        // Returns a new modifiable list split from the same sorted string, so callers may add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(getDimFields(hasElement).split(",")));
    }

    /**
     * Keeps the full sorted column set but replaces the cost element columns with a constant 0
     * under their own names, e.g. 0 as costelement,lot,material, so a grouped query still exposes
     * every column name.
     */
    public static String getDimFields4Group() {
        BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
        Set<String> dimFields = tb.getColsByDataType(new BizDataType[]{BizDataType.DIM, BizDataType.MAIN});
        List<String> dimList = new ArrayList<>(dimFields);
        Collections.sort(dimList);

        StringBuilder fields = new StringBuilder();
        for (String field : dimList) {
            if ("costelement".equals(field) || "costsubelement".equals(field)) {
                fields.append("0 as ").append(field).append(",");
            } else {
                fields.append(field).append(",");
            }
        }
        return fields.substring(0, fields.length() - 1);
    }



    //只获取成本账余额模型的核算维度
    public static Set<String> getBalanceDimField() {
        // Unlike getDimField, always reads the older cal_balancemodel whatever isNewBalance
        // reports, and adds costaccount itself.
        Set<String> dimFieldSet = new HashSet();
        Set<BizDataType> bizDataTypeSet = new HashSet();
        bizDataTypeSet.add(BizDataType.DIM);
        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
        dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("lot");
            dimFieldSet.add("owner");
            dimFieldSet.add("invtype");
            dimFieldSet.add("material");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("project");
            dimFieldSet.add("assist");
            dimFieldSet.add("location");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }
        dimFieldSet.add("costaccount");
        return dimFieldSet;
    }


    /**
     * 执行启用/禁用更新余额规则操作
     * @param operater 操作标识
     * @param pks 主键
     */
    public static void updateBalRuleStatus(String operater, List<String> pks){
        OperateOption option = OperateOption.create();
        // operater is the operation key run on bal_balanceupdaterule for all pks at once; any
        // failure raises one generic localized error without the result's details.
        OperationResult operResult = OperationServiceHelper.executeOperate(operater, "bal_balanceupdaterule", pks.toArray(), option);
        if (!operResult.isSuccess()) {
            String errorMsg = ResManager.loadKDString("启用/禁用余额更新规则出现异常，请联系管理员。", "CalBalanceModelHelper_0", "fi-cal-common");
            throw new KDBizException(errorMsg);
        }
    }
}
