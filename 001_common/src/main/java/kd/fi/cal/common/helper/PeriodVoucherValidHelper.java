/*
 * Decides whether a cost accounting record may have a voucher generated or deleted, returning a
 * localized message that explains the refusal, or null when the record passes. The constructor
 * loads two lookups once: the current period of each cost account, and the entity numbers counted
 * as purchase or outsourcing documents. Each validator reads the account id, entity number and
 * flags from the record, picks a rule set by document kind, discharge type and writeoff type or
 * status, and compares the book date or writeoff date with the current period's begin or end date.
 * doValidate is the general entry and hands sales and other documents to doSaleIssueValidate and
 * doOtherValidate. The temp, discharge, carry-over and fee validators stand alone and share only
 * the two lookups.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.enums.DischargeTypeEnum;

/**
 * @description: 生成凭证校验，校验数据能否生成凭证
 */
public class PeriodVoucherValidHelper {

    /**
     * Current period of each cost account, keyed by account id. When a record's account id has no
     * entry, every validator that needs the period returns the "no current period" message instead
     * of comparing dates.
     */
    private Map<Long, DynamicObject> allCurPeriod = new HashMap<>();
    /**
     * Entity numbers that route a record into the purchase rules. It is filled in init and only
     * read by the validators.
     */
    private Set<String> purBills;//采购单据

    /**
     * 初始化当前期间及采购单据
     *
     * @param costAccountIdSet
     */
    public PeriodVoucherValidHelper(Set<Long> costAccountIdSet) {
        // Both lookups are taken once here, so every record validated by this instance is checked
        // against the same period snapshot; setAllCurPeriod is the only way to swap the periods
        // afterwards.
        init(costAccountIdSet);
    }

    private void init(Set<Long> costAccountIdSet) {
        // Periods are loaded only for the accounts in the given set, so a record whose account is
        // outside that set fails with the no-period message.
        allCurPeriod = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        // Merges the outsourcing entity numbers into the purchase set so that one contains check
        // covers both kinds of document.
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
    }

