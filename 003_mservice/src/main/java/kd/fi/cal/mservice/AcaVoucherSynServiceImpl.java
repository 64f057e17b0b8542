/*
 * Records or removes the link between general ledger vouchers and actual cost records for one cost
 * account, and reports a status and message for each request row. voucherSynProcess validates the
 * rows and loads the matching cost records once into a map keyed by cost account and business bill
 * id. It then either writes voucher ids back with writeBackVoucherToRecord or clears them with
 * deleteCalVoucherAndUpdateRecord. Each of those judges every row in memory first, then runs the
 * collected writes in one new transaction in batches of 100. The cal_voucher rows saved on create
 * carry voucher source "E", and the delete path only clears records whose cal_voucher row has that
 * source. Afterwards domain balances are refreshed for the queried records when DomainBalHelper
 * asks for it.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.mservice.api.AcaVoucherSynService;

/**
 * 实际成本记账凭证业务对接服务实现类
 *
 */
public class AcaVoucherSynServiceImpl implements AcaVoucherSynService {

    private static final Log logger = LogFactory.getLog(AcaVoucherSynServiceImpl.class);
    /**
     * Operation type "0" links vouchers to cost records and deleteType "1" unlinks them;
     * checkParams refuses any other value when at least one row is passed.
     */
    private static final String creatType = "0";

    private static final String deleteType = "1";

