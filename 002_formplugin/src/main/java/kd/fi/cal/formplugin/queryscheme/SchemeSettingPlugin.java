/*
 * Base form plugin that saves and restores query schemes per user and form. On new data the scheme
 * combo is filled. The addscheme operation is blocked without a name; on success the header values
 * are stored as JSON in cal_queryscheme, the combo is refreshed and the new scheme is selected.
 * Picking a scheme in the combo reads its JSON back and writes the values into the model. Schemes
 * are keyed by the view's entity id and the current user, and the same keys are used to save and
 * to list them.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 查询方案插件基类：当前用户可把表头过滤条件另存为方案（操作 addscheme，方案名取自 schemename），
 * 在方案下拉 queryscheme 中选择方案即还原其过滤条件。子类在 afterSelScheme、afterAddScheme 中处理联动。
 */
public class SchemeSettingPlugin extends AbstractFormPlugin {

    private static final String SCHEME_ENTITY = "cal_queryscheme";
    private static final String QUERYSCHEME = "queryscheme";
    private static final String SCHEMENAME = "schemename";
    private static final String ADDSCHEME = "addscheme";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo is first filled when the form data is created; later refreshes follow each
        // save.
        refreshSchemeItems();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event source is assumed to be an AbstractOperate.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // A scheme is saved only under a name.
        if (ADDSCHEME.equals(operateKey) && StringUtils.isEmpty((String) getModel().getValue(SCHEMENAME))) {
            e.setCancel(true);
            // A tip is shown and the scheme-name check stops the save.
            getView().showTipNotification(ResManager.loadKDString("请输入方案名称。", "SchemeSettingPlugin_0", "fi-cal-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A scheme record is written only after the operation reports success.
        if (ADDSCHEME.equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
            scheme.set("formid", getView().getEntityId());
            scheme.set("user", getUserId());
            scheme.set("name", getModel().getValue(SCHEMENAME));
            scheme.set("schemedata", SerializationUtils.toJsonString(getSchemeValues()));
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            // The combo is refreshed before it is set, so the new id is already among its items.
            refreshSchemeItems();
            // The primary key is set as a string because combo item values are the id strings
            // built in refreshSchemeItems.
            getModel().setValue(QUERYSCHEME, String.valueOf(scheme.getPkValue()));
            afterAddScheme();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // Only a non-empty change to the scheme combo restores values; clearing the combo keeps
        // the current conditions.
        if (source instanceof Control && QUERYSCHEME.equals(((Control) source).getKey())
                && !StringUtils.isEmpty((String) e.getValue())) {
            DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME_ENTITY, "schemedata",
                    new QFilter("id", "=", Long.valueOf((String) e.getValue())).toArray());
            // If the scheme record is gone, nothing is restored and afterSelScheme is not called.
            if (scheme != null) {
                setSchemeValues(SerializationUtils.fromJsonString(scheme.getString("schemedata"), Map.class));
                afterSelScheme();
            }
        }
    }

    /**
     * 选择方案、还原过滤条件之后调用
     */
    protected void afterSelScheme() {
    }

    /**
     * 另存方案之后调用
     */
    protected void afterAddScheme() {
    }

    /**
     * 方案下拉列出当前用户在本表单上的方案，值为方案id
     */
    private void refreshSchemeItems() {
        Control schemeEdit = getControl(QUERYSCHEME);
        // If the form has no such control, or it is not a combo, the method does nothing.
        if (!(schemeEdit instanceof ComboEdit)) {
            return;
        }
        QFilter filter = new QFilter("formid", "=", getView().getEntityId());
        filter.and(new QFilter("user", "=", getUserId()));
        List<ComboItem> items = new ArrayList<>(16);
        // Schemes are listed sorted by id.
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME_ENTITY, "id,name", filter.toArray(), "id")) {
            items.add(new ComboItem(new LocaleString(scheme.getString("name")), scheme.getString("id")));
        }
        ((ComboEdit) schemeEdit).setComboItems(items);
    }

    /**
     * 表头过滤字段的值：基础资料取id，多选基础资料取id列表；分录、空的多选与方案字段本身不计入
     */
    private Map<String, Object> getSchemeValues() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, Object> values = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The combo, the name field and id are skipped, so restoring a scheme never overwrites
            // them.
            if (QUERYSCHEME.equals(name) || SCHEMENAME.equals(name) || "id".equals(name)) {
                continue;
            }
            Object value = dataEntity.get(name);
            // Only multi-select basedata collections are saved; other entries yield null and are
            // left out.
            if (property instanceof ICollectionProperty) {
                List<Object> pks = getMulBasedataPks((DynamicObjectCollection) value);
                if (pks != null) {
                    values.put(name, pks);
                }
            } else {
                // Basedata is stored as its key; a null value is stored too, so restoring it
                // clears the field.
                values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return values;
    }

    /**
     * 多选基础资料的行都带fbasedataid，取其id；空集合及其他分录返回null，不计入方案
     */
    private List<Object> getMulBasedataPks(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        List<Object> pks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Rows of a type without fbasedataid, or any row with an empty value, exclude the
            // whole collection.
            DynamicObject basedata = row.getDataEntityType().getProperty("fbasedataid") == null ? null : row.getDynamicObject("fbasedataid");
            if (basedata == null) {
                return null;
            }
            pks.add(basedata.getPkValue());
        }
        return pks;
    }

    /**
     * 还原过滤条件，不触发字段联动；日期在方案中保存为毫秒数
     */
    private void setSchemeValues(Map<String, Object> values) {
        getModel().beginInit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            IDataEntityProperty property = getModel().getDataEntity().getDataEntityType().getProperty(entry.getKey());
            if (value instanceof List) {
                // Saved key lists are passed to setValue as arrays.
                value = ((List<?>) value).toArray();
            } else if (value instanceof Number && property != null && Date.class.equals(property.getPropertyType())) {
                value = new Date(((Number) value).longValue());
            }
            getModel().setValue(entry.getKey(), value);
        }
        getModel().endInit();
        // Each restored field is refreshed on the view after endInit.
        for (String key : values.keySet()) {
            getView().updateView(key);
        }
    }

    private long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