    /**
     * 校验入口，用于判断哪些数据能生成凭证
     *
     * @param costRecord        核算单据记录
     * @param isDeleteVoucher   是否删除凭证时触发的校验
     * @return
     */
    public String doValidate(DynamicObject costRecord, boolean isDeleteVoucher) {
        // costaccount may be a loaded object or a bare Long id; any other value leaves the id at
        // 0, and 0 is then looked up in the period map like any other key.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date writeoffTime = costRecord.getDate("writeoffdate");// 核销日期
        String dischargeType = costRecord.getString("dischargetype");// 冲回方式
        String writeoffType = costRecord.getString("writeofftype");// 核销类型
        Object bizEntityObject = costRecord.get("bizentityobject");// 单据类型
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");// 是否拆单生成
        String bizEntityObjectNumber = null;
        // The document type may be a loaded object or a plain number string; otherwise the number
        // stays null, which matches neither the purchase set nor the sales numbers and ends in
        // doOtherValidate.
        if (bizEntityObject instanceof DynamicObject) {
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        } else if (bizEntityObject instanceof String) {
            bizEntityObjectNumber = (String) bizEntityObject;
        }
        // Branch order matters: purchase and outsourcing documents are checked first, then sales
        // out and sales return, and all the rest go to doOtherValidate. Only the purchase branch
        // can fall through to the final null.
        if (purBills != null && purBills.contains(bizEntityObjectNumber)) {// 委外、采购单据
            //采购的凭证校验
            if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType) && issplitcreate) {//拆单生成的数据 冲回方式为“差额调整”时不能生成凭证
                return ResManager.loadKDString("生成正式凭证要求当冲回方式为“差额调整”时，不能是拆单生成。", "PeriodVoucherValidHelper_20", "fi-cal-common");
            }
            DynamicObject curPeriod = allCurPeriod.get(costAccountId);
            if (curPeriod == null) {// 未获取到当前期间
                return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
            }
            // Only begin-period and bill-come discharge reach the red-blue writeoff check. Records
            // with other discharge types skip straight to the book date check below.
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)
                    || DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {//月初一次冲回、单到冲回
                if ("A".equals(writeoffType)) {//红蓝核销，核销日期不能小于当前期间
                    Date beginDate = curPeriod.getDate("begindate");
                    // compareTo below zero means strictly earlier, so a writeoff date equal to the
                    // period begin date passes, while one a day earlier fails.
                    if (writeoffTime.compareTo(beginDate) < 0) {// 核销日期必须大于等于当前期间
                        // The same date failure gives a deletion-specific message when the check
                        // runs for voucher deletion.
                        if (isDeleteVoucher) {
                            return ResManager.loadKDString("冲回方式为月初一次冲回、单到冲回且核销类型为红蓝核销时，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_22", "fi-cal-common");
                        }
                        return ResManager.loadKDString("冲回方式为“月初一次冲回、单到冲回”且核销类型为“红蓝核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_0", "fi-cal-common");
                    }
                }
            }
            // The condition is false only for begin-period or bill-come discharge with writeoff
            // type "B". Trace: begin-period with "A" must pass both the writeoff date check above
            // and this book date check; begin-period with "B" checks only the writeoff date in the
            // else branch; difference adjustment with any type checks only the book date.
            if (!(DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)
                    || DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) || !"B".equals(writeoffType)) {//除了月初一次冲回、单到冲回且核销类型为发票核销之外其他的记录
                Date bizTime = costRecord.getDate("bookdate");
                Date beginDate = curPeriod.getDate("begindate");
                if (bizTime.compareTo(beginDate) < 0) {
                    if (isDeleteVoucher) {
                        return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_21", "fi-cal-common");
                    }
                    return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2", "fi-cal-common");
                }
            } else {//月初一次冲回、单到冲回且核销类型为发票核销
                Date beginDate = curPeriod.getDate("begindate");
                if (writeoffTime.compareTo(beginDate) < 0) {
                    if (isDeleteVoucher) {
                        return ResManager.loadKDString("冲回方式为月初一次冲回、单到冲回且核销类型为发票核销时，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_23", "fi-cal-common");
                    }
                    return ResManager.loadKDString("冲回方式为“月初一次冲回、单到冲回”且核销类型为“发票核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_15", "fi-cal-common");
                }
            }
        } else if ("im_saloutbill".equals(bizEntityObjectNumber) || "im_salreturnbill".equals(bizEntityObjectNumber)) {//销售出库单、销售退货单
            return doSaleIssueValidate(costRecord, isDeleteVoucher);
        } else {//其他单据
            return doOtherValidate(costRecord, isDeleteVoucher);
        }
        // Reached only by purchase records that passed every check, because both other branches
        // return directly.
        return null;
    }

    /**
     * 暂估凭证校验
     *
     * @param costRecord
     * @return
     */
    public String doTempValidate(DynamicObject costRecord) {
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date bookdate = costRecord.getDate("bookdate");// 记账日期
        // The period is looked up before any rule is matched, so a record with no current period
        // gets that message even if it would fail the filter rules anyway.
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if (curPeriod == null) {// 未获取到当前期间
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
        }
        // Estimate vouchers compare against the period end, not its begin date: the book date may
        // not fall after the current period, so a book date equal to the end date passes.
        Date endDate = curPeriod.getDate("enddate");
        String dischargeType = costRecord.getString("dischargetype");// 冲回方式
        String writeoffStatus = costRecord.getString("writeoffstatus");// 核销状态
        boolean isInitBill = costRecord.getBoolean("isinitbill");// 是否初始化单据
        boolean isContain = false;// 是否符合规则
        Object bizEntityObject = costRecord.get("bizentityobject");
        String bizEntityObjectNumber = null;
        if (bizEntityObject instanceof DynamicObject) {
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        } else if (bizEntityObject instanceof String) {
            bizEntityObjectNumber = (String) bizEntityObject;
        }
        // Records outside the purchase set never set isContain and always end with the filter-rule
        // message at the bottom.
        if (purBills != null && purBills.contains(bizEntityObjectNumber)) {// 采购单
            if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)) {// 差额调整
                return ResManager.loadKDString("冲回方式为“差额调整”时，不支持生成暂估凭证。", "PeriodVoucherValidHelper_6", "fi-cal-common");
            }
            // A status of "B" and an empty status are handled alike here. The two discharge
            // branches cannot both match, because the discharge type holds a single value.
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)
                    && ("B".equals(writeoffStatus) || "".equals(writeoffStatus))) {// 月初一次冲回且核销状态不是已核销
                isContain = true;
                if (bookdate.compareTo(endDate) > 0) {
                    return ResManager.loadKDString("冲回方式为“月初一次冲回”且核销状态为“未核销”时，记账日期必须小于等于当前期间。", "PeriodVoucherValidHelper_7", "fi-cal-common");
                }
            }
            // 单到冲回、未核销、初始化单据标识为否
            if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)
                    && ("B".equals(writeoffStatus) || "".equals(writeoffStatus))) {
                isContain = true;
                // Initialization bills still count as matching the rule, but they skip the end
                // date check; so an init bill booked after the period end passes.
                if (!isInitBill && bookdate.compareTo(endDate) > 0) {
                    return ResManager.loadKDString("冲回方式为“单到冲回”且核销状态为“未核销”且初始化单据标识为“否”时，记账日期必须小于等于当前期间。", "PeriodVoucherValidHelper_8", "fi-cal-common");
                }
            }
        }
        if (!isContain) {
            return ResManager.loadKDString("该记录不符合暂估凭证的过滤规则，不能生成暂估凭证。", "PeriodVoucherValidHelper_11", "fi-cal-common");
        }
        return null;
    }

    /**
     * 冲回凭证校验
     *
     * @param costRecord
     * @return
     */
    public String doDischargeValidate(DynamicObject costRecord) {
        // Discharge vouchers accept only purchase records that match one of two rules; anything
        // else gets the filter-rule message.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date writeoffTime = costRecord.getDate("writeoffdate");// 核销日期
        String dischargeType = costRecord.getString("dischargetype");// 冲回方式
        boolean isTempVoucher = costRecord.getBoolean("istempvoucher");// 是否生成暂估凭证
        String writeoffStatus = costRecord.getString("writeoffstatus");// 核销状态
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");// 是否拆单生成
        // 是否符合规则，都不满足，不能生成冲回凭证
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");// 单据类型
        String bizEntityObjectNumber = null;
        if (bizEntityObject instanceof DynamicObject) {
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        } else if (bizEntityObject instanceof String) {
            bizEntityObjectNumber = (String) bizEntityObject;
        }
        if (purBills != null && purBills.contains(bizEntityObjectNumber)) {// 采购单
            if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)) {// 差额调整
                return ResManager.loadKDString("冲回方式为“差额调整”时，不支持生成冲回凭证。", "PeriodVoucherValidHelper_9", "fi-cal-common");
            }
            // Only this rule needs the current period. That is why the period is looked up inside
            // the branch: a begin-period record can pass even when its account has no current
            // period.
            if (isTempVoucher && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)
                    && "A".equals(writeoffStatus)) {// 是否生成暂估凭证且单到冲回且核销状态为已核销
                isContain = true;
                DynamicObject curPeriod = allCurPeriod.get(costAccountId);
                if (curPeriod == null) {// 未获取到当前期间
                    return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
                }
                Date beginDate = curPeriod.getDate("begindate");
                // The writeoff date must be on or after the period begin date; an equal date
                // passes.
                if (writeoffTime.compareTo(beginDate) < 0) {// 核销日期必须大于等于当前期间
                    return ResManager.loadKDString("冲回方式为“单到冲回”且暂估标识为“是”且核销状态为“已核销”时，核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_1", "fi-cal-common");
                }
            }
            // Begin-period discharge that is not split-created matches with no date check at all.
            // Split-created records of this kind fall to the filter-rule message.
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType) && !issplitcreate) {// 月初一次冲回且不是拆单生成
                isContain = true;
            }
        }
        if (!isContain) {
            return ResManager.loadKDString("该记录不符合冲回凭证的过滤规则，不能生成冲回凭证。", "PeriodVoucherValidHelper_12", "fi-cal-common");
        }
        return null;
    }

    /**
     * 销售出库，校验记账日期大于等于当前期间
     *
     * @param costRecord
     * @param isDeleteVoucher 是否删除凭证时触发的校验
     * @return
     */
    public String doSaleIssueValidate(DynamicObject costRecord, boolean isDeleteVoucher) {
        // Same book date check as doOtherValidate, with the same messages; doValidate sends sales
        // out and sales return records here.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date bizTime = costRecord.getDate("bookdate");// 记账日期
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if (curPeriod == null) {// 未获取到当前期间
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
        }
        Date beginDate = curPeriod.getDate("begindate");
        // A book date earlier than the period begin fails, and when deleting, the message forbids
        // deleting vouchers of an already closed period.
        if (bizTime.compareTo(beginDate) < 0) {// 记账日期必须大于等于当前期间
            if (isDeleteVoucher) {
                return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_21", "fi-cal-common");
            }
            return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2", "fi-cal-common");
        }
        return null;
    }

    /**
     * 销售结转、核销状态为已核销、核销类型为发票核销的数据，校验核销日期大于等于当前期间
     *
     * @param costRecord
     * @param isDeleteVoucher 是否删除凭证时触发的校验
     * @return
     */
    public String doSaleCarryOverValidate(DynamicObject costRecord, boolean isDeleteVoucher) {
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date writeOffDate = costRecord.getDate("writeoffdate");
        // The period is looked up before the document kind is checked, so a missing period is
        // reported first, even for records that are not sales documents.
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if (curPeriod == null) {// 未获取到当前期间
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
        }
        Date beginDate = curPeriod.getDate("begindate");
        String writeoffStatus = costRecord.getString("writeoffstatus");// 核销状态
        String writeoffType = costRecord.getString("writeofftype");// 核销类型
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");// 单据类型
        String bizEntityObjectNumber = null;
        if (bizEntityObject instanceof DynamicObject) {
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        } else if (bizEntityObject instanceof String) {
            bizEntityObjectNumber = (String) bizEntityObject;
        }
        // All three must hold: a sales out or return document, writeoff status "A" and writeoff
        // type "B". A sales record with status "B" therefore gets the filter-rule message, not a
        // date error.
        if (("im_saloutbill".equals(bizEntityObjectNumber) || "im_salreturnbill".equals(bizEntityObjectNumber))
                && "A".equals(writeoffStatus) && "B".equals(writeoffType)) {// 销售出库单或销售退货单且核销状态为已核销且核销类型为发票核销
            isContain = true;
            // The writeoff date, not the book date, decides here; one equal to the begin date
            // passes.
            if (writeOffDate.compareTo(beginDate) < 0) {// 核销日期必须大于等于当前期间
                if (isDeleteVoucher) {
                    return ResManager.loadKDString("核销日期小于核算当前期间，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_25", "fi-cal-common");
                }
                return ResManager.loadKDString("核销日期必须大于等于当前期间。", "PeriodVoucherValidHelper_3", "fi-cal-common");
            }
        }
        if (!isContain) {
            return ResManager.loadKDString("该记录不符合结转凭证的过滤规则，不能生成结转凭证。", "PeriodVoucherValidHelper_13", "fi-cal-common");
        }
        return null;
    }

    /**
     * 费用凭证，校验记账日期大于等于当前期间
     *
     * @param costRecord
     * @param isDeleteVoucher 是否删除凭证时触发的校验
     * @return
     */
    public String doFeeValidate(DynamicObject costRecord, boolean isDeleteVoucher) {
        // Fee vouchers accept only purchase records that are not difference adjustment, not
        // split-created and have calbilltype "IN"; each other record gets the filter-rule message.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date bizTime = costRecord.getDate("bookdate");// 记账日期
        String dischargeType = costRecord.getString("dischargetype");// 冲回方式
        boolean issplitcreate = costRecord.getBoolean("issplitcreate");// 是否拆单生成
        String calbilltype = costRecord.getString("calbilltype");// 核算单类型
        // 都不满足，不能生成费用凭证
        boolean isContain = false;
        Object bizEntityObject = costRecord.get("bizentityobject");// 单据类型
        String bizEntityObjectNumber = null;
        if (bizEntityObject instanceof DynamicObject) {
            bizEntityObjectNumber = ((DynamicObject) bizEntityObject).getString("number");
        } else if (bizEntityObject instanceof String) {
            bizEntityObjectNumber = (String) bizEntityObject;
        }
        if (purBills != null && purBills.contains(bizEntityObjectNumber)) {// 采购单
            if (!DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType) && !issplitcreate && "IN".equals(calbilltype)) {// 不是差额调整且不是拆单生成且是入库核算单
                isContain = true;
                // The period is needed only once the record matches, so a non-matching record
                // reports the filter-rule message, not the missing period.
                DynamicObject curPeriod = allCurPeriod.get(costAccountId);
                if (curPeriod == null) {// 未获取到当前期间
                    return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
                }
                Date beginDate = curPeriod.getDate("begindate");
                // Same begin-date rule as the other validators: a book date earlier than the
                // period begin fails, an equal one passes.
                if (bizTime.compareTo(beginDate) < 0) {// 记账日期必须大于等于当前期间
                    if (isDeleteVoucher) {
                        return ResManager.loadKDString("冲回方式不等于差额调整时，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_24", "fi-cal-common");
                    }
                    return ResManager.loadKDString("冲回方式不等于“差额调整”时，记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_4", "fi-cal-common");
                }
            }
        }
        if (!isContain) {
            return ResManager.loadKDString("该记录不符合费用凭证的过滤规则，不能生成费用凭证。", "PeriodVoucherValidHelper_14", "fi-cal-common");
        }
        return null;
    }

    /**
     * 其他单据，校验记账日期大于等于当前期间
     *
     * @param costRecord
     * @param isDeleteVoucher 是否删除凭证时触发的校验
     * @return
     */
    public String doOtherValidate(DynamicObject costRecord, boolean isDeleteVoucher) {
        // Fallback used by doValidate for any document that is neither purchase nor sales; unlike
        // the fee and discharge validators it has no filter rule, so every record with a current
        // period reaching it is judged only on its book date.
        Object costAccount = costRecord.get("costaccount");
        long costAccountId = 0L;
        if (costAccount instanceof DynamicObject) {
            costAccountId = ((DynamicObject) costAccount).getLong("id");
        } else if (costAccount instanceof Long) {
            costAccountId = (Long) costAccount;
        }
        Date bizTime = costRecord.getDate("bookdate");// 记账日期
        DynamicObject curPeriod = allCurPeriod.get(costAccountId);
        if (curPeriod == null) {// 未获取到当前期间
            return ResManager.loadKDString("未获取到成本账簿的当前期间。", "PeriodVoucherValidHelper_5", "fi-cal-common");
        }
        Date beginDate = curPeriod.getDate("begindate");
        // The comparison is strict, so a book date equal to the period begin date passes.
        if (bizTime.compareTo(beginDate) < 0) {// 记账日期必须大于等于当前期间
            if (isDeleteVoucher) {
                return ResManager.loadKDString("凭证来源系统为存货核算，不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_21", "fi-cal-common");
            }
            return ResManager.loadKDString("记账日期必须大于等于当前期间。", "PeriodVoucherValidHelper_2", "fi-cal-common");
        }
        return null;
    }

    /**
     * Returns the field itself, so changes the caller makes to this map affect later validations
     * on this instance.
     */
    public Map<Long, DynamicObject> getAllCurPeriod() {
        return allCurPeriod;
    }

    /**
     * Replaces the periods used by every validator; purBills stays as loaded. An account id
     * missing from the new map makes its records fail with the no-period message.
     */
    public void setAllCurPeriod(Map<Long, DynamicObject> allCurPeriod) {
        this.allCurPeriod = allCurPeriod;
    }
}
