package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for the cost summary query. It sets filter defaults from the user's org and cost
 * account, validates the range filters, and loads balance rows on query or refresh. It also allows
 * export and delete of the generated bills only for the default period.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    // 生单权限点
    private static final String EXPORT_BILL = "08Q=15+7DA21";
    // 删除生成单据权限点
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";

    private static final String QUERY = "query";
    private static final String REFRESH = "refresh";
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";
    private static final String CALORG = "calorgfilter";
    private static final String COSTACCOUNT = "costaccountfilter";
    private static final String PERIOD = "periodfilter";
    private static final String STORAGEORG = "storageorgunitfilter";
    private static final String WAREHOUSE = "warehousefilter";
    private static final String LOCATION = "locationfilter";
    private static final String MATERIALFROM = "materialfrom";
    private static final String MATERIALTO = "materialto";
    private static final String CURRENCY = "currencyfilter";
    private static final String ISEXCEDATA = "isexcedata";
    private static final String QUANTITY = "quantityfilter";
    private static final String AMOUNT = "amountfilter";
    private static final String AFTERAMOUNT = "afteramount";
    private static final String SUMTYPE = "sumType";
    private static final String QFILTER = "qfilter";
    private static final String EXPORTFLAG = "exportflag";
    private static final String ISEXPORTBILL = "isexportbill";
    private static final String AMT_PRECISION = "amtPrecision";
    private static final String LOT = "lotfilter";
    private static final String PROJECT = "projectfilter";
    private static final String CONFIGUREDCODE = "configuredcodefilter";
    //财务核算用途
    private static final String CALRANGE = "calrangefilter";
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    /**
     * 单次查询笔数
     */
    private static final String PARTITIONSIZE = "partitionsize";

    private static final String[] fields2 = {"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "margin"};
    private static final int BATCHSIZE = 1000;

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    private static final String[] special = {"material", "ownertype"};

    //进度条参数
    private static final String BAR_KEY = "processbar_key";

    /**
     * Fixed once at class load: CalBalanceModelHelper.isNewBalance() selects "cal_bal", otherwise
     * "cal_balance".
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, CALORG, COSTACCOUNT, PERIOD, STORAGEORG, WAREHOUSE, LOCATION,
                "billtype", MATERIALFROM, MATERIALTO, CALRANGE);
        // Hyperlinks on the entry grid lead to the linked cost adjustment bills; the progress bar
        // listener is registered as well.
        EntryGrid entyrGrid = this.getView().getControl("entryentity");
        entyrGrid.addHyperClickListener(this);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * Names with no control on the form are skipped.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // 【成本调整单（根据业务单据）】;【成本领料调整单】;【成本调整单（根据历史数据）】
        if ("costadjustbillno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            String costadjustbillids = (String) this.getModel().getValue("costadjustbillids", rowIndex);
            String costadjustbillids_tag = (String) this.getModel().getValue("costadjustbillids_tag", rowIndex);
            //优先使用 costadjustbillids_tag 中的单据ID
            costadjustbillids = ! StringUtils.isEmpty(costadjustbillids_tag) ? costadjustbillids_tag : costadjustbillids;
            Set<Long> ids = new HashSet<Long>(16);
            Long singleId = null;
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            // The ids are comma-separated. Empty segments are skipped and zero ids are never
            // linked, so a cell like ",0,15" links only bill 15. The set drops duplicate ids.
            for (String s : costadjustbillids.split(",")) {
                if (! StringUtils.isEmpty(s)) {
                    Long id = Long.parseLong(s);
                    singleId = id;
                    if (id != 0) {
                        linkQueryPkIdCollection.addLinkQueryPkId(id);
                        ids.add(id);
                    }
                }
            }

            // Nothing opens when every segment was empty or zero.
            if (ids.isEmpty()) {
                return;
            }
            // A single distinct id opens that bill directly in edit mode. Two or more open the
            // list, restricted to exactly those ids.
            if (ids.size() == 1 && singleId != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("cal_costadjust_subentity");
                param.setPkId(singleId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.EDIT);
                getView().showForm(param);
            } else {
                ListShowParameter showParameter = new ListShowParameter();

                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                //设置默认过滤条件
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));

                showParameter.setBillFormId("cal_costadjust_subentity");
                showParameter.setAppId("cal");
                //设置关联查询的单据ID
                showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 给各个字段默认值
        long orgId = RequestContext.get().getOrgId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        this.getPageCache().put("userId", String.valueOf(userId));
        this.getPageCache().put("orgId", String.valueOf(orgId));
        // 获取基于权限过滤后的成本计算组织
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
        // Default org rule: use the login org if the user has permission there, otherwise the
        // first permitted org. An empty list leaves the fields unset; a null list falls back to
        // the login org below.
        if (calorgList != null && calorgList.size() > 0) {
            if (calorgList.contains(orgId)) {
                // 赋默认值，刷新视图
                this.getModel().setValue(CALORG, orgId);
                this.getModel().setValue("mainorg", orgId);
            } else {
                this.getModel().setValue(CALORG, calorgList.get(0));
                this.getModel().setValue("mainorg", calorgList.get(0));
            }
            this.getView().updateView(CALORG);
            this.getView().updateView("mainorg");
        }
        // 未取得权限组织列表时默认当前组织
        if (calorgList == null) {
            this.getModel().setValue(CALORG, orgId);
            this.getModel().setValue("mainorg", orgId);
        }
        // 获取默认的成本账簿
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), Long.valueOf(orgId), "cal_excebalancesumlist");
        setCostAccountByCalOrg(calOrgId);
        // 展开过滤面板
        ((Container) getControl("flexpanelap1")).setCollapse(false);
        // 隐藏 advconap、flexpanelap
        this.getView().setVisible(false, "advconap");
        this.getView().setVisible(false, "flexpanelap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
    }

    @Override
    protected void afterSelScheme() {
        super.afterSelScheme();
        costAccountChange();
        periodChange();
    }

    @Override
    protected void afterAddScheme() {
        super.afterAddScheme();
    }

    /**
     * 设置成本核算组织对应的成本账簿
     *
     * @param calOrg 成本核算组织ID
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        //设置成本账簿
        if (costAccount != null) {
            // The policy currency is taken from the first returned row only.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=",
                costAccount.getLong("calpolicy")).toArray());
            this.getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
            if (coll != null && coll.size() > 0) {
                this.getModel().setValue(CURRENCY, coll.get(0).get("currency"));
            }
            if (costAccount.get("calsystem") != null) {
                this.getModel().setValue("calsystem", costAccount.get("calsystem"));
            }
            if (costAccount.get("calpolicy") != null) {
                this.getModel().setValue("calpolicy", costAccount.get("calpolicy"));
            }

            //设置会计期间
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            // With no current period the default is cached as "0", so any selected period counts
            // as non-default.
            long periodid = 0;
            if (period != null) {
                periodid = period.getLong("id");
                this.getModel().setValue(PERIOD, period.getPkValue());
            }
            //存储默认期间id到pageCache
            this.getPageCache().put("defaultperiodid", String.valueOf(periodid));

            //缓存币别和金额精度
            Long policyID = costAccount.getLong("calpolicy");
            // The currency id and its amount precision are cached as strings for use later in the
            // page.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");
            Long currencyid = currency.getLong("id");
            this.getPageCache().put(CURRENCY, currencyid.toString());
            this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
            // This must run after defaultperiodid is cached above, because periodChange compares
            // the selected period against it.
            periodChange();
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // 字段name
        String propertyName = property.getName();
        //获取行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (CALORG.equals(propertyName)) {
            calOrgChanged();
            // Calculation range is cleared after every org or cost account change, once the
            // dependent fields have been reset.
            this.getModel().setValue(CALRANGE, null);
        }

        else if (COSTACCOUNT.equals(propertyName)) {
            costAccountChange();
            this.getModel().setValue(CALRANGE, null);
        }

        else if (PERIOD.equals(propertyName)) {
            periodChange();
        }

        else if (MATERIALFROM.equals(propertyName)) {
            materialFromChange();
        }

        else if (ISEXCEDATA.equals(propertyName)) {
            qtyAndAmtChange();
        }

        else if (AFTERAMOUNT.equals(propertyName)) {
            afterAmountChange(rowIndex);
        }

        else if ("biztype".equals(propertyName)) {
            biztypeChange(e);
        }

        else if (STORAGEORG.equals(propertyName)) {
            storageOrgChanged();
        }

        else if (WAREHOUSE.equals(propertyName)) {
            warehouseChanged();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // 校验金额从、金额至、数量从，数量至
        if (source instanceof AmountEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((AmountEdit) source).getKey();
            if ("amtfrom".equals(key)) {
                // The value being posted comes from the event as text; the opposite bound is read
                // from the model.
                BigDecimal amtFrom = new BigDecimal((String) e.getValue());
                BigDecimal amtTo = (BigDecimal) this.getModel().getValue("amtto");
                amtFromToChanged(e, key, amtFrom, amtTo);
            } else if ("amtto".equals(key)) {
                BigDecimal amtFrom = (BigDecimal) this.getModel().getValue("amtfrom");
                BigDecimal amtTo = new BigDecimal((String) e.getValue());
                amtFromToChanged(e, key, amtFrom, amtTo);
            }
        } else if (source instanceof DecimalEdit) {
            String value = (String) e.getValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String key = ((DecimalEdit) source).getKey();
            if ("qtyfrom".equals(key)) {
                BigDecimal qtyFrom = new BigDecimal((String) e.getValue());
                BigDecimal qtyTo = (BigDecimal) this.getModel().getValue("qtyto");
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            } else if ("qtyto".equals(key)) {
                BigDecimal qtyFrom = (BigDecimal) this.getModel().getValue("qtyfrom");
                BigDecimal qtyTo = new BigDecimal((String) e.getValue());
                qtyFromToChanged(e, key, qtyFrom, qtyTo);
            }
        }

    }

    private void amtFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal amtFrom, BigDecimal amtTo) {
        // The change is cancelled only when both bounds are set and from exceeds to. For example,
        // from 100 with to 50 is rejected, while equal bounds pass. updateView puts the previous
        // value back on screen.
        if (amtFrom != null && amtTo != null && amtFrom.compareTo(amtTo) > 0) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("金额从必须大于等于金额至。", "ExceCostSummaryBillPlugin_29", "fi-cal-formplugin",
                new Object[0]);
            this.getView().showTipNotification(msg);
        }

    }

    private void qtyFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal qtyFrom, BigDecimal qtyTo) {
        // Same rule as for amounts, applied to the quantity range.
        if (qtyFrom != null && qtyTo != null && qtyFrom.compareTo(qtyTo) > 0) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("“数量从”必须大于等于“数量至”。", "ExceCostSummaryBillPlugin_40", "fi-cal-formplugin",
                new Object[0]);
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * 仓库变化事件
     * <li>默认设置 库位 为空
     */
    private void warehouseChanged() {
        this.getModel().setValue(LOCATION, null);
    }

    /**
     * 库存组织变化事件
     * <li>默认设置 仓库 为空
     */
    private void storageOrgChanged() {
        this.getModel().setValue(WAREHOUSE, null);
    }

    private void biztypeChange(PropertyChangedArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // An emptied biztype is put back to its old value, so a bill type can always be resolved.
        if (newValue == null || "".equals((String) newValue)) {
            this.getModel().setValue("biztype", oldValue, rowIndex);
        }
        String biztype = (String) this.getModel().getValue("biztype");
        QFilter q = null;
        // "A" selects the first bill type number; any other value selects the second.
        if (biztype.equals("A")) {
            q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
        } else {
            q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
        }
        Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
        this.getModel().setValue("billtype", billtypeId, rowIndex);
    }

    /**
     * 成本核算组织变化事件
     * <li>根据选定的成本核算组织对应成本账簿
     * <li>组织为空时清空成本账簿、币别和期间
     */
    private void calOrgChanged() {
        // Clearing the storage org raises its own change event, which clears the warehouse and
        // then the location.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
        // 清空库存组织
        this.getModel().setValue(STORAGEORG, null);
        if (calOrg != null) {
            this.getModel().setValue("mainorg", calOrg);
            setCostAccountByCalOrg((Long) calOrg.getPkValue());
        } else {
            // 清空成本账簿
            this.getModel().setValue(COSTACCOUNT, null);
            this.getModel().setValue(CURRENCY, null);
            this.getModel().setValue(PERIOD, null);
        }
    }

    private void afterAmountChange(int rowIndex) {
        BigDecimal afterAmount = (BigDecimal) this.getModel().getValue(AFTERAMOUNT, rowIndex);
        BigDecimal periodendactualcost = (BigDecimal) this.getModel().getValue("periodendactualcost", rowIndex);
        // margin = afteramount − periodendactualcost, e.g. 120 − 100 = 20.
        this.getModel().setValue("margin", afterAmount.subtract(periodendactualcost), rowIndex);
    }

    /**
     * 会计期间变化事件
     * <li>非默认期间时禁用生单和删除生成单据按钮
     */
    private void periodChange() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject period = entity.getDynamicObject(PERIOD);
        // An empty period is written back as null, and button state is left unchanged.
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }
        String defaultperiodid = this.getPageCache().get("defaultperiodid");
        long periodid = period.getLong("id");
        // Export and delete are disabled only when a default is cached and differs from the
        // selection. If no default is cached they stay enabled. isDefaultperiodid records the
        // outcome as "1" or "0".
        if (! StringUtils.isEmpty(defaultperiodid) && Long.parseLong(defaultperiodid) != periodid) {
            this.getView().setEnable(Boolean.FALSE, EXPORTBILL);
            this.getView().setEnable(Boolean.FALSE, DELETEBILL);
            this.getPageCache().put("isDefaultperiodid", "0");

        } else {
            this.getView().setEnable(Boolean.TRUE, EXPORTBILL);
            this.getView().setEnable(Boolean.TRUE, DELETEBILL);
            this.getPageCache().put("isDefaultperiodid", "1");
        }
    }

    /**
     * 成本账簿变化事件
     * <li>根据选定成本账簿对应的成本计算政策加载币别
     * <li>默认成本账簿的当前会计期间
     */
    private void costAccountChange() {
        DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // Without a cost account, every field derived from it is cleared.
        if (costAccountInfo == null) {
            this.getModel().setValue("calsystem", null);
            this.getModel().setValue("calpolicy", null);
            this.getModel().setValue(PERIOD, null);
            this.getModel().setValue(CURRENCY, null);
            return;
        }
        String policyID = costAccountInfo.getString("calpolicy.id");
        loadCurrencyData(policyID);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
        // If the account has no current period, the period is cleared and the cached default keeps
        // its earlier value.
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }
        // beginInit/endInit keep this assignment from raising propertyChanged, so periodChange
        // does not run here. The view must therefore be refreshed by hand. Callers that need the
        // button state recomputed call periodChange afterwards, as afterSelScheme does.
        this.getModel().beginInit();
        this.getModel().setValue(PERIOD, period.getPkValue());
        this.getModel().endInit();
        this.getView().updateView(PERIOD);
        long periodid = period.getLong("id");
        this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
    }

    /**
     * 数量和金额是否大于0变化事件
     * <li>清空数量和金额的值
     */
    private void qtyAndAmtChange() {
        // Switching isexcedata empties the quantity and amount filters.
        this.getModel().setValue(QUANTITY, "");
        this.getModel().setValue(AMOUNT, "");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // sumtype is read once and used only by query and refresh to decide whether calrangeid is
        // shown.
        String sumType = (String) this.getModel().getValue("sumtype");
        switch (operateKey) {
            case QUERY:
                this.getView().setVisible(Boolean.TRUE, "progressbarap");
                doQuery();
                // 收起过滤面板
                ((Container) getControl("flexpanelap1")).setCollapse(true);
                // 显示 advconap、flexpanelap
                this.getView().setVisible(true, "advconap");
                this.getView().setVisible(true, "flexpanelap");
                // 计算范围字段是否查询时显示
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    this.getView().setVisible(Boolean.FALSE, NOTEMPTY_GROUPFIELD);
                } else {
                    this.getView().setVisible(Boolean.TRUE, NOTEMPTY_GROUPFIELD);
                }
                break;
            case REFRESH:
                this.getView().setVisible(Boolean.TRUE, "progressbarap");
                doRefresh();
                // 显示 advconap、flexpanelap
                this.getView().setVisible(true, "advconap");
                this.getView().setVisible(true, "flexpanelap");
                // 计算范围字段是否查询时显示
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    this.getView().setVisible(Boolean.FALSE, NOTEMPTY_GROUPFIELD);
                } else {
                    this.getView().setVisible(Boolean.TRUE, NOTEMPTY_GROUPFIELD);
                }
                break;
            case EXPORTBILL:
                doExportBillOperation();
                break;
            case DELETEBILL:
                doDeleteBillOperation();
                break;
            default:
                break;
        }
    }

    /**
     * 处理查询操作
     */
    private void doQuery() {
        // The period is refreshed before validation so the filter is built on the current default
        // period.
        tryRefreshPeriod();

        // 校验查询条件
        chkInputBeforeQuery();

        DynamicObject entity = this.getModel().getDataEntity();
        // 组装业务数据过滤条件
        QFilter[] filter = buildBalanceFilter(entity, Boolean.TRUE);
        // 过滤条件暂存pageCache
        this.getPageCache().put(QFILTER, filter[0].toSerializedString());

        // 获取成本账簿ID
        Long costAccountId = entity.getDynamicObject(COSTACCOUNT).getLong("id");
        // 加载余额数据
        loadBalanceDataByFilter(filter, costAccountId);
    }

    /**
     * 尝试刷新会计期间
     * <br>当前期间与所选期间不一致时，更新默认期间并执行期间变化事件
     */
    private void tryRefreshPeriod() {
        DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject(PERIOD);
        if (costAccountInfo != null) {
            String policyID = costAccountInfo.getString("calpolicy.id");
            loadCurrencyData(policyID);

            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
            // The selected period is kept, but the account's current period becomes the cached
            // default. periodChange then disables export and delete, e.g. current period id 12
            // with period 11 selected.
            if (period != null && periodObject != null && period.getLong("id") != periodObject.getLong("id")) {
                this.getModel().setValue(PERIOD, periodObject.getPkValue());
                this.getPageCache().put("defaultperiodid", String.valueOf(period.getPkValue()));
                periodChange();
            }
        }

    }

    /**
     * 处理刷新操作
     */
    private void doRefresh() {

        tryRefreshPeriod();
        String filter = this.getPageCache().get(QFILTER);
        // Refresh does nothing until a query has cached a filter.
        if (null != filter) {
            QFilter qfilter = QFilter.fromSerializedString(filter);
            QFilter[] filters = new QFilter[] {qfilter, null, null};
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            // An empty cost account is passed on as 0.
            loadBalanceDataByFilter(filters, costAccount == null ? 0L : costAccount.getLong("id"));
        }
    }

    /**
     * 校验用户是否具有某组织的某一个功能点权限
     * 
     * @param orgId 组织ID
     * @param userId 用户ID
     * @param flag 权限项
     * @param opName 操作名称
     */
    private void chkExportBillPermission(Long orgId, Long userId, String flag, String opName) {
        // 校验是否有权限
        int checkPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "/KIUHEXROK3D",
            "cal_excebalancesumlist", flag);
        // A result of zero or less means no permission. The operation name is put into the message
        // and a KDBizException aborts the operation.
        if (checkPermission <= 0) {
            String content =
                String.format(ResManager.loadKDString("你没有%1$s操作的权限。", "ExceCostSummaryBillPlugin_32", "fi-cal-formplugin",
                    new Object[0]), opName);
            throw new KDBizException(content);
        }
    }

}
