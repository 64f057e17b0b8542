/*
 * Finds period-end stock balances whose quantity and cost look abnormal, shows them in an entry
 * grid, and turns selected rows into cost adjustment bills through background jobs. Change
 * handlers on the filter fields keep calc org, cost account, period, currency and the dependent
 * lookups in step. They also store the user id, default period, currency and amount precision in
 * the page cache, which later steps read. A query or refresh builds balance filters and starts a
 * pooled thread that joins balances with matched adjustment data through AlgoX. That thread caches
 * the result and puts its cacheId in the page cache; onProgress then loads the cached rows into
 * the grid in detailed or grouped form. Export checks the selected rows, spreads each row's target
 * amount over its balances (and over cost sub-elements when elements are tracked per cost account)
 * and dispatches the bills to a job; delete dispatches the chosen bill and balance ids to another
 * job.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.function.MatchCalRangeDataXFunction;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for the cost summary query. It sets filter defaults from the user's org and cost
 * account, validates the range filters, and loads balance rows on query or refresh. It also allows
 * export and delete of the generated bills only for the default period.
 * <p>
 * 异常成本汇总单
 * <p>
 * Form plugin for the cost summary report. It builds the result on a pooled thread and hands it
 * back to the page through the page cache entry "cacheId".
 * <p>
 * 异常成本余额表UI插件
 * <p>
 * Form plugin for summarising period-end cost balances: it builds the balance and cost-adjustment
 * query filters, limits each F7 lookup by the filters chosen before it, and creates
 * cost-adjustment bill heads.
 * <p>
 * 执行成本调整功能，生成成本调整单
 * <p>
 * Report plugin: onProgress polls the page cache for a result cacheId and a stage percentage, then
 * loads the cached result into the view.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    // 生单权限点
    private static final String EXPORT_BILL = "08Q=15+7DA21";
    // 删除生成单据权限点
    private static final String DELETE_BILL = "08Q=4ALTPZ/E";

    /**
     * Operation keys that afterDoOperation compares with the operate key. periodChange also uses
     * EXPORTBILL and DELETEBILL as the button keys it enables or disables, so renaming a toolbar
     * item means changing both uses.
     */
    private static final String QUERY = "query";
    private static final String REFRESH = "refresh";
    private static final String EXPORTBILL = "exportbill";
    private static final String DELETEBILL = "deletebill";
    /**
     * Filter-panel field keys. registerListener hands most of them to addF7Listener, and
     * propertyChanged and beforeF7Select branch on the same names, so each key must match a field
     * of the form layout.
     */
    private static final String CALORG = "calorgfilter";
    private static final String COSTACCOUNT = "costaccountfilter";
    private static final String PERIOD = "periodfilter";
    private static final String STORAGEORG = "storageorgunitfilter";
    private static final String WAREHOUSE = "warehousefilter";
    private static final String LOCATION = "locationfilter";
    private static final String MATERIALFROM = "materialfrom";
    private static final String MATERIALTO = "materialto";
    private static final String CURRENCY = "currencyfilter";
    /**
     * Checkbox key. When it changes, qtyAndAmtChange clears quantityfilter and amountfilter. When
     * it is true, the row loaders keep only rows whose quantity and cost disagree in zeroness or
     * sign.
     */
    private static final String ISEXCEDATA = "isexcedata";
    private static final String QUANTITY = "quantityfilter";
    private static final String AMOUNT = "amountfilter";
    private static final String AFTERAMOUNT = "afteramount";
    private static final String SUMTYPE = "sumType";
    /**
     * Page-cache key for the serialized balance filter of the last query. doRefresh rebuilds a
     * QFilter from it, so a refresh issued before any query finds nothing and does nothing.
     */
    private static final String QFILTER = "qfilter";
    private static final String EXPORTFLAG = "exportflag";
    private static final String ISEXPORTBILL = "isexportbill";
    /**
     * Page-cache key for the currency's amount precision, written by loadCurrencyData and
     * setCostAccountByCalOrg. It is parsed as an int each time allocated adjustment amounts are
     * rounded, so it must be cached before an export.
     */
    private static final String AMT_PRECISION = "amtPrecision";
    private static final String LOT = "lotfilter";
    private static final String PROJECT = "projectfilter";
    private static final String CONFIGUREDCODE = "configuredcodefilter";
    //财务核算用途
    private static final String CALRANGE = "calrangefilter";
    /**
     * Grid column that afterDoOperation hides after a detailed-sum query and shows for other sum
     * types, because only grouped rows carry a calc range id.
     */
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    /**
     * 单次查询笔数
     */
    private static final String PARTITIONSIZE = "partitionsize";

    /**
     * Right-hand columns that doDetailJoinOperation selects, together with exportflagbak, when
     * balances are left-joined to their adjustment links by balance id.
     */
    private static final String[] fields2 = {"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "margin"};
    private static final int BATCHSIZE = 1000;

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    /**
     * Fields that groupByDivideAndDimension always adds to the group keys, whatever divide basis a
     * calc range uses, so one grouped row never mixes materials or owner types.
     */
    private static final String[] special = {"material", "ownertype"};

    //进度条参数
    private static final String BAR_KEY = "processbar_key";

    /**
     * Fixed once at class load: CalBalanceModelHelper.isNewBalance() selects "cal_bal", otherwise
     * "cal_balance".
     * Fixed once when the class loads, so a change to the balance model takes effect only after a
     * reload.
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";


    /**
     * Registers this plugin as the before-F7 listener for the filter lookups and the entry's
     * billtype column, as the hyperlink listener of the entry grid (bill-number links) and as the
     * progress listener of the progress bar. The progress listener matters because onProgress is
     * where the results of asynchronous queries reach the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, CALORG, COSTACCOUNT, PERIOD, STORAGEORG, WAREHOUSE, LOCATION,
                "billtype", MATERIALFROM, MATERIALTO, CALRANGE);
        EntryGrid entyrGrid = this.getView().getControl("entryentity");
        entyrGrid.addHyperClickListener(this);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * getControl returns null for a key that has no control on the form, and such keys are
     * skipped, so listing an extra name does not break registration.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String str : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(str);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Opens the cost adjustment bills behind a clicked bill number. Ids come from
     * costadjustbillids_tag when it is non-empty, otherwise from costadjustbillids, both
     * comma-separated. One distinct id opens that bill's form in edit mode on a new main tab;
     * several distinct ids open a bill list limited to them. E.g. ",12,12" yields the set {12} and
     * opens bill 12 directly.
     */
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
            // Each non-empty segment is parsed as a long and zero ids are skipped. The link
            // collection receives every accepted segment, while the set keeps each id once and
            // decides which form opens.
            for (String s : costadjustbillids.split(",")) {
                if (! StringUtils.isEmpty(s)) {
                    Long id = Long.parseLong(s);
                    if (id != 0) {
                        singleId = id;
                        linkQueryPkIdCollection.addLinkQueryPkId(id);
                        ids.add(id);
                    }
                }
            }

            if (ids.isEmpty()) {
                return;
            }
            // The set's size, not the number of segments, decides. Repeated ids count once, so
            // singleId then holds the only distinct id.
            if (ids.size() == 1 && singleId != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("cal_costadjust_subentity");
                param.setPkId(singleId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.EDIT);
                getView().showForm(param);
            } else {
                // With several ids the list opens with its filter and quick-filter panels hidden
                // and a fixed id filter, so the user sees exactly these bills and cannot widen the
                // list.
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

    /**
     * Seeds a new page. It caches the user and org ids that the export and delete permission
     * checks read later, and picks the calc org from the permitted orgs: the current org if
     * permitted, else the first one in the list. It then derives cost account, currency, period
     * and their cache entries from the calc org that OrgHelper resolves.
     */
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
        // An empty but non-null permission list leaves calorgfilter and mainorg unset. Only a null
        // list falls back to the current org below.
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

    /**
     * After a saved filter scheme is applied, currency, precision and the default period are
     * derived again from the scheme's cost account. periodChange then re-evaluates whether export
     * and delete are enabled for the loaded period.
     */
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
        // Fills cost account, currency, calsystem and calpolicy from the calc org's cost account
        // and selects the account's current period. It caches defaultperiodid, currencyfilter and
        // amtPrecision. When the org has no cost account, only the cost account field is cleared.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        //设置成本账簿
        if (costAccount != null) {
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
            // Stays 0 when the account has no current period. "0" is still cached, and
            // periodChange then treats any real period as different from the default.
            long periodid = 0;
            if (period != null) {
                periodid = period.getLong("id");
                this.getModel().setValue(PERIOD, period.getPkValue());
            }
            //存储默认期间id到pageCache
            this.getPageCache().put("defaultperiodid", String.valueOf(periodid));

            //缓存币别和金额精度
            Long policyID = costAccount.getLong("calpolicy");
            // The policy is loaded again as a full object because the first query only yields the
            // currency id, while the amount precision is read from the currency object.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");
            Long currencyid = currency.getLong("id");
            this.getPageCache().put(CURRENCY, currencyid.toString());
            this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
            // Runs after defaultperiodid is stored, so the button state compares the selected
            // period with the new default rather than a stale one.
            periodChange();
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }
    }

    /**
     * Dispatches changes of filter and entry fields to their handlers. Changing the calc org or
     * the cost account also clears calrangefilter, because beforeF7Select offers only the calc
     * ranges of the current cost account.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // 字段name
        String propertyName = property.getName();
        //获取行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (CALORG.equals(propertyName)) {
            calOrgChanged();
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

    /**
     * Rejects a typed range bound that would put "from" above "to". The new value arrives as a
     * string on the event and the other bound is read from the model. A violating post-back is
     * cancelled and the field redrawn. Empty input returns early, so clearing a bound is always
     * accepted.
     */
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
            // E.g. amtto already 100 and amtfrom typed as 150: 150 compares greater than 100, so
            // amtFromToChanged cancels the post-back and shows a tip.
            if ("amtfrom".equals(key)) {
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

    /**
     * A null bound on either side means that side is open, so no comparison is made and nothing is
     * cancelled.
     */
    private void amtFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal amtFrom, BigDecimal amtTo) {
        if (amtFrom != null && amtTo != null && amtFrom.compareTo(amtTo) > 0) {
            e.setCancel(true);
            this.getView().updateView(key);
            String msg = ResManager.loadKDString("金额从必须大于等于金额至。", "ExceCostSummaryBillPlugin_29", "fi-cal-formplugin",
                new Object[0]);
            this.getView().showTipNotification(msg);
        }

    }

    /**
     * Same rule as amtFromToChanged for the quantity bounds. E.g. qtyfrom 10 with qtyto 5 is
     * cancelled, while qtyfrom 5 with qtyto 5 passes.
     */
    private void qtyFromToChanged(BeforeFieldPostBackEvent e, String key, BigDecimal qtyFrom, BigDecimal qtyTo) {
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

    /**
     * Keeps an entry row's biztype non-empty and resets the row's billtype to a standard bill
     * type. Biztype "A" maps to the purchase-in standard number, any other value to the sales-out
     * one. Clearing the field writes the old value back first.
     */
    private void biztypeChange(PropertyChangedArgs e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue == null || "".equals((String) newValue)) {
            this.getModel().setValue("biztype", oldValue, rowIndex);
        }
        String biztype = (String) this.getModel().getValue("biztype");
        QFilter q = null;
        if (biztype.equals("A")) {
            q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
        } else {
            q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
        }
        // queryOne's result is used without a null check, so the chosen bill type number must
        // exist in bos_billtype.
        Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
        this.getModel().setValue("billtype", billtypeId, rowIndex);
    }

    /**
     * 成本核算组织变化事件
     * <li>根据选定的成本核算组织对应成本账簿
     * <li>组织为空时清空成本账簿、币别和期间
     */
    private void calOrgChanged() {
        // A selected org is copied to mainorg and then drives the cost account defaults through
        // setCostAccountByCalOrg. A cleared org clears account, currency and period; this method
        // leaves the page-cache entries as they are.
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
        // margin = afteramount − periodendactualcost on the same row, e.g. 80 − 100 = −20. Both
        // values are read as BigDecimal and must be present on the row.
        BigDecimal afterAmount = (BigDecimal) this.getModel().getValue(AFTERAMOUNT, rowIndex);
        BigDecimal periodendactualcost = (BigDecimal) this.getModel().getValue("periodendactualcost", rowIndex);
        this.getModel().setValue("margin", afterAmount.subtract(periodendactualcost), rowIndex);
    }

    /**
     * 会计期间变化事件
     * <li>非默认期间时禁用生单和删除生成单据按钮
     */
    private void periodChange() {
        // Uses the period held on the data entity. A null period is written back as null and
        // returns before the button state is touched.
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObject period = entity.getDynamicObject(PERIOD);
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }
        String defaultperiodid = this.getPageCache().get("defaultperiodid");
        long periodid = period.getLong("id");
        // Export and delete are enabled, and isDefaultperiodid cached as "1", when the chosen
        // period equals the cached default or no default is cached; otherwise both are disabled
        // and "0" is cached. E.g. default 100 with chosen 101 disables both buttons.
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
        // A cleared account wipes calsystem, calpolicy, period and currency. Otherwise the
        // currency and precision are reloaded from the account's calpolicy, and the account's
        // current period is selected and cached as the new default. When the account has no
        // current period, the period field is cleared and the old default stays cached.
        DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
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
        if (period == null) {
            this.getModel().setValue(PERIOD, null);
            return;
        }
        // The period is set between beginInit and endInit and the view is then refreshed
        // explicitly with updateView.
        this.getModel().beginInit();
        this.getModel().setValue(PERIOD, period.getPkValue());
        this.getModel().endInit();
        this.getView().updateView(PERIOD);
        long periodid = period.getLong("id");
        // The current period of the account becomes the default that periodChange and
        // tryRefreshPeriod compare against.
        this.getPageCache().put("defaultperiodid", String.valueOf(periodid));
    }

    /**
     * 数量和金额是否大于0变化事件
     * <li>清空数量和金额的值
     */
    private void qtyAndAmtChange() {
        this.getModel().setValue(QUANTITY, "");
        this.getModel().setValue(AMOUNT, "");
    }

    /**
     * Runs query, refresh, export and delete after the framework operation has run. Query and
     * refresh show the progress bar before the asynchronous load starts, and onProgress hides it
     * once results arrive.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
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
        // Order matters. The period is refreshed first, then chkInputBeforeQuery validates the
        // filters and caches sumType and periodfilter, which buildBalanceFilter and the row
        // builders read. Only then are the filters built. Only filter[0] is cached for refresh;
        // the adjustment filter and the quantity/amount filter are rebuilt on each query.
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
        // Reloads currency and amount precision on each query, so a later export rounds with the
        // policy's current precision.
        DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject(PERIOD);
        if (costAccountInfo != null) {
            String policyID = costAccountInfo.getString("calpolicy.id");
            loadCurrencyData(policyID);

            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountInfo.getLong("id"));
            // When the account's current period has moved away from the chosen one, the user's
            // choice is kept and the new current period becomes the cached default. periodChange
            // then re-evaluates the buttons.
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

        // Refresh reuses the filter cached by the last query instead of re-reading the filter
        // panel. Without a cached filter nothing is loaded. The cost account id is read from the
        // costaccount field, and a null account passes id 0.
        tryRefreshPeriod();
        String filter = this.getPageCache().get(QFILTER);
        if (null != filter) {
            QFilter qfilter = QFilter.fromSerializedString(filter);
            QFilter[] filters = new QFilter[] {qfilter, null, null};
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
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
        // A result of zero or below from checkPermission means the user lacks the permission item
        // for the org. The call then throws with a message that names the operation.
        if (checkPermission <= 0) {
            String content =
                String.format(ResManager.loadKDString("你没有%1$s操作的权限。", "ExceCostSummaryBillPlugin_32", "fi-cal-formplugin",
                    new Object[0]), opName);
            throw new KDBizException(content);
        }
    }

    /***
     * 操作类型:单据出单
     */
    private void doExportBillOperation() {

        // Checks the selected rows, builds cost adjustment bills in memory (one per biztype and
        // billtype pair) and hands them to a background job. Each row's rowstatus code records its
        // fate. 1 means selected; 2 means its target cost is zero and needs a sign check; 3 means
        // a balance has quantity and cost of opposite signs; 4 means such a row also has a
        // zero-quantity balance with cost. The codes −1, −2 and −3 mark rejected rows.
        DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calOrgId = calOrg.getLong("id");

        //勾选的分录行
        EntryGrid billEntryGrid = (EntryGrid) getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();

        // The number of selected rows is capped by the app parameter maxnumberentries of the calc
        // org. The Integer is unboxed, so the parameter must have a value.
        Integer maxnumberentries = (Integer) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");
        if(selectRows.length < 1){
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin"));
        }
        if(selectRows.length > maxnumberentries.intValue()){
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数。", "ExceCostSummaryBillPlugin_4", "fi-cal-formplugin"));
        }

        // Export is refused while an end-balance adjustment bill of this org and account is still
        // in process.
        checkCalingBill();

        DynamicObject org = (DynamicObject)this.getModel().getValue("calorgfilter");
        Long orgId = (Long)org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        //出单权限
        chkExportBillPermission(orgId, userId, "08Q=15+7DA21", ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin"));
        // createCostAdjustHead copies the currency from the page cache, so the cache entry is
        // filled from the account's policy when it is missing.
        String currency = this.getPageCache().get("currencyfilter");
        if(null == currency || "".equals(currency)){
            DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
            if(costAccountInfo != null){
                String policyID = costAccountInfo.getString("calpolicy.id");
                this.loadCurrencyData(policyID);
            }
        }

        // Per-account cost element tracking is only checked on the new balance model.
        // getAllElementInfo also fills allElementMap and costAllSubElements, which the sub-entry
        // builder needs.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) getModel().getValue("costaccountfilter");
        Map<String, String> allElementMap = new HashMap<>();
        List<Long[]> costAllSubElements = new ArrayList<>();

        if(isNewBalance && accountDyc != null) {
            costElementByCostAccount = getAllElementInfo(accountDyc, allElementMap, costAllSubElements);
        }

        StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("出单失败：", "ExceCostSummaryBillPlugin_26", "fi-cal-formplugin"));


        //汇总方式
        String sumType = this.getPageCache().get("sumType");

        Map<String, DynamicObject> costAdjustBillMap = new HashMap<>(16);
        Map<String, Integer> costAdjustBillSeqMap = new HashMap<>(16);
        Set<Object> balanceids = new HashSet<>(16);
        List<DynamicObject> balanceCostAdjustBillList = new ArrayList<>(16);
        Map<Long, Integer> balanceIdAndChosenIndex = new HashMap<>(16);
        Map<Integer, Set<Long>> chosenIndexAndBalanceIds = new HashMap<>(16);
        Map<Integer, String> chosenIndexAndBillBizType = new HashMap<>(16);

        //勾选行的余额id
        Set<Long> allBalanceIdsForChosen = new HashSet<>(16);
        DynamicObjectCollection total = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        int rowstatus[] = new int[total.size()];

        Set<Integer> billtype_empty_index = new HashSet<>();

        Set<Integer> afteramt_index_error = new HashSet<>();

        Set<String> subElement_disabled_error = new HashSet<>();

        Set<Long> subElement_delete_error = new HashSet<>();

        // First pass over the selected rows. It collects every balance id, rows without a
        // billtype, and rows with zero quantity but a non-zero target amount.
        for (int i : selectRows) {
            rowstatus[i] = 1;
            String balanceidsTag = ((DynamicObject) total.get(i)).getString("balanceids_tag");
            if(costElementByCostAccount){
                //balanceids_tag 为 JSON 二维数组，元素以#分隔，首段为余额id
                List<Object> list = JSONObject.parseObject(balanceidsTag, List.class);
                for (Object s : list) {
                    List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                    for(String cur : balid_eid_sid_qty_amts){
                        String[] balid_eid_sid_qty_amt = cur.split("#");
                        Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                        if (balanceId != 0L) {
                            allBalanceIdsForChosen.add(balanceId);
                        }
                    }
                }
            }else{
                // Without element tracking the tag is a comma list such as ",11,12"; empty
                // segments and zero ids are skipped.
                String[] balanceIds = balanceidsTag.split(",");
                for (String balanceIdStr : balanceIds) {
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if (balanceId != 0L) {
                        allBalanceIdsForChosen.add(balanceId);
                    }
                }
            }

            Object billtype = ((DynamicObject) total.get(i)).get("billtype");
            if(billtype == null){
                billtype_empty_index.add(i);
            }

            BigDecimal periodendqty = ((DynamicObject) total.get(i)).getBigDecimal("periodendqty");
            BigDecimal afteramount = ((DynamicObject) total.get(i)).getBigDecimal("afteramount");
            // E.g. periodendqty 0 with afteramount 50 marks the row: there is no quantity to carry
            // a non-zero amount.
            if(periodendqty != null && BigDecimal.ZERO.compareTo(periodendqty) == 0 && afteramount != null && BigDecimal.ZERO.compareTo(afteramount) != 0){
                afteramt_index_error.add(i);
            }
        }


        // Joins the chosen balances with adjustments already matched in the selected period, on
        // the sum type's balance dimensions. Any joined row means bills were exported after the
        // grid was loaded, and the export stops before anything is built.
        if(!allBalanceIdsForChosen.isEmpty()){
            DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
            DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
            QFilter balFilter = new QFilter("id", "in", allBalanceIdsForChosen);
            DataSet balanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
            //调整单过滤维度字段
            Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);

            DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[0],
                    (Long)costaccount.getPkValue(), (Long)periodObject.getPkValue(), false);

            JoinDataSet joinDataSet = balanceDataSet.join(costAdjust_matched);
            for (String balDimField : balDimFields) {
                joinDataSet.on(balDimField, balDimField);
            }
            DataSet dataSet = joinDataSet.select(balanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid","costadjustbillno","exportflag","exportflagbak","margin"}).finish();

            DataSet detailDatasetX = dataSet.groupBy((String[]) ArrayUtils.concatAll(balanceDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid","costadjustbillno","exportflag","exportflagbak"}}))
                    .sum("margin").finish();

            if(!detailDatasetX.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin"));
            }
        }

        // Messages use 1-based row numbers joined with "、", and the trailing separator is cut off.
        // E.g. rows 0 and 2 give "1、3".
        if(!billtype_empty_index.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Integer index : billtype_empty_index) {
                sb.append(index + 1).append("、");
            }
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg_detail = String.format(ResManager.loadKDString("第%1$s行单据类型为空，不允许出单", "ExceCostSummaryBillPlugin_38", "fi-cal-formplugin"), errIndex);
            throw new KDBizException(msg_detail);
        }

        if(!afteramt_index_error.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Integer index : afteramt_index_error) {
                sb.append(index + 1).append("、");
            }
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg_detail = String.format(ResManager.loadKDString("第%1$s行数量=0，调整后的金额不为0，不允许出单调整", "ExceCostSummaryBillPlugin_39", "fi-cal-formplugin"), errIndex);
            throw new KDBizException(msg_detail);
        }

        DataSet detailDataSet = null;
        // Only the SumTypeEnum.HUAFENYIJU sum runs the per-row checks and sign handling below. For
        // a detailed sum every row keeps status 1 and goes straight to calculateAdjust.
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection)this.getModel().getValue("entryentity");
                DynamicObject row = (DynamicObject)entryentitys.get(i);
                Set<Long> ids = new HashSet<>(16);
                String balanceIdsStr = row.getString("balanceids_tag");
                String[] balanceIds;
                // Starts true and is cleared only in the comma-tag branch, from the row's own
                // period-end cost.
                boolean all_costelement_amt_zero = true;
                if(costElementByCostAccount){
                    Set<String> allBalanceIds = new HashSet<>();
                    List<Object> list = JSONObject.parseObject(balanceIdsStr, List.class);
                    for (Object o : list) {
                        List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                        for(String str : balid_eid_sid_qty_amts){
                            String[] balid_eid_sid_qty_amt = str.split("#");
                            allBalanceIds.add(balid_eid_sid_qty_amt[0]);
                            if(BigDecimal.ZERO.compareTo(new BigDecimal(balid_eid_sid_qty_amt[4])) != 0) {}
                        }
                    }
                    balanceIds = allBalanceIds.toArray(new String[0]);
                }else{
                    balanceIds = balanceIdsStr.split(",");
                    BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
                    if(BigDecimal.ZERO.compareTo(periodendactualcost) != 0)
                        all_costelement_amt_zero = false;
                }
                for (String balanceIdStr : balanceIds) {
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if (balanceId != 0L) {
                        ids.add(balanceId);
                        // Records which grid row each balance came from, so data-set rows can be
                        // routed back to rows. A balance listed in two selected rows keeps the
                        // later row.
                        balanceIdAndChosenIndex.put(balanceId, i);
                    }
                }
                chosenIndexAndBalanceIds.put(i, ids);
                String bizType = row.getString("biztype");
                // Relies on billtype being present, which the first pass already enforced by
                // throwing for empty billtypes.
                String billType = String.valueOf(row.getDynamicObject("billtype").get("id"));
                // Stored as "biztype#billtypeId" and split again when the special balances of
                // status-4 rows are billed individually.
                chosenIndexAndBillBizType.put(i, bizType+"#"+billType);

                BigDecimal afteramount = row.getBigDecimal("afteramount");
                BigDecimal periodendqtyTotal = row.getBigDecimal("periodendqty");
                BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");

                //汇总数量和金额均为0时，检测明细数量是否不为0
                if(costElementByCostAccount &&  BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && BigDecimal.ZERO.compareTo(periodendactualcost) == 0){
                    String balanceids_tag = row.getString("balanceids_tag");
                    if(!StringUtils.isEmpty(balanceids_tag)){
                        List<List<String>> group = JSONObject.parseObject(balanceids_tag, List.class);

                        boolean breakFlag = false;
                        for (List<String> list : group) {
                            if(breakFlag) break;
                            for(String s : list){
                                String[] split = s.split("#");
                                if(!StringUtils.isEmpty(split[3]) && BigDecimal.ZERO.compareTo(new BigDecimal(split[3])) != 0){
                                    rowstatus[i] = -3;
                                    breakFlag = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                //不能出单的情况:1.数量为0，金额不为0  2.数量不为0，金额为0

                if(costElementByCostAccount && BigDecimal.ZERO.compareTo(afteramount) != 0 && BigDecimal.ZERO.compareTo(periodendactualcost) != 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -1;
                }

                //期末金额为0，数量不为0，调整后的金额为0，不允许出单调整。
                if(costElementByCostAccount && all_costelement_amt_zero && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -2;
                }
                if(!costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -2;
                }
                //调整后的金额=0且数量不为0，标记为待特殊处理
                if(afteramount.compareTo(BigDecimal.ZERO) == 0 && periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0 && rowstatus[i] == 1 && !costElementByCostAccount){
                    rowstatus[i] = 2;
                }
            }
            //待特殊处理的行包括的id
            Set<Long> allBalanceIds_entry = new HashSet<>(16);
            for (Map.Entry<Integer, Set<Long>> entry : chosenIndexAndBalanceIds.entrySet()) {
                int index = entry.getKey();
                if (rowstatus[index] == 2) {
                    allBalanceIds_entry.addAll(chosenIndexAndBalanceIds.get(index));
                }
            }
            Set<Long> specialIds = new HashSet<>(16);
            Set<Long> allBalanceIds = new HashSet<>(16);
            allBalanceIds.addAll(allBalanceIds_entry);
            if (!allBalanceIds.isEmpty()){
                QFilter qfilter = new QFilter("id", "in", allBalanceIds);
                DataSet dys;
                //额外查询 （数量为负，金额为正）/（数量为正，金额为负）
                dys = ExceCostHelper.getCalBal_balanceDataSet(costElementByCostAccount, qfilter, isNewBalance);

                if(dys != null){
                    for(Row dy : dys){
                        Set<Integer> cur_chosenIndexs = new HashSet<>();
                        if(costElementByCostAccount){
                            String cur_balanceids = dy.getString("balanceids");
                            for (String s : cur_balanceids.split(",")) {
                                if(!StringUtils.isEmpty(s)){
                                    Integer chosenIndex = balanceIdAndChosenIndex.get(Long.parseLong(s));
                                    cur_chosenIndexs.add(chosenIndex);
                                }
                            }
                        }else{
                            long balanceId = dy.getLong("id");
                            Integer chosenIndex = balanceIdAndChosenIndex.get(balanceId);
                            cur_chosenIndexs.add(chosenIndex);
                        }

                        String periodEndQtyField = "periodendqty";
                        String periodEndActualCostField = "periodendactualcost";
                        // Picks the quantity and cost columns of the queried balances: baseqty_bal
                        // and actualcost_bal on the new model, and the period-end names when
                        // element tracking is on.
                        if(isNewBalance){
                            periodEndQtyField = "baseqty_bal";
                            periodEndActualCostField = "actualcost_bal";
                        }
                        if(costElementByCostAccount){
                            periodEndQtyField = "periodendqty";
                            periodEndActualCostField = "periodendactualcost";
                        }
                        BigDecimal periodendqty = dy.getBigDecimal(periodEndQtyField);
                        BigDecimal periodendactualcost = dy.getBigDecimal(periodEndActualCostField);
                        // E.g. quantity −3 with cost 40 (isExce3), or quantity 3 with cost −40
                        // (isExce4), moves the row from 2 to 3. All balances of a status-3 row
                        // then become special.
                        Boolean isExce3 = periodendqty.compareTo(BigDecimal.ZERO) < 0 && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                        Boolean isExce4 = periodendqty.compareTo(BigDecimal.ZERO) > 0 && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                        if(isExce3 || isExce4){
                            for(Integer chosenIndex : cur_chosenIndexs){
                                if(rowstatus[chosenIndex] == 2)
                                    rowstatus[chosenIndex] = 3;
                                //有数量为负金额为正/数量为正金额为负的余额时，该行的余额一起出单
                                if(rowstatus[chosenIndex] == 3)
                                    specialIds.addAll(chosenIndexAndBalanceIds.get(chosenIndex));
                            }
                        }
                    }
                } else {
                    throw new KDBizException("cal_bal is Empty");
                }
            }

            // Loads the special balances as detailed rows with their adjustment links. The filters
            // are rebuilt with fromButton false, so no quantity or amount conditions apply.
            if (!specialIds.isEmpty()){
                //特殊处理包括的id
                DynamicObject entity = (DynamicObject)this.getModel().getDataEntity();
                QFilter[] filters = this.buildBalanceFilter(entity, Boolean.FALSE);
                filters[0].and("id", "in", specialIds);
                DynamicObject costAccountInfo = this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
                detailDataSet = this.getBalanceAndCostAdjust(filters, SumTypeEnum.DETAILED.getValue(), null, costAccountInfo, Boolean.FALSE, costElementByCostAccount);

                //特殊处理数量为0，金额不为0的情况
                for (Row row : detailDataSet.copy()) {
                    Long balanceId = row.getLong("id");
                    BigDecimal qty = row.getBigDecimal("periodendqty");
                    BigDecimal money = row.getBigDecimal("periodendactualcost");
                    // Inside a status-3 row, one balance with zero quantity and non-zero cost
                    // (e.g. quantity 0, cost 15) moves the row to 4. Rows at status 4 are billed
                    // balance by balance further down.
                    if((BigDecimal.ZERO.compareTo(qty) == 0) && !(BigDecimal.ZERO.compareTo(money) == 0)){
                        Integer index = balanceIdAndChosenIndex.get(balanceId);
                        if(rowstatus[index] == 3){
                            rowstatus[index] = 4;
                        }
                    }
                }

            }
        }

        //合并可以出单的错误id
        Set<Long> errorBalanceIds = new HashSet<>(16);
        for (int i = 0; i < rowstatus.length; i++) {
            if(rowstatus[i] == 4){
                Set<Long> balanceIds = chosenIndexAndBalanceIds.get(i);
                errorBalanceIds.addAll(balanceIds);
            }
        }

        // i is declared outside the loop. After the loop it equals rowstatus.length and offsets
        // the message index given to the special balances.
        int i = 0;
        Set<Integer> errorIndex_detail = new HashSet<>();
        Set<Integer> errorIndex_amtZero = new HashSet<>();
        Set<Integer> errorIndex_qtyZero = new HashSet<>();
        for (; i < rowstatus.length; i++) {
            if(rowstatus[i] != 4){
                // Codes 1, 2 and 3 are billed from the grid row through calculateAdjust. Negative
                // codes are only collected for the error messages.
                if(rowstatus[i] > 0 && rowstatus[i] != 4){
                    DynamicObject entryentity = total.get(i);
                    logger.info("excecostsummary-normal-export : {}", i);
                    calculateAdjust(errorMsg, sumType, costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList,
                            entryentity , i, Boolean.TRUE , costElementByCostAccount, costAllSubElements,  null, subElement_disabled_error, subElement_delete_error, allElementMap);
                }
                if(rowstatus[i] == -1){
                    errorIndex_detail.add(i);
                }
                if(rowstatus[i] == -2){
                    errorIndex_amtZero.add(i);
                }
                if(rowstatus[i] == -3){
                    errorIndex_qtyZero.add(i);
                }
            }
        }

        // Each balance of a status-4 row is billed as a detailed entry whose margin is minus its
        // period-end cost, so its cost is adjusted to zero. E.g. cost 15 gives margin −15;
        // balances whose margin is zero are skipped.
        if(!errorBalanceIds.isEmpty() && detailDataSet != null){
            detailDataSet = detailDataSet.filter(new QFilter("id", "in", errorBalanceIds).toString());
            //特殊情况的批量生成调整单（不用考虑核算维度）
            //1.数量为正，金额为负
            //2.数量为负，金额为正,差额等于金额的负数
            DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(detailDataSet);
            for(int j =0;j<rows.size();j++){
                DynamicObject entryentity = (DynamicObject)rows.get(j);
                BigDecimal periodendactualcost1 = entryentity.getBigDecimal("periodendactualcost");
                BigDecimal margin = BigDecimal.ZERO.subtract(periodendactualcost1 == null ? BigDecimal.ZERO : periodendactualcost1);
                entryentity.set("margin", margin);
                if(BigDecimal.ZERO.compareTo(margin) != 0){
                    // The biztype and billtype come from the grid row the balance belongs to. The
                    // index i + 1000 + j only appears in error messages.
                    String[] bizBillType = chosenIndexAndBillBizType.get(balanceIdAndChosenIndex.get(entryentity.getLong("id"))).split("#");
                    this.calculateAdjust(errorMsg, SumTypeEnum.DETAILED.getValue(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i + 1000 + j, Boolean.FALSE, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, allElementMap);
                }
            }
        }


        // Sub-element problems collected while building sub-entries abort the export before
        // dispatch. When both kinds exist, the deleted-sub-element message is the one thrown.
        if(!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()){
            StringBuilder sb_delete = new StringBuilder();
            for (Long subElementId : subElement_delete_error) {
                sb_delete.append(subElementId).append(",");
            }
            String delete_errMsg = sb_delete.length() > 1 ? sb_delete.substring(0, sb_delete.length() - 1) : sb_delete.toString();
            String delete_detail = String.format(ResManager.loadKDString("%1$s子要素已被删除，出单失败！", "ExceCostSummaryBillPlugin_41", "fi-cal-formplugin"), delete_errMsg);

            StringBuilder sb_disable = new StringBuilder();
            for (String name_number : subElement_disabled_error) {
                sb_disable.append(name_number).append(",");
            }
            String disable_errMsg = sb_disable.length() > 1 ? sb_disable.substring(0, sb_disable.length() - 1) : sb_disable.toString();
            String disable_detail = String.format(ResManager.loadKDString("%1$s子要素已被禁用，出单失败！", "ExceCostSummaryBillPlugin_42", "fi-cal-formplugin"), disable_errMsg);

            if(!subElement_delete_error.isEmpty()){
                throw new KDBizException(delete_detail);
            }
            if(!subElement_disabled_error.isEmpty()){
                throw new KDBizException(disable_detail);
            }
        }

        // −2 rows abort the export only for the SumTypeEnum.HUAFENYIJU sum. Bills already
        // assembled in memory are dropped, because no job is dispatched.
        if(!errorIndex_amtZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            for (int selectRow : errorIndex_amtZero) {
                sb.append(selectRow + 1).append("、");
            }
            String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), infoMsg);
            throw new KDBizException(msg);
        }

        // −3 rows abort the export for the same sum type with a fixed message.
        if(!errorIndex_qtyZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            for (int selectRow : errorIndex_amtZero) {
                sb.append(selectRow + 1).append("、");
            }
            String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();

            String msg = String.format(ResManager.loadKDString("明细数量不为0差额=0，不允许出单！", "ExceCostSummaryBillPlugin_53", "fi-cal-formplugin"), infoMsg);

            throw new KDBizException(msg);
        }

        // Only balance ids left in balanceids after calculateAdjust removed the zero-margin ones
        // reach the job, together with the bill heads.
        this.doExportBillJob(balanceids, costAdjustBillMap.values(), balanceCostAdjustBillList, userId, calOrgId, errorIndex_detail, costElementByCostAccount);
    }

    /**
     * 获取全部要素及有效的原始要素+成本要素组合
     * 
     * @param accountDyc
     * @param allElementMap
     * @param costAllSubElements
     * @return 成本账簿的成本要素参数
     */
    private boolean getAllElementInfo(DynamicObject accountDyc, Map<String, String> allElementMap,
        List<Long[]> costAllSubElements) {
        // Returns the cost account's element-tracking parameter and fills the two collections as
        // side effects. allElementMap receives every "subelement|element" pair of the synced
        // sub-elements with "name number" as its value. costAllSubElements receives each enabled
        // pair once, as {subelement, element}.
        boolean isSupportPurchaseProduct = false;
        Long accountId = (Long)accountDyc.getPkValue();
        isSupportPurchaseProduct = ParamsHelper.getCostElementByCostAccount(accountId);
        // 有效的原始要素+成本要素组合
        Set<String> dupSet = new HashSet();
        // 获取有效的原始要素,并获取要素
        QFilter q = new QFilter("syncflag", "=", "1");
        // Both queried data sets are closed by try-with-resources, and the join result by the
        // inner block.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
            "cad_subelement", "id,number,name,enable", q.toArray(), null);
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                "cad_elementdetail", "id,element,subelement", null, null);) {
            try (
                DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                    .select(new String[] {"id as subelement", "number", "name", "enable"}, new String[] {"element"})
                    .finish()) {
                for (Row row : joinDataSet) {
                    allElementMap.put(row.getLong("subelement") + "|" + row.getLong("element"),
                        row.getString("name") + " " + row.getString("number"));// 全部要素
                    // Disabled pairs stay in allElementMap so their names can be shown, but they
                    // are not offered for sub-entries. dupSet keeps a pair from being added twice.
                    if (!row.getBoolean("enable")
                        || dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                        continue;
                    }
                    dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                    costAllSubElements.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
                }
            }

        }
        return isSupportPurchaseProduct;

    }

    /**
     * Throws when an end-balance adjustment bill of the chosen org and account has calstatus C.
     * With no org or account chosen it returns without checking. Export and delete both call it
     * before doing anything else.
     */
    private void checkCalingBill() {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        DynamicObject accountDyc =
            this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
        if (calOrg == null || accountDyc == null) {
            return;
        }
        long calOrgId = calOrg.getLong("id");
        long accountId = accountDyc.getLong("id");
        QFilter filter = getBaseFilter(calOrgId, accountId);
        filter.and(new QFilter("calstatus", "=", "C"));// 核算处理状态为处理中
        filter.and(new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue()));// 结余明细单
        boolean isCaling = QueryServiceHelper.exists("cal_costadjustbill", filter.toArray());
        if (isCaling) {
            throw new KDBizException(
                ResManager.loadKDString("存在核算处理状态为处理中的成本调整单，不允许出单或删单。", "ExceCostSummaryBillPlugin_35",
                    "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Adds adjustment entries for one grid row, or one special balance when isNormal is false, to
     * the bill keyed by "biztype_billtype". The head is created on first use and the bill's seq
     * counter advanced. A detailed row gets one entry for its balance. A grouped row's margin is
     * spread over its balances. Zero-quantity balances with cost are set to zero first, then the
     * rest share the target in proportion to quantity, the last taking the rounding remainder.
     */
    private void calculateAdjust(StringBuilder errorMsg, String sumType, Map<String, DynamicObject> costAdjustBillMap, Map<String, Integer> costAdjustBillSeqMap, Set<Object> balanceids, List<DynamicObject> balanceCostAdjustBillList, DynamicObject summaryEntryEntity, int index, boolean isNormal, boolean costElementByCostAccount, List<Long[]> costAllSubElements, String[] bizAndBilltype, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error, Map<String, String> dupSet) {
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // For special balances the target amount is zero, so they are adjusted to zero cost.
        BigDecimal afteramount = isNormal ? summaryEntryEntity.getBigDecimal("afteramount") : BigDecimal.ZERO;
        BigDecimal marginTotal = summaryEntryEntity.getBigDecimal("margin");
        BigDecimal periodendqtyTotal = summaryEntryEntity.getBigDecimal("periodendqty");
        // isExce1 and isExce2 flag a quantity and a target amount of opposite signs, e.g. quantity
        // −5 with target 100. Such rows fall through to the final else and throw.
        Boolean isExce1 = periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0 && afteramount.compareTo(BigDecimal.ZERO) > 0;
        Boolean isExce2 = periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0 && afteramount.compareTo(BigDecimal.ZERO) < 0;
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        } else if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType) && costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0) {
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        } else if (!isExce1 && !isExce2) {
            String biztype = isNormal ? summaryEntryEntity.getString("biztype") : bizAndBilltype[0];
            Long billtype = isNormal ? (Long) getBaseDataValue(summaryEntryEntity, "billtype") : Long.parseLong(bizAndBilltype[1]);
            // One bill per biztype and billtype pair. Entry seq numbers continue across all rows
            // that share the bill.
            String billKey = biztype + "_" + billtype;
            DynamicObject costAdjustBill = costAdjustBillMap.get(billKey);
            Integer seq = costAdjustBillSeqMap.get(billKey);

            if (costAdjustBill == null) {
                seq = 1;
                costAdjustBill = createCostAdjustHead(biztype, billtype, costElementByCostAccount);
                costAdjustBillMap.put(billKey, costAdjustBill);
                costAdjustBillSeqMap.put(billKey, seq);
            }
            //单个余额调整的暂存
            Map<Long, Long> balanceId_subElementId = new HashMap<>();
            Map<Long, Long> balanceId_elementId = new HashMap<>();
            Map<Long, BigDecimal> balanceId_subamt = new HashMap<>();
            Map<Long, BigDecimal> balanceId_detail_calsubamt = new HashMap<>();

            //按明细出，单个余额调整
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
                Long balanceId = isNormal ? summaryEntryEntity.getLong("balanceid") : summaryEntryEntity.getLong("id");
                balanceids.add(balanceId);
                QFilter qf = new QFilter("id", "=", balanceId);
                String fields = ExceCostHelper.getBalanceFields(false, false, false);
                String entityName = "cal_balance";
                if (CalBalanceModelHelper.isNewBalance()) {
                    entityName = "cal_bal";
                }
                DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{qf});
                costAdjustBill = createCostAdjustEntry(costAdjustBill, summaryEntryEntity, dys[0], null, biztype, seq, sumType, false, null, null, null, null, costAllSubElements, null, null, dupSet);
                seq++;
                costAdjustBillSeqMap.put(billKey, seq);
                marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
            } else {//按余额出单
                //查出所有余额数据
                List<Long> entryBalIds = new ArrayList<Long>(16);
                String periodEndQtyField = "periodendqty";
                String periodEndActualCostField = "periodendactualcost";
                if (CalBalanceModelHelper.isNewBalance()) {
                    if (costElementByCostAccount) {
                        periodEndQtyField = "periodendqty";
                        periodEndActualCostField = "periodendactualcost";
                    } else {
                        periodEndQtyField = "baseqty_bal";
                        periodEndActualCostField = "actualcost_bal";
                    }
                }

                List<List<String>> group_balid_eid_sid_qty_amts = new ArrayList<List<String>>();

                DataSet balanceDataSet1 = null;
                //期末数量、金额均为0的余额
                DataSet balanceDataSet_qty_amt_zero = null;
                DataSet balanceDataSet_rest = null;
                // With element tracking the nested JSON tag is parsed. Each "#" string gives a
                // balance id and feeds three maps keyed by it: second segment, third segment, and
                // fifth segment as the amount. With balance compression on, segments whose amount
                // is zero are left out of the maps.
                if (costElementByCostAccount) {
                    String balanceids_tag = summaryEntryEntity.getString("balanceids_tag");
                    List<Object> list = (List<Object>) JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> id_eid_sid_qty_amts = (List<String>) JSONObject.parseObject(o.toString(), List.class);
                        group_balid_eid_sid_qty_amts.add(id_eid_sid_qty_amts);
                    }
                    for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                        for (String str : id_eid_sid_qty_amts) {
                            String[] id_eid_sid_qty_amt = str.split("#");
                            entryBalIds.add(Long.valueOf(id_eid_sid_qty_amt[0]));

                            if (balCompress) {
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            Long.parseLong(id_eid_sid_qty_amt[1]));
                                    balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            Long.parseLong(id_eid_sid_qty_amt[2]));
                                    balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            new BigDecimal(id_eid_sid_qty_amt[4]));
                                }
                            } else {
                                balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        Long.parseLong(id_eid_sid_qty_amt[1]));
                                balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        Long.parseLong(id_eid_sid_qty_amt[2]));
                                balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        new BigDecimal(id_eid_sid_qty_amt[4]));
                            }

                        }
                    }
                    // With compression, a group whose quantities are all non-zero (with a non-zero
                    // sum) but whose amounts are all zero puts back the segments that match the
                    // default material element pair. The adjustment then has a sub-element to land
                    // on.
                    if (balCompress) {
                        Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                        String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                        for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                            BigDecimal cur_group_amtsum = BigDecimal.ZERO;
                            BigDecimal cur_group_qtysum = BigDecimal.ZERO;
                            boolean cur_group_allamt_zero = true;
                            boolean cur_group_allqty_not_zero = true;
                            for (String str : id_eid_sid_qty_amts) {
                                String[] id_eid_sid_qty_amt = str.split("#");
                                cur_group_amtsum = cur_group_amtsum.add(new BigDecimal(id_eid_sid_qty_amt[4]));
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    cur_group_allamt_zero = false;
                                }
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[3])) == 0) {
                                    cur_group_allqty_not_zero = false;
                                }
                                cur_group_qtysum = cur_group_qtysum.add(new BigDecimal(id_eid_sid_qty_amt[3]));
                            }
                            if (BigDecimal.ZERO.compareTo(cur_group_qtysum) != 0 && cur_group_allqty_not_zero && cur_group_allamt_zero && BigDecimal.ZERO.compareTo(cur_group_amtsum) == 0) {
                                for (String str : id_eid_sid_qty_amts) {
                                    String[] id_eid_sid_qty_amt = str.split("#");
                                    String eid_sid_key = id_eid_sid_qty_amt[1] + "#" + id_eid_sid_qty_amt[2];
                                    if (defaultKey.equals(eid_sid_key)) {
                                        balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                Long.parseLong(id_eid_sid_qty_amt[1]));
                                        balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                Long.parseLong(id_eid_sid_qty_amt[2]));
                                        balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                new BigDecimal(id_eid_sid_qty_amt[4]));
                                    }
                                }
                            }
                        }
                    }
                    balanceids.addAll(entryBalIds);

                    // Each group's balances are split by splitByFilter into zero quantity with
                    // cost (index 0), zero quantity and zero cost (index 1), and the remaining
                    // rows (index 2). Each kind is unioned across the groups.
                    for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                        List<Long> cur_balIds = new ArrayList<>(16);
                        for (String s : group_list) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                        }
                        QFilter qFilters = new QFilter("id", "in", cur_balIds);
                        new ExceCostHelper();
                        DataSet curDataSet = ExceCostHelper.buildBalanceData(qFilters, true);
                        DataSet[] qty_amt_dataSet = curDataSet.splitByFilter(new String[]{(new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "!=", 0)).toString(), (new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "=", 0)).toString()}, true);
                        curDataSet = qty_amt_dataSet[0];
                        DataSet curDataSet_qty_amt_zero = qty_amt_dataSet[1];
                        DataSet curDataSet_rest = qty_amt_dataSet[2];
                        if (balanceDataSet1 == null) {
                            balanceDataSet1 = curDataSet;
                        } else {
                            balanceDataSet1 = balanceDataSet1.union(curDataSet);
                        }
                        if (balanceDataSet_qty_amt_zero == null) {
                            balanceDataSet_qty_amt_zero = curDataSet_qty_amt_zero;
                        } else {
                            balanceDataSet_qty_amt_zero = balanceDataSet_qty_amt_zero.union(curDataSet_qty_amt_zero);
                        }
                        if (balanceDataSet_rest == null) {
                            balanceDataSet_rest = curDataSet_rest;
                        } else {
                            balanceDataSet_rest = balanceDataSet_rest.union(curDataSet_rest);
                        }
                    }

                    // Only when no balance has quantity and none has zero quantity with cost are
                    // the all-zero balances billed. Each gets margin 0 − cost (zero here) and
                    // element tracking is passed as true, so createCostAdjDetail decides the
                    // sub-element amounts. copy() is tested so the sets are still readable.
                    if ((balanceDataSet_rest == null || balanceDataSet_rest.copy().isEmpty()) && (balanceDataSet1 == null || balanceDataSet1.copy().isEmpty()) && balanceDataSet_qty_amt_zero != null) {
                        Row row = null;
                        while (balanceDataSet_qty_amt_zero.hasNext()) {
                            row = balanceDataSet_qty_amt_zero.next();
                            if (costElementByCostAccount) {
                                String balanceidsStr = row.getString("balanceids");
                                String[] split = balanceidsStr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        balanceids.add(Long.parseLong(s));
                                    }
                                }
                            } else {
                                balanceids.add(row.getLong("id"));
                            }

                            BigDecimal margin = BigDecimal.ZERO.subtract(row.getBigDecimal("periodendactualcost"));
                            marginTotal = marginTotal.subtract(margin);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row, margin, biztype.equals("B"), seq, sumType, true, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        }
                    }
                } else {
                    // substring(1) drops the leading comma of a tag such as ",11,12" before
                    // parsing. Only balances with zero quantity and non-zero cost are loaded for
                    // the first stage.
                    List<String> currentEntryBalIds = Arrays.asList(summaryEntryEntity.getString("balanceids_tag").substring(1).split(","));
                    for (String balId : currentEntryBalIds) {
                        entryBalIds.add(Long.valueOf(balId));
                    }
                    balanceids.addAll(entryBalIds);
                    QFilter qFilters = new QFilter("id", "in", entryBalIds);
                    QFilter priorityQfilter = qFilters.and(new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "!=", 0));
                    balanceDataSet1 = ExceCostHelper.buildBalanceData(priorityQfilter, false);
                }

                // First stage: each zero-quantity balance with cost gets margin minus its cost,
                // and that part is taken out of marginTotal. E.g. marginTotal −100 and a balance
                // with cost 30 give margin −30 and leave −70 for the rest. Biztype B flips the
                // entry margin after the subtraction.
                Row row = null;
                while (balanceDataSet1 != null && balanceDataSet1.hasNext()) {
                    row = balanceDataSet1.next();
                    if (costElementByCostAccount) {
                        String balanceidsStr = row.getString("balanceids");
                        String[] split = balanceidsStr.split(",");
                        for (String s : split) {
                            if (!StringUtils.isEmpty(s)) {
                                balanceids.add(Long.parseLong(s));
                            }
                        }
                    } else {
                        balanceids.add(row.getLong("id"));
                    }
                    BigDecimal margin = BigDecimal.ZERO.subtract(row.getBigDecimal("periodendactualcost"));
                    marginTotal = marginTotal.subtract(margin);
                    margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                    costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                    seq++;
                    costAdjustBillSeqMap.put(billKey, seq);
                }

                // Non-zero total quantity. The balances with quantity, ordered by cost ascending,
                // are revalued at afteramount / total quantity × their quantity, rounded to
                // amtPrecision. All but the last get margin = new value − cost; the last gets what
                // remains of marginTotal, so the row total is exact.
                if (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {
                    Set<Long> equalZero = new HashSet<Long>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter, true);
                            cur = cur.orderBy(new String[]{"periodendactualcost"});
                            cur = cur.filter((new QFilter(periodEndQtyField, "!=", 0)).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }

                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false);
                        balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;

                    // addMapRow consumes one row per call, so this loop drains the ordered set
                    // into maps. The list can then be indexed to treat the last balance apart.
                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    if (!list.isEmpty()) {
                        int amtPrecision = Integer.parseInt((String) this.getPageCache().get("amtPrecision"));
                        // Unit price to 10 places; rounding mode 4 is HALF_UP. E.g. target 100,
                        // total quantity 3, three balances of quantity 1 with costs 20, 30 and 10
                        // (marginTotal 40). The first two get 33.33 − 20 = 13.33 and 33.33 − 30 =
                        // 3.33, the last 40 − 16.66 = 23.34, so the new values add to 100.
                        BigDecimal percentMoneyTotal = afteramount.divide(periodendqtyTotal, 10, 4);
                        for (int k = 0; k < list.size() - 1; k++) {
                            Map<String, Object> map = list.get(k);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            BigDecimal periodendactualcost = (BigDecimal) map.get("periodendactualcost");
                            Long entryId = (Long) map.get("id");
                            BigDecimal peerMargin = percentMoneyTotal.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal margin = peerMargin.subtract(periodendactualcost);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costDiff = costDiff.add(margin);
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else if (costElementByCostAccount) {
                                String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    String[] split = balanceidstr.split(",");
                                    for (String s : split) {
                                        if (!StringUtils.isEmpty(s)) {
                                            equalZero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                equalZero.add(entryId);
                            }
                        }
                        // For biztype B the total is flipped here, matching the per-balance
                        // margins already flipped inside the loop.
                        marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                        BigDecimal lastMargin = marginTotal.subtract(costDiff);
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else if (costElementByCostAccount) {
                            String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                            if (!StringUtils.isEmpty(balanceidstr)) {
                                String[] split = balanceidstr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        equalZero.add(Long.parseLong(s));
                                    }
                                }
                            }
                        } else {
                            equalZero.add(entryId);
                        }
                        // Balances with nothing to adjust leave balanceids, so the job does not
                        // link them to a bill.
                        if (equalZero.size() != 0) {
                            balanceids.removeAll(equalZero);
                        }
                    }
                } else {
                    Set<Long> zero = new HashSet<Long>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter, true);
                            cur = cur.orderBy(new String[]{"periodendactualcost"});
                            cur = cur.filter((new QFilter(periodEndQtyField, "!=", 0)).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false);
                        balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;

                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    // Only positive quantities are added. E.g. quantities 4 and −4, whose total
                    // was zero, give a divisor of 4.
                    for (Map<String, Object> map : list) {
                        if (((BigDecimal) map.get("periodendqty")).compareTo(BigDecimal.ZERO) > 0) {
                            periodendqtyTotal = periodendqtyTotal.add(((BigDecimal) map.get("periodendqty")).abs());
                        }
                    }
                    if (!list.isEmpty()) {
                        for (int k = 0; k < list.size() - 1; k++) {
                            Map<String, Object> map = list.get(k);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            Long balanceId = (Long) map.get("id");
                            int amtPrecision = Integer.parseInt((String) this.getPageCache().get("amtPrecision"));
                            // E.g. balances ordered by cost, B (quantity −4, cost 30) then A
                            // (quantity 4, cost 50), marginTotal −80: price 20. B becomes −80 with
                            // margin −110, and A takes 80 with margin 30, so both quantity and
                            // value end at zero.
                            BigDecimal price = marginTotal.abs().divide(periodendqtyTotal, 10, RoundingMode.HALF_UP);
                            BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                            BigDecimal afterAdjAmt = price.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            costDiff = costDiff.add(afterAdjAmt);
                            BigDecimal margin = periodEndAmt.subtract(afterAdjAmt);
                            margin = biztype.equals("B") ? margin : margin.multiply(new BigDecimal(-1));
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else if (costElementByCostAccount) {
                                String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    String[] split = balanceidstr.split(",");
                                    for (String s : split) {
                                        if (!StringUtils.isEmpty(s)) {
                                            zero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                zero.add(balanceId);
                            }
                        }
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                        // The last balance's new value is minus the sum of the others, so the new
                        // values add to zero. Its margin is that value minus its cost.
                        BigDecimal lastCostDiff = BigDecimal.ZERO.subtract(costDiff);
                        BigDecimal lastMargin = periodEndAmt.subtract(lastCostDiff);
                        lastMargin = biztype.equals("B") ? lastMargin : lastMargin.multiply(new BigDecimal(-1));
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else if (costElementByCostAccount) {
                            String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                            if (!StringUtils.isEmpty(balanceidstr)) {
                                String[] split = balanceidstr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        zero.add(Long.parseLong(s));
                                    }
                                }
                            }
                        } else {
                            zero.add(entryId);
                        }
                        if (zero.size() != 0) {
                            balanceids.removeAll(zero);
                        }
                    }
                }
            }
        } else {
            String msg = String.format(ResManager.loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。", "ExceCostSummaryBillPlugin_8", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        }
    }

    /**
     * Returns the id when the field holds a base-data object, otherwise the raw value, e.g. a Long
     * that is already an id.
     */
    private Object getBaseDataValue(DynamicObject entryentity, String fieldKey) {
        Object baseDataId = entryentity.get(fieldKey);
        if (baseDataId instanceof DynamicObject) {
            baseDataId = ((DynamicObject) baseDataId).getLong("id");
        }
        return baseDataId;
    }

    /**
     * Serializes the in-memory bill heads and the affected balance ids into job parameters and
     * dispatches a realtime job run by ExceExportBillTask, then tells the user. Rows rejected with
     * −1 do not stop the job; they are only named in the message.
     */
    private void doExportBillJob(Set<Object> balanceids, Collection<DynamicObject> collection, List<DynamicObject> balanceCostAdjustBillList, Long userId, Long calorgId, Set<Integer> errorIndex_detail, boolean costElementByCostAccount) {
        // 异常信息处理
        String msg_detail = null;
        if (!errorIndex_detail.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer index : errorIndex_detail) {
                sb.append(index + 1).append("、");
            }
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            msg_detail = String.format(ResManager.loadKDString("第%1$s行存在余额明细数量不等于0，不允许出单", "ExceCostSummaryBillPlugin_37", "fi-cal-formplugin", new Object[0]), errIndex);
        }

        // 分录行余额id
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        List<Object> balanceids_arr = new ArrayList<>(balanceids);
        jobParams.put("balanceids", balanceids_arr);

        // 转换
        String costAdj, costAdj_entry_detail[];
        // Element tracking uses the subentity bill and its subentryentity; otherwise the plain
        // bill and its entryentity. This choice sets the head field set and the detail entry name
        // passed to dycsToMaps.
        if (costElementByCostAccount) {
            costAdj = "cal_costadjust_subentity";
            costAdj_entry_detail = new String[]{"subentryentity"};
        } else {
            costAdj = "cal_costadjustbill";
            costAdj_entry_detail = new String[]{"entryentity"};
        }
        Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType(costAdj).getAllFields().keySet());
        List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(collection.toArray(new DynamicObject[]{}), costAdjustHeadField, costAdj_entry_detail);

        String collectionStr = SerializationUtils.toJsonString(billFieldValueMaps);
        jobParams.put("costAdjustBillList", collectionStr);
        jobParams.put("sumType", this.getPageCache().get("sumType"));// @see SumTypeEnum

        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgId);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        DynamicObject periodFilter = (DynamicObject) getModel().getValue("periodfilter");
        // 期间编码：年 * 100 + 期间号
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);

        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s", "ExceCostSummaryBillPlugin_33", "fi-cal-formplugin", new Object[0]), "11110000");
        job.setName(OpName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.REALTIME);// 实时任务
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceExportBillTask");
        JobClient.dispatch(job);

        if (!StringUtils.isEmpty(msg_detail)) {
            String msg_error = String.format(ResManager.loadKDString("%1$s，其余已提交至后台任务，请在消息中心查看处理结果！", "CalculateInCostPlugin_53", "fi-cal-formplugin", new Object[]{}), msg_detail);
            this.getView().showMessage(msg_error);
        } else {
            this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60", "fi-cal-formplugin", new Object[]{}));
        }
    }

    /**
     * Reads the next row and adds a map of its dimension values, quantity, cost and, with element
     * tracking, balanceids. It also copies the configured extra match fields that exist on the
     * balance entity. Each call consumes exactly one row, so callers loop while hasNext.
     */
    private List<Map<String, Object>> addMapRow(DataSet balanceDataSet, List<Map<String, Object>> list, boolean costElementByCostAccount) {
        Map<String, Object> mapRow = new HashMap<>(16);
        Row row = balanceDataSet.next();
        mapRow.put("id", row.get("id"));
        mapRow.put("storageorgunit", row.get("storageorgunit"));
        mapRow.put("material", row.get("material"));
        mapRow.put("assist", row.get("assist"));
        mapRow.put("lot", row.get("lot"));
        mapRow.put("warehouse", row.get("warehouse"));
        mapRow.put("location", row.get("location"));
        mapRow.put("ownertype", row.get("ownertype"));
        mapRow.put("owner", row.get("owner"));
        mapRow.put("baseunit", row.get("baseunit"));
        mapRow.put("project", row.get("project"));
        mapRow.put("invtype", row.get("invtype"));
        mapRow.put("invstatus", row.get("invstatus"));
        mapRow.put("configuredcode", row.get("configuredcode"));
        mapRow.put("tracknumber", row.get("tracknumber"));
        mapRow.put("periodendqty", row.get("periodendqty"));
        mapRow.put("periodendactualcost", row.get("periodendactualcost"));
        if (costElementByCostAccount) {
            mapRow.put("balanceids", row.get("balanceids"));
        }
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            mapRow.put(item, row.get(item));
        }
        list.add(mapRow);
        return list;
    }

    /**
     * Checks delete permission and a non-empty selection, refuses while a bill is in process, then
     * collects the bill id and the balance ids of each selected row and dispatches the delete job.
     * Detailed rows give one balance id from balanceid. Grouped rows take theirs from
     * balanceids_tag: nested JSON with "#" segments when elements are tracked, a comma list
     * otherwise.
     */
    private void doDeleteBillOperation() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("calorgfilter");
        Long orgId = (Long) org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        chkExportBillPermission(orgId, userId, "08Q=4ALTPZ/E", ResManager.loadKDString("删单", "ExceCostSummaryBillPlugin_15", "fi-cal-formplugin", new Object[0]));

        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin",
                    new Object[]{}));
        }

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }

        checkCalingBill();
        if (costElementByCostAccount) {
            List<Long> costadjustbillids = new ArrayList<>(16);
            List<Long> balanceids = new ArrayList<>(16);
            String sumType = this.getPageCache().get("sumType");
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                DynamicObject entryentity = (DynamicObject) entryentitys.get(i);
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {// 明细
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    balanceids.add(entryentity.getLong("balanceid"));
                } else {
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    // 分组：余额标记为 JSON 数组，每项形如 balId#eid#sid#qty#amt
                    Set<Long> balIds = new HashSet<>();
                    List<Object> balanceids_tags = (List<Object>) JSONObject.parseObject(entryentity.getString("balanceids_tag"), List.class);
                    for (Object balanceids_tag : balanceids_tags) {
                        List<String> balanceids_tag_list = (List<String>) JSONObject.parseObject(balanceids_tag.toString(), List.class);
                        for (String tag : balanceids_tag_list) {
                            Stream.of(tag).
                                    filter(s -> !StringUtils.isEmpty(s)).
                                    forEach(s -> {
                                        String[] balId_eid_sid_qty_amt = s.split("#");
                                        balIds.add(Long.parseLong(balId_eid_sid_qty_amt[0]));
                                    });

                        }
                    }
                    balanceids.addAll(balIds);
                }
            }
            doDeleteBillJob(balanceids, costadjustbillids, userId);
        } else {
            List<Long> costadjustbillids = new ArrayList<>(16);
            List<Long> balanceids = new ArrayList<>(16);
            String sumType = this.getPageCache().get("sumType");
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                DynamicObject entryentity = (DynamicObject) entryentitys.get(i);
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {// 明细
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    balanceids.add(entryentity.getLong("balanceid"));
                } else {
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    String[] rowBalanceIds = entryentity.getString("balanceids_tag").split(",");
                    for (String string : rowBalanceIds) {
                        if (StringUtils.isNotEmpty(string)) {
                            balanceids.add(Long.valueOf(string));
                        }
                    }
                }
            }
            doDeleteBillJob(balanceids, costadjustbillids, userId);
        }
    }

    /**
     * Packs ids, sum type, user, org and cost account into parameters for a realtime job run by
     * ExceDeleteBillTask. The sum type goes under "SUMTYPE", unlike the export job's "sumType"
     * key.
     */
    private void doDeleteBillJob(List<Long> balanceids, List<Long> costadjustbillids, Long userId) {
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calorgid = calorg.getLong("id");
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        jobParams.put("balanceids", balanceids);
        jobParams.put("costadjustbillids", costadjustbillids);
        jobParams.put("SUMTYPE", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgid);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("期末余额出单-删单:%1$s", "ExceCostSummaryBillPlugin_34", "fi-cal-formplugin", new Object[0]), "00001111");
        job.setName(OpName);
        job.setTaskDefineId("2TEEYV6GH2DP");
        job.setJobType(JobType.REALTIME);// 实时任务
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceDeleteBillTask");
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60", "fi-cal-formplugin", new Object[]{}));
    }

    /**
     * 根据过滤条件来查询页签数据
     */
    private void loadBalanceDataByFilter(QFilter[] filters, Long costAccountId)
    {
        // The calc org must be chosen here, since its id is read at once to fetch the app
        // parameters.
        DynamicObject calorg = (DynamicObject)this.getModel().getValue("calorgfilter");
        // 核算组织的应用参数
        Long orgId = calorg.getLong("id");
        String biztype =
                (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "costsumbiztype");
        DynamicObject billtype = (DynamicObject)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L,
                "costsumbilltype");

        // New grid rows take biztype and billtype from the calc org's app parameters. If either is
        // missing, biztype "B" and the standard sales-out bill type are used. Both are cached
        // because the row builders read them from the page cache.
        if(biztype != null && billtype != null)
        {
            this.getPageCache().put("biztype", biztype);
            this.getPageCache().put("billtype", String.valueOf(billtype.getLong("id")));
        }
        else
        {
            this.getPageCache().put("biztype", "B");
            QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
            Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
            this.getPageCache().put("billtype", String.valueOf(billtypeId));
        }

        String sumType = getPageCache().get("sumType");

        DataSet balanceDataset = null;
        DataSet balanceDataset2 = null;
        DataSet balanceCostadjustDataset = null;
        DataSet costadjustBillDataset = null;
        DataSet groupDataset = null;
        DataSet oneGroupDataset = null;


        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");

        // One AlgoX session serves both branches. The pooled thread commits it and reads the
        // result back from it.
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin");
        try
        {
            // The bar and the cached stage percentage start at 0. onProgress reads the stage value
            // from processbar_key on each poll.
            this.setProgress(0);
            this.getPageCache().put("processbar_key", "0");
            bar.start();

            DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            if(costAccountInfo == null)
            {
                return;
            }

            if(SumTypeEnum.DETAILED.getValue().equals(sumType))
            {
                // Runs off the request thread. The detailed data set is built, committed with a
                // 10-hour limit, cached for an hour, and its cacheId put in the page cache for
                // onProgress. On failure the cacheId is set to the Exception class name followed
                // by the stack trace, and onProgress recognizes that prefix.
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-Detail", () -> {

                    try
                    {

                        DataSetX detailDataSetX = this.getDetailDataSetX(filters, sumType, null, session, costAccountId);
                        RowMeta resultMeta = detailDataSetX.getRowMeta();
                        DataSetOutput resultSet = new DataSetOutput(resultMeta);
                        String resultId = resultSet.getId();
                        detailDataSetX.output(resultSet);
                        session.commit(10, TimeUnit.HOURS);

                        DataSet detailDataSet = session.readDataSet(resultId);

                        // 设置进度条状态
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(60 * 60L, TimeUnit.SECONDS);
                        CachedDataSet cache = detailDataSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();

                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    }
                    catch(Exception e)
                    {
                        getPageCache().put("cacheId", Exception.class.getName()
                                + ExceptionUtils.getExceptionStackTraceMessage(e));

                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e);
                        throw new KDBizException(e.getMessage());

                    }

                });
            }
            else if(SumTypeEnum.HUAFENYIJU.getValue().equals(sumType))
            {
                // Grouped branch. The select list is every entry column that is not an amount,
                // quantity or long property. The account's calc ranges are split by divide basis,
                // each part is grouped on its own fields, and the parts are unioned into one
                // cached result.
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-hufenyiju", () -> {

                    try
                    {
                        // 获取根据汇报查询所必须要获得的字段
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = (MainEntityType)EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = ((EntryProp)entitytype.getProperty("entryentity"));
                        for(IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties())
                        {
                            // 排除数量字段、金额字段和长整型字段
                            if(!(pro instanceof AmountProp || pro instanceof QtyProp || pro instanceof LongProp))
                            {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");

                        List<String> selectFields = new ArrayList<>(32);
                        selectFields.addAll(allField);
                        selectFields.add("periodendqty");
                        selectFields.add("periodendactualcost");
                        selectFields.add("margin");

                        List<Long> moreThanOne = new ArrayList<>(16);
                        List<Long> equalOne = new ArrayList<>(16);
                        List<Long> equalZero = new ArrayList<>(16);
                        Set<String> maxDimensionFields = new HashSet<>(16);
                        Set<String> maxDivideContainer = new HashSet<>(16);
                        Map<Long, String> calDimension = new HashMap<>(16);
                        Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);
                        getDimension(maxDimensionFields, calDimension);

                        this.splitCalRange(costAccountInfo.getPkValue(), divideAndCalRangeId, moreThanOne, equalOne,
                                equalZero, maxDivideContainer);

                        // An account without an enabled, approved calc range leaves nothing to
                        // group on, so the query stops with a message.
                        if(maxDivideContainer.size() == 0)
                        {
                            throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。",
                                    "ExceCostSummaryBillPlugin_50", "fi-cal-formplugin", new Object[] {}));
                        }

                        List<Object> allFieldContainer = new ArrayList<>(16);
                        allFieldContainer.add(maxDivideContainer);
                        allFieldContainer.add(maxDimensionFields);

                        DataSetX detailDataSetX =
                                this.getDetailDataSetX(filters, sumType, allFieldContainer, session, costAccountId);

                        List<DataSetX> allDataSetX = new ArrayList<>(16);
                        if(detailDataSetX != null)
                        {
                            // The "calrangeid" key holds ranges with entries, grouped by calc
                            // range id. Every other key is a comma list of divide basis fields,
                            // and those ranges are grouped by those fields.
                            for(Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet())
                            {
                                String divide = entry.getKey();
                                if(divide.equals("calrangeid"))
                                {
                                    List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                                    Set<String> divides = new HashSet<>(16);
                                    divides.add("calrangeid");
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);

                                    this.groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,
                                            costAccountId);

                                }
                                else
                                {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                                    Set<String> divides = new HashSet<>();
                                    divides.addAll(Arrays.asList(divide.split(",")));
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);

                                    this.groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,
                                            costAccountId);
                                }
                            }
                        }

                        List<DataSet> allResult = new ArrayList<>(16);
                        List<String> resultIds = new ArrayList<>(16);
                        for(DataSetX dataSetX : allDataSetX)
                        {
                            RowMeta resultMeta = dataSetX.getRowMeta();
                            DataSetOutput resultSet = new DataSetOutput(resultMeta);
                            dataSetX.output(resultSet);
                            String resultId = resultSet.getId();
                            resultIds.add(resultId);
                        }
                        session.commit(10, TimeUnit.HOURS);
                        // Each grouped part lacks some columns of selectFields. They are added as
                        // NULL so every part has the full column set before the union.
                        for(String curResultId : resultIds)
                        {
                            DataSet resultDataSet = session.readDataSet(curResultId);

                            Field[] fields = resultDataSet.getRowMeta().getFields();
                            List<String> removeFields = new ArrayList<>(fields.length);
                            for(Field field : fields)
                            {
                                removeFields.add(field.getName());
                            }

                            List<String> newAll = new ArrayList<>(16);
                            newAll.addAll(selectFields);
                            newAll.removeAll(removeFields);

                            // 缺少的字段补为空值
                            StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                            for(String field : newAll)
                            {
                                sbField.append(",NULL as ").append(field);
                            }

                            resultDataSet = resultDataSet.select(sbField.toString());
                            allResult.add(resultDataSet);
                        }

                        logger.info("DataSetX -> DataSet success");
                        logger.info("input dataSet is prepared");

                        selectFields.add("expsortflag");
                        selectFields.add("costadjusstbillid");
                        selectFields.add("costadjustbillno");
                        selectFields.add("costadjustbillids");
                        selectFields.add("costadjustbillids_tag");

                        // 按第一个结果集的字段顺序合并所有结果
                        DataSet totalSet = null;
                        String[] sameOrderFields = null;
                        // Union needs the same column order, so each later part is re-selected in
                        // the field order of the first part.
                        for(DataSet dataSet : allResult)
                        {
                            if(totalSet == null)
                            {
                                sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                                totalSet = dataSet;
                            }
                            else
                            {
                                dataSet = dataSet.select(sameOrderFields);
                                totalSet = totalSet.union(dataSet);
                            }
                        }

                        // With isexcedata checked, only abnormal quantity/cost combinations are
                        // kept before caching.
                        boolean isexcedata = getModel().getDataEntity().getBoolean("isexcedata");
                        if(isexcedata && totalSet != null)
                        {
                            totalSet = filterFinalDisplayDataSet(totalSet);
                        }

                        logger.info("input dataSet is prepared");
                        // 设置进度条状态
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(60 * 60L, TimeUnit.SECONDS);
                        CachedDataSet cache = totalSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();

                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);

                    }
                    catch(Exception e)
                    {
                        getPageCache().put("cacheId", Exception.class.getName()
                                + ExceptionUtils.getExceptionStackTraceMessage(e));

                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e);
                        throw new KDBizException(e.getMessage());
                    }
                });

            }

        }
        catch(Exception e)
        {
            // Errors raised before the background work starts stop the bar and show the generic
            // message followed by the start of the exception text, cut at about 250 characters.
            logger.info("exceCostSummaryBillPlugin before asynchronized error : ", e);
            String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31",
                    "fi-cal-formplugin", new Object[] {});
            String errorContent = e.getMessage();
            if(!StringUtils.isEmpty(errorContent) && errorContent.length() > 250)
            {
                errorContent = errorContent.substring(0, 251);
            }

            this.setProgress(100);
            bar.stop();
            this.getView().showErrorNotification(errorMsg + errorContent);
            return;
        }
        finally
        {
            if(balanceDataset != null)
            {
                balanceDataset.close();
            }

            if(balanceCostadjustDataset != null)
            {
                balanceCostadjustDataset.close();
            }

            if(costadjustBillDataset != null)
            {
                costadjustBillDataset.close();
            }

            if(balanceDataset2 != null)
            {
                balanceDataset2.close();
            }
            if(groupDataset != null)
            {
                groupDataset.close();
            }
        }

    }

    /**
     * 按期末数量与期末成本过滤最终展示的数据；成本要素按成本账簿核算时，同时保留期末数量与期末成本都为零的记录
     */
    private DataSet filterFinalDisplayDataSet(DataSet dataSet)
    {
        // Element tracking depends on the new balance model and the cost account's parameter, the
        // same rule used by the row loaders.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // 获取成本账簿
        DynamicObject accountDyc = (DynamicObject)getModel().getValue("costaccountfilter");
        if(isNewBalance && accountDyc != null)
        {
            costElementByCostAccount =
                    ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }

        // Keeps zero quantity with cost, quantity with zero cost, and opposite signs; with element
        // tracking, also rows with both values zero. E.g. quantity 5 with cost −10 stays, quantity
        // 5 with cost 10 is dropped.
        if(costElementByCostAccount)
        {
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR (periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR (periodendqty = 0 AND periodendactualcost = 0)");
        }
        else
        {
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR (periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0)");
        }
    }

    /**
     * 获得所有的核算维度字段
     */
    private void getDimension(Set<String> maxDimensionFields, Map<Long, String> calDimension)
    {

        // Loads every calc dimension. calDimension maps dimension id to its field list, and
        // maxDimensionFields collects the union of all fields.
        String dimensionQueryFields = "id,caldimension";
        DataSet totalDimensionFields = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_caldimension", dimensionQueryFields, null, null);
        try(DataSet dimensionDataSet = totalDimensionFields;)
        {
            for(Row row : dimensionDataSet)
            {
                Long calDimensionId = row.getLong("id");

                String calDimensionStr = row.getString("caldimension");
                calDimension.put(calDimensionId, calDimensionStr);
                // caldimension is a comma list of field names, and empty names from doubled commas
                // are skipped.
                String[] calDimensions = calDimensionStr.split(",");
                for(String calDimensionField : calDimensions)
                {
                    if(calDimensionField != null && calDimensionField.length() != 0)
                    {
                        maxDimensionFields.add(calDimensionField);
                    }
                }
            }
        }
        // Id 0 maps to an empty string, so a lookup for a zero dimension id still finds an entry.
        calDimension.put(0L, "");

    }

    /**
     * Adds calorg, costaccount, material and baseunit to the given set in place and returns that
     * same set, so the caller's set grows as well.
     */
    private Set<String> combineCalBalanceDimension(Set<String> divide)
    {
        divide.add("calorg");
        divide.add("costaccount");
        divide.add("material");
        divide.add("baseunit");
        return divide;
    }

    /**
     * 通过某个维度进行分组获得数据
     */
    private void groupByDivideAndDimension(Map<Long, String> calDimension, DataSetX totalDataSetX,
            Set<String> dividesFields, QFilter q, List<DataSetX> allDataSetX, Long costAccountId)
    {
        // The group keys are the divide fields plus the fixed balance keys from
        // combineCalBalanceDimension and the special fields material and ownertype.
        dividesFields = this.combineCalBalanceDimension(dividesFields);
        Set<String> finalContainer = new HashSet<>(16);
        finalContainer.addAll(Arrays.asList(special));
        for(String field : dividesFields)
        {
            if(field != null && field.length() != 0)
            {
                finalContainer.add(field);
            }
        }

        String[] beginGroupFields = finalContainer.toArray(new String[] {});
        RowMeta rowMeta = totalDataSetX.getRowMeta();

        // 再生成核算维度
        DataSetX calDimensionData = totalDataSetX.filter(q.toString())
                .groupBy(beginGroupFields)// 设置分组字段名
                .reduceGroup(new ExceCostSummaryReduceFunction(rowMeta, calDimension));// 在userFunction中进行分组

        // The second grouping adds caldimensionvalue, which ExceCostSummaryReduceFunction
        // produces, so rows that share every key and dimension value merge. The select then
        // appends balanceids_tag to the output columns.
        String[] finalGroupFields = new String[beginGroupFields.length + 1];
        System.arraycopy(beginGroupFields, 0, finalGroupFields, 0, beginGroupFields.length);
        finalGroupFields[finalGroupFields.length - 1] = "caldimensionvalue";

        String[] fieldNames = calDimensionData.getRowMeta().getFieldNames();
        String[] resultFields = new String[fieldNames.length + 1];
        System.arraycopy(fieldNames, 0, resultFields, 0, fieldNames.length);
        resultFields[resultFields.length - 1] = "balanceids_tag";
        DataSetX oneDimensionData = calDimensionData.groupBy(finalGroupFields)
                .reduceGroup(new ExceCostSummaryGroupFunction(calDimensionData.getRowMeta())).select(resultFields);// 在userFunction中进行分组

        // Element tracking is decided again here, because the filter function applied below needs
        // it.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // 获取成本账簿
        DynamicObject accountDyc = (DynamicObject)getModel().getValue("costaccountfilter");
        if(isNewBalance && accountDyc != null)
        {
            costElementByCostAccount =
                    ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }
        
        // 按成本账簿的核算范围匹配数据
        oneDimensionData = oneDimensionData.flatMap(new MatchCalRangeDataXFunction(oneDimensionData.getRowMeta(), 
        		costAccountId, new String[] {"calrangeid", "caldimension", "mal_group_longnumber", "material"}));

        // Rows are filtered with the element-tracking flag and isexcedata. The pipeline is only
        // added to allDataSetX; it runs when the session commits.
        oneDimensionData = oneDimensionData.filter(new ExceCostSummaryFilterFunction(oneDimensionData.getRowMeta(),
                costElementByCostAccount, getModel().getDataEntity().getBoolean("isexcedata")));

        allDataSetX.add(oneDimensionData);
    }

    /**
     * 余额数据关联调整单，并按isexportbill的值过滤
     *
     * @param fromPage 是否更新页面缓存中的进度
     */
    private DataSet getBalanceAndCostAdjust(QFilter[] filters, String sumType, List<Object> container,
            DynamicObject accountInfo, boolean fromPage, boolean costElementByCostAccount)
    {

        // Stage percentages go to the page cache only when fromPage is true, so the export path
        // leaves the progress bar alone.
        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "15");
        }
        DataSet balanceDataset;
        // A non-detailed sum starts from an empty balance set (id = 0), so only the detailed path
        // yields rows here.
        if(SumTypeEnum.DETAILED.getValue().equals(sumType))
        {
            balanceDataset = ExceCostHelper.buildBalanceData(filters[0], costElementByCostAccount);
        }
        else
        {
            balanceDataset = getDefaultEmptyDataSet();
        }
        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "25");
        }

        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "50");
        }

        QFilter.of("1 = 1");
        Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);

        // Adjustments matched on the sum type's balance dimensions, limited by the adjustment
        // filter filters[1] and passed no period.
        DataSet costAdjustDataSet = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount,
                balDimFields, new QFilter[] {filters[1]}, (Long)accountInfo.getPkValue(), null, fromPage);

        // 余额数据左关联调整单
        JoinDataSet joinDataSet = balanceDataset.leftJoin(costAdjustDataSet);
        for(String dim : balDimFields)
        {
            joinDataSet.on(dim, dim);
        }
        DataSet dataSet = joinDataSet
                .select(balanceDataset.getRowMeta().getFieldNames(),
                        new String[] {"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"})
                .finish();

        // 按余额字段与调整单字段分组汇总差额
        DataSet detailDataset = dataSet
                .groupBy((String[])ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][] {
                        {"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}}))
                .sum("margin").finish();
        // 去除期末数量和金额都为零的记录，exportflag为C的除外
        detailDataset = detailDataset
                .where("periodendqty <> 0 or periodendactualcost <> 0 or exportflag = 'C'");

        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "75");
        }
        // isexportbill "B" keeps rows with no exportflag or flag B. "C", "D" and "E" keep exactly
        // that flag, and any other value keeps every row.
        String isExportBill = (String)getModel().getValue("isexportbill");
        if("B".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = null or exportflag = 'B'");
        }
        else if("C".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'C'");
        }
        else if("D".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'D'");
        }
        else if("E".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'E'");
        }

        return detailDataset;
    }

    /**
     * Returns the inputs for the balance AlgoX source. Normally there is one ORM query per
     * material batch, each limited by filters[0]. With compression on the new model, a single
     * input of the uncompressed detail data set replaces the batches, also filtered by filters[2]
     * for detailed sums. Columns come from getBalSelectFields plus period.
     */
    private Input[] createBalanceData(Map<Integer, Set<Long>> materialIdMap, List<Object> container, QFilter[] filters, String sumType, String balName, boolean costElementByCostAccount, boolean isNewBalance) {
        ArrayList<Input> inputList = new ArrayList<>();
        ArrayList<Input> inputList_compression = new ArrayList<>();
        logger.info("ExceCostSummaryBillPlugin：核算余额表开始并行取数,共" + materialIdMap.size() + "批");
        for (Map.Entry<Integer, Set<Long>> entry : materialIdMap.entrySet()) {
            QFilter filter = new QFilter("material", "in", entry.getValue());
            inputList.add(new OrmInput(this.getClass().getName(), balName, getBalSelectFields(container, sumType, costElementByCostAccount) + ",period", new QFilter[]{filters[0], filter}));
        }

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress && isNewBalance) {
            Set<String> otherFields = new HashSet<>();
            otherFields.add("material.group.longnumber");//商品类别·长编码
            otherFields.add("caldimension");//核算维度
            otherFields.add("calrange");//核算范围
            List<QFilter> q = new ArrayList<>();
            q.add(filters[0]);
            DataSet balancDataSetDetail = BalanceUncompressHelper.getBalancDataSetDetail(false, false, otherFields, q)
                    .select(getBalSelectFields(container, sumType, costElementByCostAccount) + ",period");
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && filters.length > 2 && filters[2] != null) {
                balancDataSetDetail = balancDataSetDetail.filter(filters[2].toString());
            }
            inputList_compression.add(new DataSetInput(balancDataSetDetail));
            return inputList_compression.toArray(new Input[inputList_compression.size()]);
        } else {

            return inputList.toArray(new Input[inputList.size()]);
        }
    }

    /**
     * Wraps the adjustments matched on the given dimensions for the chosen account and period as
     * one input, limited by qFilter[1]. The account and period filters must be set.
     */
    private Input[] createBalCostAdjustDataNew(boolean costElementByCostAccount, Set<String> dims, QFilter[] qFilter) {
        ArrayList<Input> inputList = new ArrayList<>();


        Long costAccountId = (Long) ((DynamicObject) getModel().getValue("costaccountfilter")).getPkValue();
        Long periodId = (Long) ((DynamicObject) getModel().getValue("periodfilter")).getPkValue();
        DataSet costAdjustBill = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, dims, new QFilter[]{qFilter[1]}, costAccountId, periodId, true);
        inputList.add(new DataSetInput(costAdjustBill));
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Builds the adjustment bill filter from the filter panel: org, account and period, with each
     * multi-select mapped onto its entryentity field. balAdjJoinCurCostAdjDs uses it to keep only
     * bills of the chosen period.
     */
    private QFilter getCurPeriodAdjFilter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");

        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");

        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }
        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entryentity.location", "in", pkSet));
        }

        if (null != periodFilter) {
            filter.and("period", "=", periodFilter.getPkValue());
        }
        // Lots are typed as text separated by ";", e.g. "L1;L2" gives {L1, L2}.
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("entryentity.lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("entryentity.project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("entryentity.configuredcode", "in", pkSet);
        }
        DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo = getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "entryentity.material";
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);
        return filter;
    }

    /**
     * Builds the balance select list. Detailed sums use the helper's fields without currency, plus
     * the material group long number as mal_group_longnumber and id as balanceid. Grouped sums
     * list divide fields first, then dimension fields, then the remaining helper fields, plus
     * calrange as calrangeid, caldimension and the aliases.
     */
    private String getBalSelectFields(List<Object> container, String sumType, boolean costElementByCostAccount) {
        String fields = ExceCostHelper.getBalanceFields(false, true, costElementByCostAccount);
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            StringBuilder sb = new StringBuilder();
            String[] f = fields.split(",");
            for (int i = 0; i < f.length; i++) {
                if (!"currency".equals(f[i])) {
                    if (i != f.length - 1) {
                        sb.append(f[i]).append(",");
                    } else {
                        sb.append(f[i]);
                    }
                }
            }
            fields = sb.toString();
            return fields + ",material.group.longnumber as mal_group_longnumber,id as balanceid";
        } else {
            Set<String> divideContainer = (Set<String>) container.get(0);
            Set<String> dimension = (Set<String>) container.get(1);
            Set<String> divide = new HashSet<>(16);
            if (divideContainer != null && divideContainer.size() > 0) {
                divide.addAll(divideContainer);
            }
            String[] calBalanceDimensionFields = fields.split(",");
            Set<String> calBalanceDimension = new HashSet<>(16);
            calBalanceDimension.addAll(Arrays.asList(calBalanceDimensionFields));
            calBalanceDimension.removeAll(divide);
            calBalanceDimension.removeAll(dimension);
            calBalanceDimension.remove("currency");
            StringBuilder calBalBuilder = new StringBuilder();
            for (String calBalDimension : calBalanceDimension) {
                calBalBuilder.append(calBalDimension).append(",");
            }
            // Drops the trailing comma after the remaining balance fields.
            String calBalFields = calBalBuilder.toString().substring(0, calBalBuilder.length() - 1);
            List<String> divideArray = new ArrayList<>(divide);
            List<String> dimensionArray = new ArrayList<>(dimension);
            String selectFields;
            if (divideArray.size() != 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < divideArray.size(); i++) {
                    if (i != divide.size() - 1) {
                        sb.append(divideArray.get(i)).append(",");
                    } else {
                        sb.append(divideArray.get(i));
                    }
                }
                if(!divideArray.isEmpty()){
                    sb.append(",");
                }
                for (int i = 0; i < dimensionArray.size(); i++) {
                    if (i != dimensionArray.size() - 1) {
                        sb.append(dimensionArray.get(i)).append(",");
                    } else {
                        sb.append(dimensionArray.get(i));
                    }
                }
                selectFields = sb.append(",").append(calBalFields).append(",material.group.longnumber as mal_group_longnumber,calrange as calrangeid,caldimension,id as balanceid").toString();
            } else {
                selectFields = fields + ",material.group.longnumber as mal_group_longnumber,id as balanceid";
            }
            return selectFields;
        }
    }

    /**
     * Columns read from cal_balance_costadjust. adjustamt is renamed margin so it lines up with
     * the margin sums of the joins.
     */
    private String getBalCostAdjustFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("balanceid,");
        fields.append("costadjustbillid,");
        fields.append("costadjustbillno,");
        fields.append("adjustamt as margin");
        return fields.toString();
    }
    /**
     * Query with id = 0 on the active balance entity, giving an empty set that has only an id
     * column.
     */
    private DataSet getDefaultEmptyDataSet() {
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "id", new QFilter[]{new QFilter("id", "=", 0)}, (String) null);
    }

    // Groups the audited calc ranges of the cost account by entry count; returns the entries of single-entry ranges, or null
    private DataSet splitCalRange(Object costAccountId, Map<String, List<Long>> divideAndCalRangeId, List<Long> moreThanOne, List<Long> equalOne, List<Long> entryEqualZero, Set<String> maxDivideContainer) {
        // Only enabled, approved calc ranges of the account are read, and a copy is kept for the
        // selection returned at the end.
        Map<Long, List<Long>> calRangeIdAndEntryId = new HashMap<>(16);
        QFilter qCalRange = new QFilter("costaccount", "=", costAccountId);
        qCalRange.and("status", "=", "C");
        qCalRange.and("enable", "=", true);
        String calRangeSelectFields = "id,dividebasis.dividebasis,entry.id,entry.calorg,entry.owner,entry.location,entry.storageorgunit,entry.warehouse";
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", calRangeSelectFields, new QFilter[]{qCalRange}, (String) null);
        DataSet standby = calRangeDataSet.copy();
        Set<Long> equalZero = new HashSet<>(16);
        for (Row row : calRangeDataSet) {
            String divide = row.getString("dividebasis.dividebasis");
            Long calRangeId = row.getLong("id");
            Long entryId = row.getLong("entry.id");
            if (calRangeId == null) {
                continue;
            }
            maxDivideContainer.addAll(Arrays.asList(divide.split(",")));
            // entry.id 0 marks a range without entries. Such ranges are keyed by their divide
            // basis string, e.g. "f1,f2"; ranges with entries share the key "calrangeid". Every
            // basis field joins maxDivideContainer.
            if (entryId == 0) {
                equalZero.add(calRangeId);
                if (!divideAndCalRangeId.containsKey(divide)) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(divide, calIds);
                } else {
                    List<Long> calIds = divideAndCalRangeId.get(divide);
                    calIds.add(calRangeId);
                }
            } else {
                if (!divideAndCalRangeId.containsKey("calrangeid")) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put("calrangeid", calIds);
                } else {
                    List<Long> calIds = divideAndCalRangeId.get("calrangeid");
                    calIds.add(calRangeId);
                }
            }

            if (!calRangeIdAndEntryId.containsKey(calRangeId)) {
                List<Long> entryIds = new ArrayList<>(16);
                entryIds.add(entryId);
                calRangeIdAndEntryId.put(calRangeId, entryIds);
            } else {
                List<Long> entryIds = calRangeIdAndEntryId.get(calRangeId);
                entryIds.add(entryId);
            }
        }
        Set<Long> entryEqualOne = new HashSet<>(16);
        // moreThanOne receives every range that has entries, equalOne those with exactly one
        // entry, and entryEqualZero the ranges without entries.
        for (Map.Entry<Long, List<Long>> entry : calRangeIdAndEntryId.entrySet()) {
            if (entry.getValue().size() > 0) {
                if (entry.getValue().size() == 1) {
                    Long calRangeId = entry.getKey();
                    if (!equalZero.contains(calRangeId)) {
                        entryEqualOne.add(calRangeId);
                    }
                }
                if (!equalZero.contains(entry.getKey())) {
                    moreThanOne.add(entry.getKey());
                }
            }
        }
        entryEqualZero.addAll(equalZero);
        if (entryEqualOne.size() != 0) {
            equalOne.addAll(entryEqualOne);
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id,entry.id,");
            for (String field : maxDivideContainer) {
                selectFields.append("entry.").append(field).append(",");
            }
            String fields = selectFields.substring(0, selectFields.length() - 1);
            // Returns the rows of the single-entry ranges, with each divide field read from the
            // entry. With no single-entry range the result is null.
            standby = standby.where(new QFilter("id", "in", entryEqualOne).toString()).select(fields);
            return standby;
        }
        return null;
    }

    /**
     * Left-joins balances to their adjustment links on id = balanceid and sums margin per balance
     * and link. Balances without a link keep null link columns.
     */
    private DataSet doDetailJoinOperation(DataSet balanceDataset, DataSet balanceCostadjustDataset) {
        DataSet dataSet = balanceDataset.join(balanceCostadjustDataset, JoinType.LEFT).on("id", "balanceid")
                .select(balanceDataset.getRowMeta().getFieldNames(), ArrayUtils.concatAll(fields2, new String[]{"exportflagbak"})).finish()
                .groupBy(ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[]{"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}))
                .sum("margin").finish();
        return dataSet;
    }

    /**
     * 加载明细数据到余额表分录
     */
    private void loadDetailRowData(DataSet resultDataset) {

        // Element tracking decides which balance fields become columns and whether balanceids_tag
        // is carried.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }

        // The entry is rebuilt from scratch on each load.
        this.getModel().deleteEntryData("entryentity");

        BigDecimal qtyFrom = ((BigDecimal) this.getModel().getValue("qtyfrom"));
        BigDecimal qtyTo = ((BigDecimal) this.getModel().getValue("qtyto"));
        BigDecimal amtFrom = ((BigDecimal) this.getModel().getValue("amtfrom"));
        BigDecimal amtTo = ((BigDecimal) this.getModel().getValue("amtto"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String[] fields = ExceCostHelper.getBalanceFields(true, false, costElementByCostAccount).split(",");

        Set<String> cur = Stream.of(fields).collect(Collectors.toSet());
        cur.add("costadjustbillids");
        cur.add("costadjustbillids_tag");
        fields = cur.toArray(new String[0]);
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            // Element-tracked rows leave out costelement and costsubelement, since each grid row
            // stands for the balance regrouped without those keys.
            if (costElementByCostAccount) {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                        && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                    fieldsList.add(string);
                }
            } else {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)) {
                    fieldsList.add(string);
                }
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }
        // balanceids_tag is added both to the value-setter fields and to the row field list, so
        // values and columns stay aligned.
        if (costElementByCostAccount) {
            fieldsList.add("balanceids_tag");
            List<String> collect = Arrays.stream(fields).collect(Collectors.toList());
            collect.add("balanceids_tag");
            fields = collect.toArray(new String[0]);
        }
        // Rows are added in batches of 1000 between beginInit and endInit, and the grid is redrawn
        // once at the end.
        model.beginInit();
        TableValueSetter vs = getDetailTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        // A row passes when quantity and cost match their filter codes: A or empty means any, B
        // zero, C non-zero, D positive, E negative, F within the from/to bounds (a null bound is
        // open). With isexcedata the row must also be abnormal.
        for (Row row : resultDataset) {
            BigDecimal quantity = (BigDecimal) row.get("periodendqty");
            BigDecimal amount = (BigDecimal) row.get("periodendactualcost");

            boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
            boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
            boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
            boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
            boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
            boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
            boolean isQuantityNotZERO = quantity.compareTo(BigDecimal.ZERO) != 0;
            boolean isAmountNotZERO = amount.compareTo(BigDecimal.ZERO) != 0;

            boolean isExce1 = isQuantityZERO && isAmountNotZERO;
            boolean isExce2 = isQuantityNotZERO && isAmountZERO;
            boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
            boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
            // “数量为0，金额为0，但有负数的二级费用余额”作为异常成本的条件
            boolean isExce5 = false;
            if (costElementByCostAccount) {
                boolean hasSubElementAmtLargeZero = false;
                String balanceids_tag = (String) row.get("balanceids_tag_tmp");
                List<String> balId_eid_sid_qty_amts = JSONObject.parseObject(balanceids_tag, List.class);
                for (String s : balId_eid_sid_qty_amts) {
                    String[] balId_eid_sid_qty_amt = s.split("#");
                    // True when some fifth "#" segment of the row's tag is below zero.
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                        hasSubElementAmtLargeZero = true;
                        break;
                    }
                }
                isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
            }

            String quantityFilter = this.getModel().getDataEntity().getString("quantityfilter");
            String amountFilter = this.getModel().getDataEntity().getString("amountfilter");

            boolean flag1 = false;
            boolean flag2 = false;

            if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                flag1 = true;
            } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                flag1 = true;
            } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                flag1 = true;
            } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                flag1 = true;
            } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                flag1 = true;
            } else if ("F".equals(quantityFilter)) {
                flag1 = true;
                // E.g. code F with qtyfrom 1 and qtyto 10: quantity 5 passes, quantity 0 fails the
                // lower bound.
                if (null != qtyFrom) {
                    flag1 = quantity.compareTo(qtyFrom) >= 0;
                }
                if (null != qtyTo) {
                    flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                }
            }

            if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                flag2 = true;
            } else if ("B".equals(amountFilter) && isAmountZERO) {
                flag2 = true;
            } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                flag2 = true;
            } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                flag2 = true;
            } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                flag2 = true;
            } else if ("F".equals(amountFilter)) {
                flag2 = true;
                if (null != amtFrom) {
                    flag2 = amount.compareTo(amtFrom) >= 0;
                }
                if (null != amtTo) {
                    flag2 = flag2 && amount.compareTo(amtTo) <= 0;
                }
            }

            if (flag1 && flag2) {

                if (isexcedata) {
                    if (costElementByCostAccount) {
                        if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                            vs.addRow(getDetailVsRowArray(row, fieldsList));
                        }
                    } else if (isExce1 || isExce2 || isExce3 || isExce4) {
                        vs.addRow(getDetailVsRowArray(row, fieldsList));
                    }
                } else {
                    vs.addRow(getDetailVsRowArray(row, fieldsList));
                }
            }

            int rowCount = vs.getCount();
            if (rowCount >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = getDetailTableValueSetter(fields);
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Column order is positional against the arrays from getDetailVsRowArray: six fixed leading
     * columns, the balance fields, then afteramount, margin, balanceid and the adjustment link
     * columns.
     */
    private TableValueSetter getDetailTableValueSetter(String[] fields) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("model", new Object[0]);
        vs.addField("periodnum", new Object[0]);
        vs.addField("exportflag", new Object[0]);
        vs.addField("biztype", new Object[0]);
        vs.addField("billtype", new Object[0]);
        vs.addField("currency", new Object[0]);

        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                vs.addField(string, new Object[0]);
            }
        }
        vs.addField("afteramount", new Object[0]);
        vs.addField("margin", new Object[0]);
        vs.addField("balanceid", new Object[0]);
        vs.addField("costadjustbillid", new Object[0]);
        vs.addField("costadjustbillno", new Object[0]);
        vs.addField("costadjustbillids", new Object[0]);
        vs.addField("costadjustbillids_tag", new Object[0]);
        return vs;
    }

    /**
     * Builds one positional row: blank model, cached period id, exportflag ("B" when null), cached
     * biztype, billtype and currency, the row's values for fieldsList, then afteramount 0 and
     * margin = −cost. E.g. cost 120 gives margin −120, so the default target is zero cost.
     */
    private Object[] getDetailVsRowArray(Row row, List<String> fieldsList) {
        Object onrightarray[] = new Object[11 + fieldsList.size()];
        onrightarray[0] = "";
        onrightarray[1] = this.getPageCache().get("periodfilter");
        Object flag = row.get("exportflag");
        if (flag == null) {
            flag = "B";
        }
        onrightarray[2] = flag;
        onrightarray[3] = this.getPageCache().get("biztype");
        onrightarray[4] = this.getPageCache().get("billtype");
        onrightarray[5] = this.getPageCache().get("currencyfilter");

        int i = 6;
        // 从第7位开始，以方案设置的余额字段值依次赋值
        for (String field : fieldsList) {
            onrightarray[i] = row.get(field);
            i++;
        }

        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        onrightarray[fieldsList.size() + 6] = BigDecimal.ZERO; // afteramount
        onrightarray[fieldsList.size() + 7] = BigDecimal.ZERO.subtract(periodendactualcost); // margin
        onrightarray[fieldsList.size() + 8] = row.get("id");
        onrightarray[fieldsList.size() + 9] = row.get("costadjustbillid");
        onrightarray[fieldsList.size() + 10] = row.get("costadjustbillno");
        return onrightarray;
    }

    /**
     * 加载分组汇总数据到余额表分录
     */
    private void loadGroupByRowData(List<DataSet> allDataSet, List<String> fields) {
        // The grid is rebuilt from scratch; the from/to bounds are read once for all rows.
        this.getModel().deleteEntryData("entryentity");

        BigDecimal qtyFrom = ((BigDecimal) this.getModel().getValue("qtyfrom"));
        BigDecimal qtyTo = ((BigDecimal) this.getModel().getValue("qtyto"));
        BigDecimal amtFrom = ((BigDecimal) this.getModel().getValue("amtfrom"));
        BigDecimal amtTo = ((BigDecimal) this.getModel().getValue("amtto"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (!fields.contains("costadjustbillids")) {
            fields.add("costadjustbillids");
        }
        if (!fields.contains("costadjustbillids_tag")) {
            fields.add("costadjustbillids_tag");
        }

        // fieldsList leaves out the columns that getGroupVsRowArray appends itself at the end of
        // each row.
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string)
                    && !"biztype".equals(string) && !"billtype".equals(string)) {
                fieldsList.add(string);
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }

        model.beginInit();

        TableValueSetter vs = getGroupTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        // 记录当前加载分录数
        int count = 0;
        // partitionsize caps rows read, not rows added. Once count reaches it, loading stops
        // across all data sets; zero means no cap.
        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
        boolean search = true;

        for (DataSet resultDataset : allDataSet) {
            if (!search) {
                break;
            }
            // Rows are read in calc range, then material order, so partition capping keeps whole
            // leading ranges.
            resultDataset = resultDataset.orderBy(new String[]{"calrangeid", "material"});
            for (Row row : resultDataset) {
                BigDecimal quantity = (BigDecimal) row.get("periodendqty");
                BigDecimal amount = (BigDecimal) row.get("periodendactualcost");

                boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
                boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
                boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
                boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
                boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
                boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
                boolean isQuantityNotZERO = quantity.compareTo(BigDecimal.ZERO) != 0;
                boolean isAmountNotZERO = amount.compareTo(BigDecimal.ZERO) != 0;

                boolean isExce1 = isQuantityZERO && isAmountNotZERO;
                boolean isExce2 = isQuantityNotZERO && isAmountZERO;
                boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
                boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;

                // “数量为0，金额为0，但有负数的二级费用余额”作为异常成本的条件
                boolean isExce5 = false;
                if (costElementByCostAccount) {
                    boolean hasSubElementAmtLargeZero = false;
                    // Here the tag is the nested JSON form, so each inner list is scanned. The
                    // break leaves only the inner loop.
                    String balanceids_tag = (String) row.get("balanceids_tag");
                    List<Object> list = JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> balId_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                        for (String s : balId_eid_sid_qty_amts) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                                hasSubElementAmtLargeZero = true;
                                break;
                            }
                        }
                    }
                    isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
                }
                String quantityFilter = this.getModel().getDataEntity().getString("quantityfilter");
                String amountFilter = this.getModel().getDataEntity().getString("amountfilter");

                boolean flag1 = false;
                boolean flag2 = false;

                if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                    flag1 = true;
                } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                    flag1 = true;
                } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                    flag1 = true;
                } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                    flag1 = true;
                } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                    flag1 = true;
                } else if ("F".equals(quantityFilter)) {
                    flag1 = true;
                    if (null != qtyFrom) {
                        flag1 = quantity.compareTo(qtyFrom) >= 0;
                    }
                    if (null != qtyTo) {
                        flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                    }
                }

                if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                    flag2 = true;
                } else if ("B".equals(amountFilter) && isAmountZERO) {
                    flag2 = true;
                } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                    flag2 = true;
                } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                    flag2 = true;
                } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                    flag2 = true;
                } else if ("F".equals(amountFilter)) {
                    flag2 = true;
                    if (null != amtFrom) {
                        flag2 = amount.compareTo(amtFrom) >= 0;
                    }
                    if (null != amtTo) {
                        flag2 = flag2 && amount.compareTo(amtTo) <= 0;
                    }
                }

                if (flag1 && flag2) {

                    if (isexcedata) {
                        if (costElementByCostAccount) {
                            if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                                vs.addRow(getGroupVsRowArray(row, fieldsList));
                            }
                        } else if (isExce1 || isExce2 || isExce3 || isExce4) {
                            vs.addRow(getGroupVsRowArray(row, fieldsList));
                        }
                    } else {
                        vs.addRow(getGroupVsRowArray(row, fieldsList));
                    }
                }

                int rowCount = vs.getCount();
                if (rowCount >= 1000) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                    vs = getGroupTableValueSetter(fields);
                }
                count++;
                if (partitionSize != 0 && count >= partitionSize) {
                    search = false;
                    break;
                }
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Columns: the filtered fields in order, then periodnum, currency, afteramount, margin,
     * biztype and billtype. This tail matches the values getGroupVsRowArray writes.
     */
    private TableValueSetter getGroupTableValueSetter(List<String> fields) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string)
                    && !"biztype".equals(string) && !"billtype".equals(string)) {
                vs.addField(string, new Object[0]);
            }
        }
        vs.addField("periodnum", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("afteramount", new Object[0]);
        vs.addField("margin", new Object[0]);
        vs.addField("biztype", new Object[0]);
        vs.addField("billtype", new Object[0]);
        return vs;
    }

    /**
     * 构建当期余额关联的成本调整单明细集合，并联结当期成本调整单
     *
     * @return DataSet
     */
    private DataSet buildBalanceCostadjustData(DataSet balanceDataset, QFilter filters, boolean costElementByCostAccount) {
        // copy() is iterated so the caller's data set is not consumed while the balance ids are
        // collected.
        List<Long> balanceids = new ArrayList<>(16);
        for (Row row : balanceDataset.copy()) {
            if (costElementByCostAccount) {
                String cur_balanceIds = row.getString("balanceids");
                for (String s : cur_balanceIds.split(",")) {
                    if (!StringUtils.isEmpty(s)) {
                        balanceids.add(Long.parseLong(s));
                    }
                }
            } else {
                balanceids.add(row.getLong("id"));
            }
        }

        // 获取当前期间的余额id集合
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        // Period code = year × 100 + period number; only balances whose period equals it keep
        // their adjustment links.
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        String balEntity = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        if (isNewBalance) {
            balEntity = "cal_bal";
        }
        QFilter curPeriodFilter = new QFilter("id", "in", balanceids);
        curPeriodFilter.and("period", "=", period);
        List<Long> curPeriodBalId = new ArrayList<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balEntity, "id", curPeriodFilter.toArray(), null)) {
            for (Row row : dataSet) {
                curPeriodBalId.add(row.getLong("id"));
            }
        }

        // 查询当期余额对应的成本调整单明细
        QFilter curPeriBalIdFilter = new QFilter("balanceid", "in", curPeriodBalId);
        DataSet balAdjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_costadjust", getBalCostAdjustFields(),
                new QFilter[]{filters, curPeriBalIdFilter}, "");

        balAdjDs = balAdjJoinCurCostAdjDs(balAdjDs);

        return balAdjDs;
    }

    /**
     * 余额成本调整集合联结当期成本调整单，按单据状态和核算状态生成导出标识
     *
     * @return balAdjDs
     */
    private DataSet balAdjJoinCurCostAdjDs(DataSet balAdjDs) {
        DataSet curPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billstatus,calstatus", getCurPeriodAdjFilter().toArray(), null);
        String[] fieldNames = balAdjDs.getRowMeta().getFieldNames();
        // Flag from bill status and calc status: C/A gives C, B/C gives D, C/C gives E, anything
        // else B. The same expression fills exportflag and exportflagbak. The join is inner, so
        // links to bills outside the current-period filter are dropped.
        String flag = "case when billstatus = 'C' and calstatus = 'A' then 'C' when billstatus = 'B' and calstatus = 'C' then 'D' when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
        balAdjDs = balAdjDs.join(curPeriodDs).on("costadjustbillid", "id")
                .select(fieldNames, new String[]{flag + " exportflag", flag + " exportflagbak"}).finish();
        return balAdjDs;
    }

	/**
	 * 将row按组字段取值，并在末尾追加期间、币别、金额、业务类型、单据类型等6列。
	 * @param row  sql执行结果，row
	 * @param fieldsList   group by 后面的字段的集合
	 * @return 行数据数组
	 */
	private Object[] getGroupVsRowArray(Row row, List<String> fieldsList) {
		// The tail order must match the columns appended by getGroupTableValueSetter. Margin is
		// minus cost, e.g. cost 75 gives −75.
		int size = fieldsList.size();
		Object[] resultArrays = new Object[6 + size];
		int i = 0;
		for(String field : fieldsList){
			Object value = row.get(field);
			if("exportflag".equals(field) && value == null){ // 对于出口标志  如果为空，则默认加上"内销"的标志
				value = "B";
			}
			resultArrays[i] = value;
			i++;
		}
		
		resultArrays[size + 0]  = getPageCache().get("periodfilter");
		resultArrays[size + 1]  = getPageCache().get("currencyfilter");
		resultArrays[size + 2]  = BigDecimal.ZERO;
		BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
		resultArrays[size + 3]  = BigDecimal.ZERO.subtract(periodendactualcost);
		resultArrays[size + 4]  = getPageCache().get("biztype");
		resultArrays[size + 5]  = getPageCache().get("billtype");
		
		return resultArrays;
	}
	
	/**
	 * 查询前校验必填项
	 */
	private void chkInputBeforeQuery() {
		Object calOrg = getModel().getValue("calorgfilter");
		Object costaccount =  getModel().getValue("costaccountfilter");
		DynamicObject period = (DynamicObject) getModel().getValue("periodfilter");
		Object sumType = getModel().getValue("sumType");
		Object partitionSize = getModel().getValue("partitionsize");
		
		if (calOrg == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6838\u7b97\u7ec4\u7ec7\u3002", "ExceCostSummaryBillPlugin_21", "fi-cal-formplugin", new Object[0]));
		}else if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6210\u672c\u8d26\u7c3f\u3002", "ExceCostSummaryBillPlugin_22", "fi-cal-formplugin", new Object[0]));
		}else if (period == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u4f1a\u8ba1\u671f\u95f4\u3002", "ExceCostSummaryBillPlugin_23", "fi-cal-formplugin", new Object[0]));
		}else if (sumType == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6c47\u603b\u4f9d\u636e\u3002", "ExceCostSummaryBillPlugin_24", "fi-cal-formplugin", new Object[0]));
		}else if (partitionSize == null || ((Integer)partitionSize).intValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u5206\u9875\u6761\u6570\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ExceCostSummaryBillPlugin_36", "fi-cal-formplugin", new Object[0]));
		}
		
		// sumType and periodfilter are cached only after every check passes. Later steps read them
		// from the cache, not from the model.
		getPageCache().put("sumType", sumType.toString());
		getPageCache().put("periodfilter", period.getPkValue().toString());
	}
	/**
	 * 根据 核算策略 带出 币别 和 精度 设置到cache里。
	 */
	private void loadCurrencyData(String policyID) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		DynamicObject currency = obj.getDynamicObject("currency");
		Long currencyid = obj.getDynamicObject("currency").getLong("id");
		getPageCache().put("currencyfilter", currencyid.toString());
		getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
		
		// The currency is also written to the model and redrawn, so the currency field shows the
		// policy's currency.
		getModel().setValue("currencyfilter", currencyid);
		getView().updateView("currencyfilter");
	}
	
	/**
	 * Returns three filters. [0] selects balance records using balance field names. [1] applies
	 * the same choices to adjustment bills through entryentity fields, plus the period id. [2]
	 * holds extra quantity/amount conditions and stays "1=1" unless set. Standard-cost accounts
	 * are excluded from [0] and [1].
	 */
	private QFilter[] buildBalanceFilter(DynamicObject dataEntity, boolean fromButton) {
		DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
		DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
		DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
		DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
		DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
		DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
		String lotFilter = dataEntity.getString("lotfilter");
		DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
		DynamicObjectCollection calRangeFilter = dataEntity.getDynamicObjectCollection("calrangefilter");
		
		QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
		QFilter filter_costAdj = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
		
		Set<Object> pkSet;
		if(null != storageorgunitFilter && storageorgunitFilter.size() > 0){
			pkSet = getMulDataPK(storageorgunitFilter);
			filter.and(new QFilter("storageorgunit", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
		}
		if(null != warehouseFilter && warehouseFilter.size() > 0){
			pkSet = getMulDataPK(warehouseFilter);
			filter.and(new QFilter("warehouse", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.warehouse", "in", pkSet));
		}
		if(null != locationFilter && locationFilter.size() > 0){
			pkSet = getMulDataPK(locationFilter);
			filter.and(new QFilter("location", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.location", "in", pkSet));
		}
		if(null != periodFilter){
			// A balance record covers the query period P when its period ≤ P < its endperiod. E.g.
			// P = Y×100+5 matches a record from Y×100+1 to Y×100+7.
			int period = periodFilter.getInt("periodyear")*100 + periodFilter.getInt("periodnumber");
			filter.and("period", "<=", period);
			filter.and("endperiod", ">", period);
			filter_costAdj.and("period", "=", periodFilter.getPkValue());
		}
		
		if(StringUtils.isNotEmpty(lotFilter)){
			String[] split = lotFilter.split(";");
			Set<String> lotSet = new HashSet<String>(split.length);
			lotSet.addAll(Arrays.asList(split));
			filter.and("lot", "in", lotSet);
			filter_costAdj.and("entryentity.lot", "in", lotSet);
		}
		if(null != projectFilter && projectFilter.size() > 0){
			pkSet = getMulDataPK(projectFilter);
			filter.and("project", "in", pkSet);
			filter_costAdj.and("entryentity.project", "in", pkSet);
		}
		if(null != configuredcodeFilter && configuredcodeFilter.size() > 0){
			pkSet = getMulDataPK(configuredcodeFilter);
			filter.and("configuredcode", "in", pkSet);
			filter_costAdj.and("entryentity.configuredcode", "in", pkSet);
		}
		if(null != calRangeFilter && calRangeFilter.size() > 0){
			pkSet = getMulDataPK(calRangeFilter);
			filter.and("calrange", "in", pkSet);
			filter_costAdj.and("entryentity.calrange", "in", pkSet);
		}
		
		String periodEndActualCostField = "periodendactualcost";
		String periodEndQtyField = "periodendqty";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		
		if(isNewBalance){
			periodEndActualCostField = "actualcost_bal";
			periodEndQtyField = "baseqty_bal";
		}
		filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
		filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
		
		//期末数量、金额过滤条件
		QFilter qty_amt_filter=QFilter.of("1=1");
		
		// Quantity and amount codes become database conditions only for a query on a detailed sum
		// with the new model and no compression. The row loaders apply the same codes in memory in
		// every case.
		if(fromButton){
			String quantityFilter = dataEntity.getString("quantityfilter");
			String amountFilter = dataEntity.getString("amountfilter");
			String sumType = getPageCache().get("sumType");
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			
			if(SumTypeEnum.DETAILED.getValue().equals(sumType)
					&& isNewBalance && !balCompress){
				if("B".equals(amountFilter)){//期末金额 为0
					filter.and(new QFilter(periodEndActualCostField, "=", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "=", 0));
				}else if("C".equals(amountFilter)){//期末金额 不为0
					filter.and(new QFilter(periodEndActualCostField, "!=", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "!=", 0));
				}else if("D".equals(amountFilter)){//期末金额 大于0
					filter.and(new QFilter(periodEndActualCostField, ">", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, ">", 0));
				}else if("E".equals(amountFilter)){//期末金额 小于0
					filter.and(new QFilter(periodEndActualCostField, "<", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "<", 0));
				}
				if("B".equals(quantityFilter)){//期末数量 为0
					filter.and(new QFilter(periodEndQtyField, "=", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "=", 0));
				}else if("C".equals(quantityFilter)){//期末数量 不为0
					filter.and(new QFilter(periodEndQtyField, "!=", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "!=", 0));
				}else if("D".equals(quantityFilter)){//期末数量 大于0
					filter.and(new QFilter(periodEndQtyField, ">", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, ">", 0));
				}else if("E".equals(quantityFilter)){//期末数量 小于0
					filter.and(new QFilter(periodEndQtyField, "<", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "<", 0));
				}
			}
		}
		
		// The material range limits the balance filter on material and the adjustment filter on
		// entryentity.material.
		DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo = getModel().getDataEntity().getDynamicObject("materialto");
		String matProp = "material";
		QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);
		
		matProp = "entryentity.material";
		QFilter matFilter_adj = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter_costAdj.and(matFilter_adj);
		
		return new QFilter[] {filter, filter_costAdj, qty_amt_filter};
	}

	/**
	 * Base org and account condition shared by the balance, adjustment and in-process checks.
	 */
	private QFilter getBaseFilter(long orgID, long costAccountID){
		QFilter filter = new QFilter("calorg","=", orgID);
		filter.and(new QFilter("costaccount","=",costAccountID));
		
		return filter;
	}

	/**
	 * Rows of a multi-select base-data field hold the chosen object under fbasedataid; its primary
	 * key is collected.
	 */
	private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
		int size = mulColls.size();
		Set<Object> pkSet = new HashSet<>(size);
		for(int i = 0; i < size ; i++){
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		
		return pkSet;
	}
	
	/**
	 * With more than one "from" material, "to" is cleared and disabled. With exactly one, "to"
	 * copies it, giving a single-material range; with none, "to" is cleared and enabled. Values
	 * are set between beginInit and endInit and the field redrawn.
	 */
	private void materialFromChange() {
		DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
		int size = materialFrom.size();
		
		getModel().beginInit();
		if(size > 1){
			getModel().setValue("materialto", null);
			getView().setEnable(false, new String[]{"materialto"});
		}else{
			if(materialFrom.size() == 1){
				getModel().setValue("materialto", ((DynamicObject)materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
			}else{
				getModel().setValue("materialto", null);
			}
			getView().setEnable(true, new String[]{"materialto"});
		}
		getModel().endInit();
		
		getView().updateView("materialto");
	}
	
	/**
	 * Limits each lookup by the choices made before it. Calc orgs follow permission, cost accounts
	 * and calc ranges follow org or account, storage orgs follow the calc org, warehouses the
	 * storage orgs, and locations the warehouses. Periods come from PeriodHelper's filter for the
	 * account, and the entry billtype from the common settings' in or out bill type list.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String sourceID = event.getProperty().getName();		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		
		if ("calorgfilter".equals(sourceID)) {//过滤核算组织
			long userId = Long.parseLong(RequestContext.get().getUserId());
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
			// A null permission list leaves the org lookup unrestricted.
			if(calorgList != null){
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if ("costaccountfilter".equals(sourceID)) {// 过滤成本账簿，通过核算组织
			DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6838\u7b97\u7ec4\u7ec7\u3002", "ExceCostSummaryBillPlugin_25", "fi-cal-formplugin", new Object[0]));
			}
			QFilter qf = new QFilter("calorg","=",calOrg.getPkValue());
			showParameter.getListFilterParameter().setFilter(qf);
		} else if ("storageorgunitfilter".equals(sourceID)) {//过滤库存组织，通过核算组织
			DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
			List<Long> storageOrgIdList = new ArrayList<Long>();
			if(null != calOrg){
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			
			QFilter qf = new QFilter("id","in",storageOrgIdList);
			showParameter.getListFilterParameter().setFilter(qf);
			
		} else if ("warehousefilter".equals(sourceID)) {// 过滤仓库，通过库存组织
			DynamicObjectCollection storageOrgs = (DynamicObjectCollection) getModel().getValue("storageorgunitfilter");
			DynamicObject calOrg = (DynamicObject)getModel().getValue("calorgfilter");
			// id = −1 matches no record, so an empty candidate set shows an empty list. The org
			// isolation is switched off and any existing filters are replaced.
			QFilter q = new QFilter("id","=",-1L);
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
			if(set.size()>0){
				q = new QFilter("id","in",set);
			}
			showParameter.setUseOrgId(0L);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();
			qFilters.add(q);
		} else if("locationfilter".equals(sourceID)) {// 过滤库位，通过仓库
			DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("warehousefilter");
			QFilter q = new QFilter("id", "=", -1L);
			if (warehouses != null && warehouses.size() > 0) {
				Set<Object> set = new HashSet(16);
				for (DynamicObject info : warehouses) {
					set.add(info.getDynamicObject("fbasedataid").getLong("id"));
				}
				q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
			}
			showParameter.getListFilterParameter().setFilter(q);
		} else if ("periodfilter".equals(sourceID)) {// 过滤会计期间,通过成本账簿
			DynamicObject costAccountInfo = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
			QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccountInfo);
			if (q == null) {
				// "1!=1" shows an empty list when the helper gives no filter, e.g. with no cost
				// account chosen.
				q = QFilter.of("1!=1");
			}
			showParameter.getListFilterParameter().setFilter(q);
		} else if ("billtype".equals(sourceID)) {
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			String biztype = (String)getModel().getValue("biztype", rowIndex);
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection billTypes = null;
			// A biztype other than A or B gives an empty id set and so an empty list. A null
			// biztype leaves the lookup unfiltered.
			if (biztype != null) {
				if (biztype.equals("A")) {
					billTypes = setting.getDynamicObjectCollection("calinbilltypes");
				} else if (biztype.equals("B")) {
					billTypes = setting.getDynamicObjectCollection("caloutbilltypes");
				}
				Set<Long> billTypeIds = new HashSet(16);
				if (billTypes != null) {
					DynamicObject billType = null;
					for (int i = 0; i <  billTypes.size(); i++) {
						billType = (DynamicObject)billTypes.get(i);
						if(billType.getDynamicObject("fbasedataid") != null){
							billTypeIds.add((Long)billType.getDynamicObject("fbasedataid").getPkValue());
						}
					}
				}
				QFilter q = new QFilter("id","in",billTypeIds);
				showParameter.getListFilterParameter().setFilter(q);
			}
		} else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)) {
			ReportF7Helper.beforeF7Select4Material(event);
		} else if ("calrangefilter".equals(sourceID)) {//过滤核算范围，通过成本账簿
			DynamicObject costAccountInfo = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
			if (null != costAccountInfo) {
				QFilter q = new QFilter("costaccount", "=", costAccountInfo.getPkValue());
				showParameter.getListFilterParameter().setFilter(q);
			}
		}
	}
	
	/**
	 * Creates an unsaved bill head: the subentity form with element tracking, the plain bill
	 * otherwise. Currency comes from the page cache, and biz and book dates are the current period
	 * end of the account. Status is B, createtype END_BAL_BILL, cstype supplier for biztype A and
	 * customer otherwise. The bill number follows the subentity rule for the calc org.
	 */
	private DynamicObject createCostAdjustHead(String biztype,Long billtype,boolean costElementByCostAccount){
		
		DynamicObject costAccount = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
		DynamicObject calorg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
		
		DynamicObject costAdjustBill;
		if(costElementByCostAccount){
			costAdjustBill  = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		}else{
			costAdjustBill  = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
		}
		costAdjustBill.set("currency", getPageCache().get("currencyfilter"));//取核算策略币别
		Date perioddate = PeriodHelper.getCurrentPeriodenddate(costAccount.getLong("id"));
		costAdjustBill.set("bizdate", perioddate);
		costAdjustBill.set("bookdate", perioddate);
		costAdjustBill.set("billstatus", "B");
		costAdjustBill.set("createtype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
		costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
		costAdjustBill.set("costaccount", costAccount.getLong("id"));
		costAdjustBill.set("calorg", calorg.getLong("id"));
		costAdjustBill.set("creator", getPageCache().get("userId"));
		costAdjustBill.set("createtime", DateUtils.getCurrentSystemDate());
		costAdjustBill.set("biztype", biztype);
		costAdjustBill.set("billtype", billtype);
		if("A".equals(biztype)){
			costAdjustBill.set("cstype", "bd_supplier");
		}else{
			costAdjustBill.set("cstype", "bd_customer");
		}
		
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, calorg.getPkValue().toString());
		costAdjustBill.set("billno", number);
		return costAdjustBill;
		
	}

    /**
     * Adds an entry from a loaded balance object: dimension ids via ".id" paths, adjustamt from
     * the grid row's margin (negated for biztype B), and extra match fields copied by
     * CommonSettingHelper. With element tracking, dys[0] replaces dy and sub-entries are built
     * from the balance ids. The call in this file passes false for element tracking.
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBill, DynamicObject entryentity,
                                         DynamicObject dy, DynamicObject[] dys, String biztype, Integer seq, String sumType,
                                                final boolean costElementByCostAccount,
                                                final Map<Long, Long> balanceId_elementId,
                                                final Map<Long, Long> balanceId_subElementId,
                                                final Map<Long, BigDecimal> balanceId_subAmt,
                                                final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                final List<Long[]> costAllSubElements,
                                                final Set<String> subElement_disabled_error,
                                                final Set<Long> subElement_delete_error,
                                                final Map<String, String> dupSet) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);
        if (costElementByCostAccount) {
            dy = dys[0];
        }

        costAdjustEntry.set("storageorgunit", dy.getLong("storageorgunit.id"));
        costAdjustEntry.set("material", dy.getLong("material.id"));

        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("lot", dy.getString("lot"));

        BigDecimal margin = entryentity.getBigDecimal("margin");
        if ("B".equals(biztype)) {
            // 业务类型为B时调整金额取反
            margin = margin.multiply(new BigDecimal(-1));
        }
        costAdjustEntry.set("adjustamt",margin);

        costAdjustEntry.set("warehouse", dy.getLong("warehouse.id"));
        costAdjustEntry.set("location", dy.getLong("location.id"));
        costAdjustEntry.set("ownertype", dy.get("ownertype"));
        costAdjustEntry.set("owner", dy.getLong("owner.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("baseunit", dy.getLong("baseunit.id"));
        costAdjustEntry.set("project", dy.getLong("project.id"));
        costAdjustEntry.set("invtype", dy.getLong("invtype.id"));
        costAdjustEntry.set("invstatus", dy.getLong("invstatus.id"));
        costAdjustEntry.set("tracknumber",dy.getLong("tracknumber.id"));
        costAdjustEntry.set("configuredcode",dy.getLong("configuredcode.id"));
        //设置匹配项的默认值
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        String balName = "cal_balance";
        if(CalBalanceModelHelper.isNewBalance()) {
            balName = "cal_bal";
        }
        final MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balName);
        final MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, costAdjustEntry, dy);

        // 按成本账户核算成本要素时，生成成本要素子分录
        if (costElementByCostAccount) {
            String balanceIds_tag;
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                //拼接各余额记录的id，以逗号分隔
                StringBuilder balanceIds_builder = new StringBuilder();
                // The detailed tag joins each balance id after a comma, e.g. ",11,12".
                for (DynamicObject cur_dy : dys) {
                    balanceIds_builder.append(",").append(cur_dy.getLong("id"));
                }
                balanceIds_tag = balanceIds_builder.toString();
            } else {
                balanceIds_tag = dy.getString("balanceids");
            }
            BigDecimal qty = dy.getBigDecimal("periodendqty");
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, dy.getLong("material.id"), costAdjustBill.getLong("currency"), balanceIds_tag, margin, qty, biztype.equals("B"), sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        return costAdjustBill;
    }

    /**
     *  根据按照匹配项分组汇总后的行数据创建对应的成本调整单分录信息
     *
     * @param row       分组汇总后的行
     * @param margin    调整金额
     */
    private DynamicObject createGroupCostAdjustEntry(DynamicObject costAdjustBill, Row row, BigDecimal margin,
                                              boolean negative, Integer seq,
                                              String sumType,
                                              final boolean costElementByCostAccount,
                                              final Map<Long, Long> balanceId_elementId,
                                              final Map<Long, Long> balanceId_subElementId,
                                              final Map<Long, BigDecimal> balanceId_subAmt,
                                              final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                              final List<Long[]> costAllSubElements,
                                              final Set<String> subElement_disabled_error,
                                              final Set<Long> subElement_delete_error,
                                              final Map<String, String> dupSet
    ) {
        // Same entry layout as createCostAdjustEntry, but values come straight from a data-set row
        // as ids, and the margin arrives already signed.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", row.get("storageorgunit"));
        costAdjustEntry.set("material", row.get("material"));

        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("lot", row.get("lot"));

        costAdjustEntry.set("warehouse", row.get("warehouse"));
        costAdjustEntry.set("location", row.get("location"));

        costAdjustEntry.set("ownertype", row.get("ownertype"));
        costAdjustEntry.set("owner", row.get("owner"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("baseunit", row.get("baseunit"));
        costAdjustEntry.set("project", row.get("project"));
        costAdjustEntry.set("invtype", row.get("invtype"));
        costAdjustEntry.set("invstatus", row.get("invstatus"));
        costAdjustEntry.set("configuredcode",row.get("configuredcode"));
        costAdjustEntry.set("tracknumber",row.get("tracknumber"));
        costAdjustEntry.set("adjustamt", margin);
        //设置匹配项的默认值
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        final MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, row.get(item));
        }

        BigDecimal qty = row.getBigDecimal("periodendqty");

        // Sub-entries use the row's balanceids and the bill's currency, and may record sub-element
        // errors that later stop the export.
        if (costElementByCostAccount) {
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, row.get("material"), costAdjustBill.get("currency"), row.getString("balanceids"), margin, qty, negative, sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        return costAdjustBill;
    }

    /**
     * 将轧差之后的行信息生成成本调整单行
     */
    private DynamicObject createGroupCostAdjustEntryDivide(DynamicObject costAdjustBill, Map<String, Object> map, BigDecimal margin,
                                                     boolean negative, Integer seq, String sumType,
                                                           final boolean costElementByCostAccount,
                                                           final Map<Long, Long> balanceId_elementId,
                                                           final Map<Long, Long> balanceId_subElementId,
                                                           final Map<Long, BigDecimal> balanceId_subAmt,
                                                           final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                           final List<Long[]> costAllSubElements,
                                                           final Set<String> subElement_disabled_error,
                                                           final Set<Long> subElement_delete_error,
                                                           final Map<String, String> dupSet) {
        // Map-based twin of createGroupCostAdjustEntry for rows captured by addMapRow. A missing
        // quantity counts as zero.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", map.get("storageorgunit"));
        costAdjustEntry.set("material", map.get("material"));

        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("lot", map.get("lot"));

        costAdjustEntry.set("warehouse", map.get("warehouse"));
        costAdjustEntry.set("location", map.get("location"));

        costAdjustEntry.set("ownertype", map.get("ownertype"));
        costAdjustEntry.set("owner", map.get("owner"));
        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("baseunit", map.get("baseunit"));
        costAdjustEntry.set("project", map.get("project"));
        costAdjustEntry.set("invtype", map.get("invtype"));
        costAdjustEntry.set("invstatus", map.get("invstatus"));
        costAdjustEntry.set("configuredcode",map.get("configuredcode"));
        costAdjustEntry.set("adjustamt", margin);
        costAdjustEntry.set("tracknumber",map.get("tracknumber"));
        //设置匹配项的默认值
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        final MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, map.get(item));
        }

        BigDecimal qty = (BigDecimal) (map.get("periodendqty") == null ? BigDecimal.ZERO : map.get("periodendqty"));

        if (costElementByCostAccount) {
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, map.get("material"), costAdjustBill.get("currency"), (String) map.get("balanceids"), margin, qty, negative, sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        return costAdjustBill;
    }

    /**
     * One tag segment: a balance id, the two element ids and a signed amount. The TreeSet in
     * createCostAdjDetail orders them by absolute amount.
     */
    private static class Info {
        Long balid;
        Long eid;
        Long sid;
        BigDecimal amt;

        public Info(Long balid, Long eid, Long sid, BigDecimal amt) {
            this.balid = balid;
            this.eid = eid;
            this.sid = sid;
            this.amt = amt;
        }
    }

    /**
     * Builds the cost-element sub-entries of one entry. Amounts of the listed balances are looked
     * up and negated unless negative is true. When adjustAmt differs from their sum, it is spread
     * in proportion to absolute amounts, smallest first, with the last segment taking the
     * remainder; otherwise the existing amounts are kept. One sub-entry is then written per
     * enabled element pair, zero where the balances have none.
     */
    private void createCostAdjDetail(final Map<Long, Long> balanceId_elementId,
                                     final Map<Long, Long> balanceId_subElementId,
                                     final Map<Long, BigDecimal> balanceId_subAmt,
                                     final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                     final List<Long[]> costAllSubElements,
                                     DynamicObject costAdjustEntry, Object material, Object currency,
                                     String balanceids, BigDecimal adjustAmt, BigDecimal qty, boolean negative, String sumType,
                                     final Set<String> subElement_disabled_error,
                                     final Set<Long> subElement_delete_error,
                                     final Map<String, String> dupSet
    ) {
        int amtPrecision = Integer.parseInt(getPageCache().get("amtPrecision"));
        //按照子要素金额绝对值升序排列，相同时按余额id排列
        TreeSet<Info> balId_eid_sid_subAmt = new TreeSet<Info>((a, b) -> {
            return a.amt.abs().compareTo(b.amt.abs()) == 0 ? a.balid.compareTo(b.balid) : a.amt.abs().compareTo(b.amt.abs());
        });
        //存放分配后的 balid#eid#sid 及分配后成本要素金额
        Map<String, BigDecimal> keycol_adjMap = new HashMap<>();
        //存放未分配的 balid#eid#sid 及成本要素金额
        Map<String, BigDecimal> keycol_no_adjMap = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_adj = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_no_adj = new HashMap<>();
        Set<String> exist_element_keys = new HashSet<>();
        //记录所有子要素的金额是否全为0
        boolean allSubAmtZero = true;
        //记录余额表上的子要素的金额总和（含方向）
        BigDecimal curSubAmt = BigDecimal.ZERO;
        //记录子要素金额绝对值总和，用于计算金额权重
        BigDecimal absSubAmt = BigDecimal.ZERO;
        for (String s : balanceids.split("\\,")) {
            if (!StringUtils.isEmpty(s)) {
                Long balanceid = Long.parseLong(s);
                Long elementid = balanceId_elementId.get(balanceid);
                Long subelementid = balanceId_subElementId.get(balanceid);
                BigDecimal curAmt = balanceId_subAmt.get(balanceid);
                if (curAmt == null) {
                    curAmt = BigDecimal.ZERO;
                }
                // E.g. a stored amount of 30 with negative false becomes −30.
                BigDecimal subAmt = negative ? curAmt : curAmt.negate();
                if (BigDecimal.ZERO.compareTo(subAmt) != 0) {
                    allSubAmtZero = false;
                    exist_element_keys.add(subelementid + "|" + elementid);
                }
                curSubAmt = curSubAmt.add(subAmt);
                String keyCol = balanceid + "#" + elementid + "#" + subelementid;
                balId_eid_sid_subAmt.add(new Info(balanceid, elementid, subelementid, subAmt));
                absSubAmt = absSubAmt.add(subAmt.abs());
                keycol_no_adjMap.put(keyCol, subAmt);
                String eid_sid = elementid + "#" + subelementid;
                eid_sid_keycol_no_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_no_adj.get(eid_sid);
                keyCols.add(keyCol);
            }
        }

        Set<String> disable = new HashSet<>();
        Set<String> enable = new HashSet<>();
        Set<String> curKeys = new HashSet<>(dupSet.keySet());
        if (curKeys.size()!=costAllSubElements.size()){
            disable = new HashSet<>(dupSet.keySet());
            for (Long[] costAllSubElement : costAllSubElements) {
                enable.add(costAllSubElement[0] + "|" + costAllSubElement[1]);
            }
            disable.retainAll(enable);
        }

        for (String exist_element_key : exist_element_keys) {
            String[] split = exist_element_key.split("\\|");
            if (!dupSet.containsKey(exist_element_key) && split[1] != null) {
            }
            if (!disable.isEmpty()&& disable.contains(exist_element_key)){
                String s = dupSet.get(exist_element_key);
            }
        }
        // Once any sub-element error has been recorded during this export, no further sub-entries
        // are written.
        if (!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()) {
            return;
        }

        //待调整金额与子要素金额合计的差额
        BigDecimal diff = adjustAmt.subtract(curSubAmt);
        //子要素金额全为0、合计为0且数量不为0时，不做分摊
        if (allSubAmtZero && BigDecimal.ZERO.compareTo(curSubAmt) == 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
            diff = BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(diff) != 0) {//差额不为零则分摊

            //计算金额权重
            BigDecimal avg_amt = adjustAmt.divide(absSubAmt, 10, RoundingMode.HALF_UP);

            int size = 0;
            String lastKeyCol = null;
            BigDecimal pre = BigDecimal.ZERO;
            for (Info cur : balId_eid_sid_subAmt) {
                Long balid = Long.parseLong(cur.balid.toString());
                // Segments without an element id still count toward the position, so they affect
                // which segment is last, but get no amount.
                if (cur.eid == null) {
                    size++;
                    continue;
                }
                Long eid = Long.parseLong(cur.eid.toString());
                Long sid = Long.parseLong(cur.sid.toString());
                BigDecimal subAmt = new BigDecimal(cur.amt.toString());
                String keyCol = balid + "#" + eid + "#" + sid;
                String eid_sid = eid + "#" + sid;
                eid_sid_keycol_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_adj.get(eid_sid);
                keyCols.add(keyCol);
                size++;
                if (size == balId_eid_sid_subAmt.size()) {
                    lastKeyCol = keyCol;
                } else {
                    BigDecimal curAdjAmt = subAmt.abs().multiply(avg_amt).setScale(amtPrecision, RoundingMode.HALF_UP);
                    keycol_adjMap.put(keyCol, curAdjAmt);
                    pre = pre.add(curAdjAmt);
                }
            }
            //差额分到最后一个要素，避免精度差额
            keycol_adjMap.put(lastKeyCol, adjustAmt.subtract(pre));
        }

        // 按全部成本子要素生成调整明细
        int seq = 1;
        // Sub-entry seq restarts at 1 for each entry. Pairs are stored as {sub, element} but
        // matched as "element#sub", the order used for the tag keys.
        for (Long[] costAllSubElement : costAllSubElements) {
            if (costAllSubElement[0] == null || costAllSubElement[1] == null) {
                continue;
            }
            String curKey = costAllSubElement[1] + "#" + costAllSubElement[0];
            if (BigDecimal.ZERO.compareTo(diff) == 0) {//无需分摊
                if (eid_sid_keycol_no_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_no_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_no_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        //子要素金额全为0且数量不为0时，调整金额归集到默认原材料要素
                        if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(curSubAmt) == 0 && allSubAmtZero) {
                            Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                            String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                            // E.g. quantity 5, every sub-amount 0 and adjustAmt 40: only the
                            // default material pair's sub-entry gets 40.
                            if (curKey.equals(defaultKey)) {
                                subAmt = adjustAmt;
                            }
                        }
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq", seq++);
                        // Remembers the amount written for each balance; the same map is passed to
                        // every entry of the row.
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);//余额中没有该子要素时金额为0
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq", seq++);
                }
            } else {
                if (eid_sid_keycol_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq", seq++);
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);//余额中没有该子要素时金额为0
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq", seq++);
                }
            }
        }
    }

    /**
     * Runs on each progress-bar poll and shows the cached stage percentage. Once a cacheId is
     * present it loads the cached set into the grid: detailed rows capped by partitionsize,
     * grouped rows ordered by calc range and material. A cacheId starting with the Exception class
     * name is shown as an error. Either way the cache keys are cleared and the bar is hidden after
     * a one-second pause.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = this.getPageCache().get("cacheId");
        String process = this.getPageCache().get("processbar_key");
        if (process != null && process.length() != 0) {
            int p = Integer.parseInt(process);
            progressEvent.setProgress(p);
        }

        if (!StringUtils.isEmpty(cacheId)) {
            // The Algo context is closed by try-with-resources once the cached set has been read
            // into the grid.
            try (AlgoContext ctx = Algo.newContext()) {
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                // 处理进度条进度展示
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                } else {
                    String sumType = this.getPageCache().get("sumType");
                    if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                        logger.info("output cacheId is : " + cacheId);
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        DataSet detailDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
                        if (partitionSize != 0) {
                            // top keeps the first partitionsize rows before they are ordered by
                            // org, storage org, warehouse and material.
                            detailDataset = detailDataset.top(partitionSize);
                        }
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                        this.loadDetailRowData(detailDataset.orderBy(new String[]{"calorg", "storageorgunit", "warehouse", "material"}));
                    } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {

                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                        for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                            if (!(pro instanceof AmountProp) && !(pro instanceof QtyProp) && !(pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");

                        logger.info("output cacheId is : " + cacheId);
                        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        DataSet detailDataSet = dataSet.orderBy(new String[]{"calrangeid", "material"});
                        logger.info("dataSet out put is finished");
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        List<DataSet> list = new ArrayList<>(16);
                        list.add(detailDataSet);
                        List<String> fields = new ArrayList<>(32);
                        fields.addAll(allField);
                        fields.add("periodendqty");
                        fields.add("periodendactualcost");
                        fields.add("margin");
                        this.loadGroupByRowData(list, fields);
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                    }
                }
            } catch (Exception e) {
                logger.info("exceCostSummaryBillPlugin after asynchronized error : ", e);
                String errorMsg = ResManager
                    .loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31", "fi-cal-formplugin",
                        new Object[0]);
                String errorContent = e.getMessage();
                if (!StringUtils.isEmpty(errorContent)) {
                    if (errorContent.length() > 250) {
                        errorContent = errorContent.substring(0, 251);
                    }
                }
                this.getView().showErrorNotification(errorMsg + errorContent);
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
            } finally {
                this.getPageCache().remove("cacheId");
                this.getPageCache().remove("processbar_key");
                progressEvent.setProgress(100);
                if (progressEvent.getProgress() == 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    this.getView().setVisible(false, new String[]{"progressbarap"});
                }
            }
        }

    }
    /**
     * 处理进度条
     */
    public void setProgress(int process) {
        // 当前进度
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(process);
    }

    /**
     * Builds the AlgoX pipeline shared by both sum types. Balances, batched by material, are
     * left-joined to matched adjustments on the balance dimensions, margin is summed per balance
     * and link, and empty link-list columns are added. Rows are then filtered and limited by the
     * isexportbill code. Stage percentages go to the page cache for onProgress.
     */
    private DataSetX getDetailDataSetX(QFilter[] filters, String sumType, List<Object> container, JobSession session, Long costAccountId) {
        DataSetX balanceDatasetX;
        DataSetX detailDatasetX;
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        //根据核算账簿判断是否按核算要素汇总
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
        int period = periodObject.getInt("periodyear") * 100 + periodObject.getInt("periodnumber");
        this.getPageCache().put("processbar_key", "15");
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        this.getPageCache().put("processbar_key", "25");
        //查询成本调整数据
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType ,true);
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount ,dimList,filters));
        this.getPageCache().put("processbar_key", "50");

        // 余额按维度左关联成本调整数据
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        for (String dim : dimList) {
            joinDataSetX.on(dim, dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak","margin"});
        //余额字段 + 调整单字段分组汇总差异
        detailDatasetX = joinDataSetX.groupBy(ArrayUtils
                .concatAll(balanceDatasetX.getRowMeta().getFieldNames(),
                        new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}))
                .sum("margin");

        List<Field> billnos = new ArrayList<>(16);
        List<Object> billnosValue = new ArrayList<>(16);
        billnos.add(new Field("costadjustbillids", DataType.StringType));
        billnos.add(new Field("costadjustbillids_tag", DataType.StringType));
        billnosValue.add("");
        billnosValue.add("");
        detailDatasetX = detailDatasetX.addFields(billnos.toArray(new Field[0]), billnosValue.toArray());

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Without the new model or without compression, an extra filter pass with element tracking
        // off runs before any regrouping.
        if (!isNewBalance || !balCompress ) {
            detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), false ,
                    this.getModel().getDataEntity().getBoolean("isexcedata")));
        }

        // 按核算要素汇总时去掉成本要素维度重新分组
        if (costElementByCostAccount) {
            List<String> balanceList = new ArrayList<>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            // loadDetailRowData reads balanceids_tag_tmp, so an empty column is added when the
            // pipeline lacks one.
            if (!filedNameSet.contains("balanceids_tag_tmp")) {
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            // Element and sub-element are removed from the keys, so rows of one balance that
            // differ only by element merge in ExceCostDetailGroupFunction.
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);

            detailDatasetX = detailDatasetX.groupBy(ArrayUtils.concatAll(dimFields,
                    new String[][]{{"costadjustbillid", "costadjustbillno", "costadjustbillids", "costadjustbillids_tag", "exportflag", "exportflagbak"}}))
                    .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));
            //明细汇总时补充余额标记字段
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
                detailDatasetX = detailDatasetX.map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }

        detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), costElementByCostAccount ,
                this.getModel().getDataEntity().getBoolean("isexcedata")));

        //按导出标记过滤
        this.getPageCache().put("processbar_key", "75");
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        if("B".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        }else if("C".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        }else if("D".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        }else if("E".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }
        return detailDatasetX;
    }

    /**
     * Empty source (id = 0 on cal_balance) for sum types other than the detailed and grouped ones.
     */
    private DataSetX getDefaultEmptyDataSetX( JobSession session){
        ArrayList<Input> inputList = new ArrayList<>();
        DataSet defaultEmptyDataSetX =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id", new QFilter[]{new QFilter("id" ,"=" ,0)}, "");
        inputList.add(new DataSetInput(defaultEmptyDataSetX));
        DataSetX balanceDatasetX = session.fromInput(inputList.toArray(new Input[0]));
        return balanceDatasetX;
    }

    /**
     * Splits the distinct materials that match filters[0] into batches of getBatchSize() ids, one
     * balance input per batch. E.g. batch size 2 and materials m1..m5 give batches 1 {m1,m2}, 2
     * {m3,m4} and 3 {m5}. With fewer materials than the batch size there is one batch keyed 0.
     */
    private DataSetX buildBalanceDataXNew(QFilter[] filters, String sumType, JobSession session,List<Object> container , boolean costElementByCostAccount){
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        DataSet material =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "material", new QFilter[]{filters[0]}, "").distinct();
        Map<Integer, Set<Long>> materialIdMap = new HashMap<>(16);
        int lot = 0;
        int size = getBatchSize();
        Set<Long> materialIdSet = new HashSet<>(16);
        for (Row row : material) {
            materialIdSet.add(row.getLong("material"));
            if (materialIdSet.size() == size) {
                lot++;
                Set<Long> idSet = new HashSet<>(materialIdSet);
                materialIdMap.put(lot, idSet);
                materialIdSet.clear();
            }
        }
        if (lot == 0) {
            materialIdMap.put(lot, materialIdSet);
        }else {
            lot++;
            materialIdMap.put(lot, materialIdSet);
        }

        DataSetX balanceDatasetX = session.fromInput(createBalanceData(materialIdMap,container,filters, sumType, balName,costElementByCostAccount,isNewBalance));
        return balanceDatasetX;
    }

    /**
     * Reads the batch size from an inventory parameter row on the scm route and keeps 5000 when no
     * row exists. A stored value must parse as an int.
     */
    private int getBatchSize() {
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000; // 默认值
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        try (DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql)) {
            Iterator<Row> it = batSizeData.iterator();
            if (it.hasNext()) {
                defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
            }
        }
        return defaultSize;
    }

}