    /**
     * Returns result maps in request order, each with "billNo", "status" ("1" accepted or nothing
     * to do, "0" refused) and "msg". When validation fails, the list holds a single failure map
     * instead.
     */
    @Override
    public List<Map<String, String>> voucherSynProcess(String operateType, Long costAccountId, List<Map<String, String>> paramList) {
        long start = System.currentTimeMillis();
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess param,operateType==>{},costAccountId==>{},paramList==>{}",
                operateType, costAccountId, paramList);
        List<Map<String, String>> returnList = new ArrayList<>(paramList.size());
        // 1.校验必填参数
        if (!checkParams(operateType, costAccountId, paramList, returnList)) {
            // Validation stops at the first incomplete row, so no record is read or changed when
            // any row lacks a required value.
            return returnList;
        }
        // 2.查询实际成本记录单（这是直接按照单据id查询，可以缩小查询范围）
        QFilter filter = buildFilter(costAccountId, paramList);
        // Only records of this cost account whose business bill id appears in the request are
        // loaded, and the columns listed are all that later steps read.
        DynamicObjectCollection costRecords = QueryServiceHelper.query(
                "cal_costrecord", "id,calorg,costaccount,vouchertype,dischargetype,bizbillid,isfivoucher,fivouchernum,fivoucherid", new QFilter[]{filter});
        Map<String, DynamicObject> costRecordMap = new HashMap<>(costRecords.size());
        Set<Long> allBillIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            // The key joins the cost account and the business bill id with "@", e.g. "100@200";
            // both paths rebuild it from costAccountId and each row's bizBillId. If two records
            // share a key, the one iterated last is kept.
            costRecordMap.put(costRecord.getString("costaccount") + "@" + costRecord.getString("bizbillid"), costRecord);
            // Holds record ids, not business bill ids, for every queried record, including those
            // whose row is later refused; the balance refresh uses this set.
            allBillIds.add(costRecord.getLong("id"));
        }
        // 3.成本反写
        if (creatType.equals(operateType)) {
            // 查询凭证
            List<Long> voucherIds = paramList.stream().map(r -> Long.parseLong(r.get("voucherId"))).collect(Collectors.toList());
            // checkParams has already required voucherId on every create row, so parsing fails
            // here only on a non-numeric value. Vouchers are loaded in one query and indexed by id
            // so each row can check that its voucher exists.
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,period,period.periodyear as periodyear,period.periodnumber as periodnumber,createtime", new QFilter[]{new QFilter("id", "in", voucherIds)});
            Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherIds.size());
            for (DynamicObject voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher);
            }
            writeBackVoucherToRecord(returnList, costAccountId, paramList, costRecordMap, voucherMap);
            // The refresh runs only after writeBackVoucherToRecord has closed its transaction; an
            // exception thrown there propagates and skips it.
            boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
            if (needUpdateDomainBal) {
                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                balanceOpInvoker.invokeCostRecordUpdateBalOp(allBillIds, null);
            }
            logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}", System.currentTimeMillis() - start, returnList);
            return returnList;
        }
        // 4.成本反写凭证删除
        if (deleteType.equals(operateType)) {
            List<Long> recordIds = costRecords.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Maps each record id to the source of its cal_voucher row. If a record has several
            // rows the last one read wins, and a record without one maps to null.
            DynamicObjectCollection calVoucher = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource", new QFilter[]{new QFilter("costrecordid", "in", recordIds)});
            Map<Long, String> voucherSourceMap = new HashMap<>(calVoucher.size());
            for (DynamicObject dynamicObject : calVoucher) {
                voucherSourceMap.put(dynamicObject.getLong("costrecordid"), dynamicObject.getString("vouchersource"));
            }
            deleteCalVoucherAndUpdateRecord(returnList, costAccountId, paramList, costRecordMap, voucherSourceMap);
        }
        // Reached after the delete branch, because the create branch returns with its own refresh.
        boolean needUpdateDomainBal = new DomainBalHelper().needUpdateDomainBal();
        if (needUpdateDomainBal) {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.invokeCostRecordUpdateBalOp(allBillIds, null);
        }
        logger.info("AcaVoucherSynServiceImpl voucherSynProcess time consuming==>{},return result==>{}", System.currentTimeMillis() - start, returnList);
        return returnList;
    }

    /**
     * 成本反写到实际成本记录单
     *
     * @param returnList      返回结果
     * @param costAccountId   成本账簿id
     * @param paramList       接口传参
     * @param costRecordMap   实际成本记录单数据集合
     * @param voucherMap      凭证集合
     */
    private void writeBackVoucherToRecord(List<Map<String, String>> returnList, Long costAccountId, List<Map<String, String>> paramList,
                                          Map<String, DynamicObject> costRecordMap, Map<Long, DynamicObject> voucherMap) {
        // Rows are only collected inside the loop, so a success entry is added to the results
        // before the database write that backs it runs.
        List<Object[]> updateParam = new ArrayList<>(paramList.size());
        List<DynamicObject> calVoucherList = new ArrayList<>(paramList.size());
        // For two request rows with the same bizBillId, the first row is accepted and the second
        // is refused.
        Set<Long> writtenRecordIds = new HashSet<>(16);
        for (Map<String, String> param : paramList) {
            Map<String, String> returnMap = new HashMap<>(1);
            returnMap.put("billNo", param.get("billNo"));
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if (record == null) {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录。", "AcaVoucherSynServiceImpl_4", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            // The flag is read once before any update, so a record already written earlier in this
            // request is rejected the same way.
            if (record.getBoolean("isfivoucher") || writtenRecordIds.contains(record.getLong("id"))) {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("当前单据已生成凭证，不允许重复生成。", "AcaVoucherSynServiceImpl_2", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            Long voucherId = Long.parseLong(param.get("voucherId"));
            if (!voucherMap.containsKey(voucherId)) {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的总账凭证。", "AcaVoucherSynServiceImpl_10", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            writtenRecordIds.add(record.getLong("id"));
            // The array order matches the update statement's placeholders: voucher id, voucher
            // number, record id.
            updateParam.add(new Object[]{voucherId, param.get("voucherNum"), record.getLong("id")});
            // A cal_voucher row is built only if the voucher was found in gl_voucher. Rows whose
            // voucher is missing were rejected above.
            buildCalVoucher(calVoucherList, param, record, voucherMap);

            returnMap.put("status", "1");
            returnMap.put("msg", ResManager.loadKDString("凭证反写成功", "AcaVoucherSynServiceImpl_3", "fi-cal-mservice", new Object[0]));
            returnList.add(returnMap);
        }
        // requiresNew runs the writes apart from any caller transaction. On an exception it is
        // marked for rollback and the exception is rethrown, so the caller never receives the
        // prepared results; close in finally ends it either way.
        TXHandle tx = TX.requiresNew();
        try {
            if (!updateParam.isEmpty()) {
                // Partitioning gives batches of at most 100 rows, e.g. 250 rows become three
                // executeBatch calls of 100, 100 and 50.
                List<List<Object[]>> splitList = Lists.partition(updateParam, 100);
                // Both voucher flags are set together with the ledger voucher id and number.
                String updateSql = "update t_cal_calcostrecord set fisfivoucher = '1',fisvoucher = '1',ffivoucherid = ?,ffivouchernum = ? where fid = ?";
                for (List<Object[]> list : splitList) {
                    DB.executeBatch(DBRoute.of("cal"), updateSql, list);
                }
            }
            if (!calVoucherList.isEmpty()) {
                List<List<DynamicObject>> splitList = Lists.partition(calVoucherList, 100);
                for (List<DynamicObject> list : splitList) {
                    // Each save stores up to 100 new cal_voucher objects inside the same
                    // transaction as the record updates.
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                }
            }

        } catch (Exception e) {
            tx.markRollback();
            logger.info("实际成本凭证反写发生异常==>{}", e);
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * 删除核算凭证，同时反写实际成本记录单数据
     *
     * @param returnList    返回结果
     * @param costAccountId 成本账簿id
     * @param paramList      接口传参
     * @param costRecordMap  实际成本记录单数据集合
     * @param voucherSourceMap  核算凭证数据集合
     */
    private void deleteCalVoucherAndUpdateRecord(List<Map<String, String>> returnList, Long costAccountId, List<Map<String, String>> paramList,
                                                 Map<String, DynamicObject> costRecordMap, Map<Long, String> voucherSourceMap) {
        // Holds only the ids of records whose link will be cleared, and each one-element array
        // serves as the parameter for both statements below.
        List<Object[]> updateParam = new ArrayList<>(paramList.size());
        for (Map<String, String> param : paramList) {
            Map<String, String> returnMap = new HashMap<>(1);
            returnMap.put("billNo", param.get("billNo"));
            DynamicObject record = costRecordMap.get(costAccountId.toString() + "@" + param.get("bizBillId"));
            if (record == null) {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("未找到对应的核算成本记录。", "AcaVoucherSynServiceImpl_8", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            // A record that never had a voucher is reported with status "1", because there is
            // nothing to remove.
            if (!record.getBoolean("isfivoucher")) {
                returnMap.put("status", "1");
                returnMap.put("msg", ResManager.loadKDString("当前核算成本记录未生成凭证。", "AcaVoucherSynServiceImpl_5", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            String voucherSource = voucherSourceMap.get(record.getLong("id"));
            // Only links made by the write-back path, which stores source "E", may be removed. A
            // record with no cal_voucher row yields null and is refused as well.
            if (!"E".equals(voucherSource)) {
                returnMap.put("status", "0");
                returnMap.put("msg", ResManager.loadKDString("存货核算中当前凭证不为成本反写生成，不支持删除。", "AcaVoucherSynServiceImpl_6", "fi-cal-mservice", new Object[0]));
                returnList.add(returnMap);
                continue;
            }
            updateParam.add(new Object[]{record.getLong("id")});
            returnMap.put("status", "1");
            returnMap.put("msg", ResManager.loadKDString("删除凭证成功", "AcaVoucherSynServiceImpl_7", "fi-cal-mservice", new Object[0]));
            returnList.add(returnMap);
        }
        TXHandle tx = TX.requiresNew();
        try {
            if (!updateParam.isEmpty()) {
                List<List<Object[]>> splitList = Lists.partition(updateParam, 100);
                String updateRecordSql = "update t_cal_calcostrecord set fisfivoucher = '0',fisvoucher = '0',ffivoucherid = 0,ffivouchernum = ' ' where fid = ?";
                String deleteCalVoucherSql = "delete from t_cal_voucher where fcostrecordid = ?";
                for (List<Object[]> listParam : splitList) {
                    // Within each batch of up to 100, the records are reset before their
                    // cal_voucher rows are deleted, both inside the same new transaction that is
                    // rolled back on an exception.
                    DB.executeBatch(DBRoute.of("cal"), updateRecordSql, listParam);
                    DB.executeBatch(DBRoute.of("cal"), deleteCalVoucherSql, listParam);

                }
            }
        } catch (Exception e) {
            tx.markRollback();
            logger.info("实际成本凭证删除发生异常==>{}", e);
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * 构建核算凭证对象
     * @param calVoucherList 返回结果
     * @param param     接口传参
     * @param record        实际成本记录单
     * @param voucherMap    凭证信息map
     */
    private void buildCalVoucher(List<DynamicObject> calVoucherList, Map<String, String> param, DynamicObject record, Map<Long, DynamicObject> voucherMap) {
        DynamicObject voucher = voucherMap.get(Long.parseLong(param.get("voucherId")));
        if (voucher != null) {
            DynamicObject calVoucher = BusinessDataServiceHelper.newDynamicObject("cal_voucher");
            calVoucher.set("costaccount_id", record.getLong("costaccount"));
            calVoucher.set("calorg_id", record.getLong("calorg"));
            calVoucher.set("costrecordid", record.getLong("id"));
            calVoucher.set("vouchertype", record.get("vouchertype"));
            calVoucher.set("dischargetype", record.getString("dischargetype"));
            // Year, period number and period id come from the ledger voucher's period, not from
            // the cost record.
            calVoucher.set("year", voucher.get("periodyear"));
            calVoucher.set("period", voucher.get("periodnumber"));
            calVoucher.set("periodid", voucher.get("period"));
            calVoucher.set("voucherid", voucher.getLong("id"));
            calVoucher.set("createtime", voucher.get("createtime"));
            calVoucher.set("vouchernum", param.get("voucherNum"));
            // createmode 0 and source "E" mark the row as made by this service, and
            // deleteCalVoucherAndUpdateRecord requires that "E".
            calVoucher.set("createmode", 0);
            calVoucher.set("vouchersource", "E");
            calVoucherList.add(calVoucher);
        }
    }

    /**
     * 构建查询过滤器
     *
     * @param costAccountId 成本账簿id
     * @param paramList     接口传参
     * @return 查询过滤器
     */
    private QFilter buildFilter(Long costAccountId, List<Map<String, String>> paramList) {
        // Every row's bizBillId must be numeric, or parseLong throws before any query runs.
        // Duplicate ids stay in the list.
        List<Long> bizBillIds = new ArrayList<>(paramList.size());
        for (Map<String, String> map : paramList) {
            bizBillIds.add(Long.parseLong(map.get("bizBillId")));
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bizbillid", "in", bizBillIds);
        return filter;
    }

    /**
     * 参数校验
     *
     * @param operateType   操作类型
     * @param costAccountId 成本账簿id
     * @param paramList     接口传参
     * @param returnList    返回结果
     * @return true:校验通过，false:校验不通过
     */
    private boolean checkParams(String operateType, Long costAccountId, List<Map<String, String>> paramList, List<Map<String, String>> returnList) {
        // Both checks share one map, which is added at most once because each check returns right
        // after adding it. The map has no billNo key.
        Map<String, String> map = new HashMap<>(1);
        for (Map<String, String> param : paramList) {
            // operateType and costAccountId are tested inside the row loop, so an empty paramList
            // passes with any values.
            if ((!creatType.equals(operateType) && !deleteType.equals(operateType)) || costAccountId == null
                    || param.get("billNo") == null || param.get("bizBillId") == null || param.get("voucherNum") == null) {
                map.put("status", "0");
                map.put("msg", ResManager.loadKDString("必填参数不能为空，请检查参数。", "AcaVoucherSynServiceImpl_1", "fi-cal-mservice", new Object[0]));
                returnList.add(map);
                return false;
            }
            if (creatType.equals(operateType) && (param.get("voucherId") == null)) {
                map.put("status", "0");
                map.put("msg", ResManager.loadKDString("凭证反写时，凭证ID不能为空。", "AcaVoucherSynServiceImpl_9", "fi-cal-mservice", new Object[0]));
                returnList.add(map);
                return false;
            }
        }
        return true;
    }
}
