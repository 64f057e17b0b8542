/*
 * Drives the price scheme form. After data is bound, it loads the entries of two fixed records
 * into the entry grid's costprice, srcprice and destprice combo lists. It then shows or hides the
 * element-mapping field and the srcprice/destprice columns according to two system parameters.
 * Changing the applicable object (priceobject) rewrites srcprice and destprice on every entry row,
 * resets the entity object and re-checks the element field; changing one row's costprice rewrites
 * only that row. The chosen entity object limits the entity F7 list and feeds the bill filter
 * dialog, whose result returns through closedCallBack into billfilter_tag.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.PriceObjectConstants;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * @description : 取价方案插件
 */
public class CostPriceSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Primary key of the cal_pricelib record whose entries fill the srcprice and destprice lists
     * and which the pricelib button opens.
     */
    private static final long PRICELIB_PAGEID = 747819409392815104L;

    /**
     * Primary key of the cal_costprice record whose entries fill the costprice list.
     */
    private static final long COSTPRICE_PAGEID = 752057291171328000L;

    private static final String BILLFILTER = "billfilterdesc";

    private static final String PRICELIB = "pricelib";

    public static final String KEY_COSTPRICE = "costprice";

    public static final String KEY_ENTRY = "entry";

    private static final String MUL_SUBELEMENT = "mulsubelement";

    private static final String PRICE_OBJECT = "priceobject";

    private static final String ENTITY_OBJECT = "entityobject";

    /**
     * Fields that get this plugin as their before-F7 listener; beforeF7Select dispatches on these
     * same two names.
     */
    private static final String[] F7_NAMES = { MUL_SUBELEMENT, ENTITY_OBJECT };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys reach their handlers through click.
        this.addClickListeners(new String[] { PRICELIB, BILLFILTER });
        this.addF7Listener(this, F7_NAMES);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the combo lists first, then applies both visibility rules; passing true includes
        // the srcprice/destprice column visibility.
        initPrice();
        setSublementPriceVisible(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (PRICE_OBJECT.equals(key)) {
            // 适用对象变更
            priceObjectChanged();
        }
        else if (KEY_COSTPRICE.equals(key)) {
            // 取价对象变更。
            costPriceChanged();
        }
    }

    private void costPriceChanged() {
        // Uses the entry's current row index, so only that row's srcprice and destprice are
        // rewritten.
        int rowindex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY);
        String costPrice = (String)this.getModel().getValue(KEY_COSTPRICE, rowindex);
        // A cleared costprice returns early, so srcprice and destprice keep their previous values
        // instead of taking the default mapping.
        if (StringUtils.isEmpty(costPrice)) {
            return;
        }
        String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
        setDestSrcPriceByCostPrice(priceObject, rowindex, costPrice);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    private void priceObjectChanged() {
        String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY);
        // Every row is remapped because the pair chosen in setDestSrcPriceByCostPrice depends on
        // priceobject as well as costprice; a row with null costprice takes the default branch.
        for (int rowindex = 0; rowindex < rowCount; ++rowindex) {
            String costPrice = (String)this.getModel().getValue(KEY_COSTPRICE, rowindex);
            setDestSrcPriceByCostPrice(priceObject, rowindex, costPrice);
        }

        // Runs after the row loop and overwrites entityobject only for the codes handled in its
        // switch.
        setEntityObjectByPriceObject(priceObject);
        // false re-evaluates only the element-mapping field; the srcprice/destprice column
        // visibility set at bind time stays as it was.
        setSublementPriceVisible(false);
    }

    private void initPrice() {
        // 取备档
        QFilter qcostprice = new QFilter("id", "=", COSTPRICE_PAGEID);
        // The query returns one row per entry of the fixed cal_costprice record, and each row
        // becomes a combo item with the entry name as caption and the entry number as value.
        DynamicObjectCollection costprices =
            QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.pricename,entry.entityobject.id",
                qcostprice.toArray());
        List<ComboItem> costPriceItems = new ArrayList<>();
        for (DynamicObject price : costprices) {
            costPriceItems
                .add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }

        // 取价库备档
        QFilter qpricelib = new QFilter("id", "=", PRICELIB_PAGEID);
        // Same pattern for the price library record; its items serve both srcprice and destprice.
        DynamicObjectCollection prices =
            QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.pricename,entry.entityobject.id",
                qpricelib.toArray());
        List<ComboItem> priceLibItems = new ArrayList<>();
        for (DynamicObject price : prices) {
            priceLibItems
                .add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }

        EntryGrid grid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        List<Control> list = grid.getControls();
        // Columns are matched by key among the grid's controls; controls with other keys keep
        // their own items.
        for (Control control : list) {
            if (KEY_COSTPRICE.equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(costPriceItems);
            }
            // 取价资源标识
            else if ("srcprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            }
            // 目标资源标识
            else if ("destprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (PRICELIB.equals(key)) {
            doPriceLibClick(evt);
        }
        else if (BILLFILTER.equals(key)) {
            doBillFilterClick(evt);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the one given to CloseCallBack in doBillFilterClick, so only the bill
        // filter dialog's result is handled here.
        String key = closedCallBackEvent.getActionId();// 获取标识
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // A null return leaves the stored filter string unchanged.
        if (BILLFILTER.equals(key) && returnData != null) {
            this.getModel().setValue("billfilter_tag", (String)returnData.get("filter"));
        }
    }

    private void doBillFilterClick(EventObject evt) {
        // The bill filter dialog needs an entity object; without one a business exception asks the
        // user to choose the applicable object.
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue(ENTITY_OBJECT);
        if (entityObject != null) {
            // The entity object's primary key is passed as entityNumber, for example
            // cal_out_calculate after priceobject D set it in setEntityObjectByPriceObject.
            String entityObjectId = String.valueOf(entityObject.getPkValue());
            FormShowParameter showParameter = new FormShowParameter();
            // 单据id
            showParameter.setFormId("cal_billfilter");
            // 弹窗类型
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 过滤条件
            String filterstr = (String)this.getModel().getValue("billfilter_tag");
            // The saved billfilter_tag is passed along so the dialog receives the current filter
            // string.
            showParameter.getCustomParams().put("entityNumber", entityObjectId);
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            // 跟子页面互动的界面标识
            showParameter.setCloseCallBack(new CloseCallBack(this, BILLFILTER));

            this.getView().showForm(showParameter);
        }
        else {
            throw new KDBizException(
                    ResManager.loadKDString("请选择适用对象。", "CostPriceSchemePlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    private void doPriceLibClick(EventObject evt) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cal_pricelib");
        // 弹窗类型
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens the same price library record that initPrice reads, modally; nothing is read back
        // on close, and initPrice runs only from afterBindData.
        showParameter.setPkId(PRICELIB_PAGEID);
        this.getView().showForm(showParameter);
    }

    private void addF7Listener(BeforeF7SelectListener form, String[] f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit)this.getControl(f7Name[i]);
            // Fields not found on the form are skipped, so one missing field does not stop the
            // listener being added to the other.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Dispatches on the field name; any other name falls through with no filter set.
        switch (key) {
            case MUL_SUBELEMENT:
                mulSubelementF7Select(e);
                break;
            case ENTITY_OBJECT:
                entityobjectF7Select(e);
                break;
            default:
                break;
        }
    }

    private void mulSubelementF7Select(BeforeF7SelectEvent e) {
        // 成本要素为同步生成，启用的要素
        QFilter costtypeq = new QFilter("syncflag", "=", "1");
        // Limits the element list to records with syncflag 1 that are also enabled.
        costtypeq.and("enable", "=", "1");
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);

    }

    private void entityobjectF7Select(BeforeF7SelectEvent e) {
        // The list filter depends on priceobject: A and B each allow one in-entity, D, E, H, I, K
        // and L allow cal_out_calculate, and C allows the source bills of enabled cal_calbillrule
        // records; an empty or other code leaves the list unfiltered.
        String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
        if (!StringUtils.isEmpty(priceObject)) {
            if ("A".equals(priceObject)) {
                // 入库单变动
                QFilter costtypeq = new QFilter("id", "=", "cal_in_calculate");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            }
            else if ("B".equals(priceObject)) {
                // 核算单变动
                QFilter costtypeq = new QFilter("id", "=", "cal_in_expbillcost");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            }
            // 出库部分的全部是出库单变动。
            else if ("D".equals(priceObject) || "E".equals(priceObject) || "H".equals(priceObject) || "I".equals(priceObject)
                || "K".equals(priceObject) || "L".equals(priceObject)) {
                // 出库单变动
                QFilter costtypeq = new QFilter("id", "=", "cal_out_calculate");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            }
            else if ("C".equals(priceObject)) {
                // 模版单据
                QFilter filter = new QFilter("enable", "=", "1");
                // For C the ids go into a set, so a source bill shared by several rules appears
                // once; with no enabled rule the set is empty and no filter is set.
                DynamicObjectCollection billRules = QueryServiceHelper.query("cal_calbillrule", "sourcebill.id", new QFilter[] { filter }, null);
                Set<String> sourcebillIdSet = new HashSet<>(16);
                for (DynamicObject billRule : billRules) {
                    String sourcebillId = billRule.getString("sourcebill.id");
                    sourcebillIdSet.add(sourcebillId);
                }
                if (!sourcebillIdSet.isEmpty()) {
                    QFilter costtypeq = new QFilter("id", "in", sourcebillIdSet);
                    ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
                }

            }
        }

    }

    /**
     * Sets srcprice for a row whose priceobject fails checkInPriceObject: YS-QCJQPJ-001,
     * YS-DQJQPJ-001 and YS-JSDJ-001 get ys-cal-002, ys-cal-121 and ys-cal-019, while YS-ZXRK-001,
     * YS-WQZXCK-001, YS-SGLR-001 and any other value, null included, get ys-cal-001.
     */
    private void setSrcPriceByPriceObject(int rowindex, String costPrice) {
        // TODO 原则上要通过编码关联取，先以硬编码
        if ("YS-ZXRK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else if ("YS-QCJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-002", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else if ("YS-DQJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-121", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else if ("YS-JSDJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-019", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else if ("YS-WQZXCK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else if ("YS-SGLR-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
        else {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
    }

    private void setDestSrcPriceByCostPrice(String priceObject, int rowindex, String costPrice) {
        // For a priceobject that checkInPriceObject rejects, destprice is always ys-cal-018 and
        // srcprice comes from setSrcPriceByPriceObject; the return skips the mapping below.
        // Example: such a priceobject with YS-JSDJ-001 gives destprice ys-cal-018 and srcprice
        // ys-cal-019.
        if (!PriceObjectConstants.checkInPriceObject(priceObject)) {
            this.getModel().setValue("destprice", "ys-cal-018", rowindex);
            this.getView().updateView("destprice", rowindex);
            setSrcPriceByPriceObject(rowindex, costPrice);
            return;
        }

        // For an accepted priceobject, destprice is ys-cal-003 in every branch and only srcprice
        // varies: ys-cal-008 for YS-QCJQPJ-001, ys-cal-013 for YS-DQJQPJ-001, ys-cal-019 for
        // YS-JSDJ-001, ys-cal-003 otherwise. The null costprice passed by afterAddRow lands in the
        // final else.
        if ("YS-SGLR-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else if ("YS-QCJQPJ-001".equals(costPrice)) {
            // ys-cal-008 ys-cal-003
            this.getModel().setValue("srcprice", "ys-cal-008", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else if ("YS-ZXRK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else if ("YS-WQZXCK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else if ("YS-DQJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-013", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else if ("YS-JSDJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-019", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
        else {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
    }

    private void setEntityObjectByPriceObject(String priceObject) {

        // A null priceobject becomes an empty string so the switch does not throw; that case and
        // any code not listed, for example F, leave entityobject unchanged.
        switch (priceObject == null ? "" : priceObject) {
            case "A":
                this.getModel().setValue(ENTITY_OBJECT, "cal_in_calculate");
                break;
            case "B":
                this.getModel().setValue(ENTITY_OBJECT, "cal_in_expbillcost");
                break;
            case "D":
                // D, E, H, I, K and L all map to cal_out_calculate, matching the filter
                // entityobjectF7Select applies for those codes.
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "E":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "H":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "I":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "K":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "L":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            // C, G and J clear entityobject, so the bill filter button raises its error until an
            // entity object is chosen.
            case "C":
                // 模版单据，无法确定其实体
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            case "G":
                // 模版单据，无法确定其实体
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            case "J":
                // 模版单据，无法确定其实体
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 显示要素映射表页签
        setSublementPriceVisible(true);
    }

    private void setSublementPriceVisible(boolean updateprice) {
        // 是否控制要素映射关系
        Boolean isShowSublement;
        // A null parameter counts as off, which hides the element field without clearing its
        // value.
        isShowSublement = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT);
        if (isShowSublement != null && isShowSublement) {
            String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
            // When the parameter is on, the field is hidden and cleared if priceobject is set and
            // either fails checkInPriceObject or equals C; an empty priceobject keeps it visible.
            if (!StringUtils.isEmpty(priceObject) && !PriceObjectConstants.checkInPriceObject(priceObject)) {
                this.getView().setVisible(Boolean.FALSE, new String[] { MUL_SUBELEMENT });
                this.getModel().setValue(MUL_SUBELEMENT, null);
            }
            else if (!StringUtils.isEmpty(priceObject) && ("C".equals(priceObject))) {
                this.getView().setVisible(Boolean.FALSE, new String[] { MUL_SUBELEMENT });
                this.getModel().setValue(MUL_SUBELEMENT, null);
            }
            else {
                this.getView().setVisible(Boolean.TRUE, new String[] { MUL_SUBELEMENT });
            }
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String[] { MUL_SUBELEMENT });
        }

        // Column visibility is applied only when updateprice is true, which happens from
        // afterBindData and afterCreateNewData.
        if (updateprice) {
            // 是否控制映射关系
            Boolean isShowCostPrice;
            // A null parameter counts as off and hides both columns.
            isShowCostPrice = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_COSTPRICE);
            if (isShowCostPrice != null && isShowCostPrice) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "srcprice" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "destprice" });
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "srcprice" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "destprice" });
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Each new row gets its default srcprice/destprice from the current priceobject, as if its
        // costprice were null.
        for (RowDataEntity row : e.getRowDataEntities()) {
            String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
            setDestSrcPriceByCostPrice(priceObject, row.getRowIndex(), null);
        }
    }
}
