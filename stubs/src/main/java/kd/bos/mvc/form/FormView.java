// Stand-in for the platform class kd.bos.mvc.form.FormView: the view of an open form, the base of BillView,
// ListView and ReportView. It holds the model and the page cache, keeps its plug-ins and fires their events in the
// platform's order, and keeps what it shows (messages, notifications, shown forms, control states, returned data)
// so that a run can read it. A run opens a form with new FormView/BillView(parameter, plug-ins...).open() and then
// acts as the user through postBack, click, itemClick, hyperLinkClick, selectF7, answerConfirm, invokeOperation and
// close. A form shown by showForm gets a view without plug-ins at once, under the parameter's page id; a run may
// open it with plug-ins instead, from the same parameter. Each of these requests starts anew, as in the platform: one
// that ends in a KDBizException shows its message and leaves the model out of init.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins;
    private AbstractFormDataModel model;
    private final Map<String, String> pageCache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, OperationResult> operationResults = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> confirmMessages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private boolean closed;
    private int requestDepth;

    public FormView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        this.parameter = parameter;
        this.plugins = new ArrayList<>(Arrays.asList(plugins));
        SessionManager.getCurrent().putView(parameter.getPageId(), this);
    }

    /**
     * Opens the form: preOpenForm, the model created (or loaded, when the parameter has a primary key), then
     * registerListener, afterCreateNewData (or afterLoadData; the model is still initialising, so values set there
     * fire no propertyChanged), beforeBindData, the bound data, afterBindData.
     */
    public FormView open() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(new PreOpenFormEventArgs(parameter));
        }
        model = null;
        getModel();
        for (AbstractFormPlugin plugin : plugins) {
            model.addDataModelChangeListener(plugin);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        model.beginInit();
        try {
            for (AbstractFormPlugin plugin : plugins) {
                if (pkId() != null) {
                    plugin.afterLoadData(e);
                } else {
                    plugin.afterCreateNewData(e);
                }
            }
        } finally {
            model.endInit();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        bindData();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
        return this;
    }

    /**
     * Runs one request of the user. A KDBizException that ends it is shown as a message and the model leaves init,
     * and the request gives its refused value; a request made from within another passes the exception on.
     */
    private <T> T request(Supplier<T> action, T refused) {
        requestDepth++;
        try {
            return action.get();
        } catch (KDBizException e) {
            if (requestDepth > 1) {
                throw e;
            }
            showMessage(e.getMessage());
            model().endInit();
            return refused;
        } finally {
            requestDepth--;
        }
    }

    private void request(Runnable action) {
        request(() -> {
            action.run();
            return null;
        }, null);
    }

    /** Binds what the form shows besides the model; a list loads its rows here. */
    protected void bindData() {
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        if (model == null) {
            model = new AbstractFormDataModel(getEntityId());
            if (pkId() != null) {
                model.load(pkId());
            } else {
                model.createNewData();
            }
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                putControl(key, control);
            }
        }
        return (T) control;
    }

    /**
     * The control of a key: an entry grid for an entry (its columns as items), an edit by the field's property
     * type, a progress bar or a container for layout keys; null for a key the form does not have.
     */
    protected Control createControl(String key) {
        AbstractFormDataModel m = (AbstractFormDataModel) getModel();
        if (m.getProperty(key) instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (m.isEntry(key)) {
            EntryGrid grid = new EntryGrid();
            grid.setEntryKey(key);
            putControl(key, grid);
            for (IDataEntityProperty p : ((EntryType) m.getDataEntityType().getAllEntities().get(key)).getProperties()) {
                Control column = getControl(p.getName());
                if (column != null) {
                    grid.getItems().add(column);
                }
            }
            return grid;
        }
        IDataEntityProperty p = m.getProperty(key);
        if (p != null) {
            FieldEdit edit = p instanceof BasedataProp ? new BasedataEdit() : p instanceof ComboProp ? new ComboEdit()
                    : p instanceof AmountProp ? new AmountEdit()
                    : p instanceof DecimalProp || p instanceof QtyProp ? new DecimalEdit()
                    : p instanceof TextProp ? new TextEdit() : new FieldEdit();
            return edit;
        }
        if (key.contains("progressbar")) {
            return new ProgressBar();
        }
        return key.matches(".*ap\\d*") ? new Container() : null;
    }

    /** Stand-in: puts a control of the form's layout that the metadata does not show. */
    public void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass != IClientViewProxy.class) {
            return null;
        }
        IClientViewProxy proxy = (key, methodName, args) -> clientCalls.add(new Object[] { key, methodName, args });
        return serviceClass.cast(proxy);
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * Fires beforeDoOperation, runs the operation unless a plug-in cancelled it, then fires afterDoOperation with
     * its result. A cancelled operation gives an unsuccessful result and no afterDoOperation; one that ends in a
     * KDBizException gives an unsuccessful result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return request(() -> {
            AbstractOperate operate = new AbstractOperate(operateKey);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                return refusedResult();
            }
            OperationResult result = runOperation(operateKey);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterDoOperation(after);
            }
            return result;
        }, refusedResult());
    }

    private static OperationResult refusedResult() {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        return result;
    }

    /**
     * The operation's own work: save stores the data entity; any other operation has no work here and succeeds,
     * unless a run gave its result with setOperationResult.
     */
    protected OperationResult runOperation(String operateKey) {
        OperationResult given = operationResults.get(operateKey);
        if (given != null) {
            return given;
        }
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity() });
            getModel().setDataChanged(false);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** Stand-in: the result of an operation whose work lies outside this form (a service operation). */
    public void setOperationResult(String operateKey, OperationResult result) {
        operationResults.put(operateKey, result);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Fires beforeClosed, closes, and tells the close callback's plug-in with the returned data. */
    @Override
    public void close() {
        request(() -> {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeClosed(e);
            }
            closed = true;
            SessionManager.getCurrent().removeView(getPageId());
            if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
                AbstractFormPlugin target = (AbstractFormPlugin) parameter.getCloseCallBack().getPlugin();
                target.closedCallBack(new ClosedCallBackEvent(target.getView(), parameter.getCloseCallBack().getActionId(),
                        returnData));
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** Keeps the parameter and gives the shown form a view without plug-ins under its page id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        if (parameter instanceof ListShowParameter) {
            new ListView((ListShowParameter) parameter);
        } else if (parameter instanceof ReportShowParameter) {
            new ReportView(parameter);
        } else if (parameter instanceof BillShowParameter) {
            new BillView(parameter);
        } else {
            new FormView(parameter);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
        messages.add(detail);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessages.add(message);
        confirmListener = listener;
    }

    public List<String> getConfirmMessages() {
        return confirmMessages;
    }

    /** Stand-in: the user answers the open confirm box; its listener's plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        request(() -> {
            ConfirmCallBackListener listener = confirmListener;
            confirmListener = null;
            if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin())
                        .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
            }
        });
    }

    /** The control methods sent to the client: {key, method name, arguments}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    /**
     * Stand-in: the user types a value into a field (row -1 for a header field). beforeFieldPostBack goes to the
     * plug-ins with the field's edit as source; unless one cancels, the row becomes the entry's current row and the
     * value goes into the model, which fires propertyChanged. Returns whether the value was taken.
     */
    public boolean postBack(String key, Object value, int row) {
        return request(() -> {
            Control edit = getControl(key);
            BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(edit != null ? edit : this, value, row);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeFieldPostBack(e);
            }
            if (e.isCancel()) {
                return false;
            }
            String entry = model().getEntryKey(key);
            if (entry != null && row >= 0) {
                model().setEntryCurrentRowIndex(entry, row);
            }
            model().setValue(key, value, row);
            return true;
        }, false);
    }

    public boolean postBack(String key, Object value) {
        return postBack(key, value, -1);
    }

    private AbstractFormDataModel model() {
        return (AbstractFormDataModel) getModel();
    }

    /**
     * Stand-in: the user clicks a control (a key the form does not otherwise have is a button). Every click
     * listener registered for the key gets beforeClick; unless one cancelled, each gets click.
     */
    public void click(String key) {
        request(() -> {
            Control source = getControl(key);
            if (source == null) {
                source = new Button();
                putControl(key, source);
            }
            List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key, Collections.emptyList()));
            BeforeClickEvent before = new BeforeClickEvent(source);
            for (ClickListener listener : listeners) {
                listener.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            ClickEvent e = new ClickEvent(source);
            for (ClickListener listener : listeners) {
                listener.click(e);
            }
        });
    }

    /**
     * Stand-in: the user clicks an item of a toolbar. The listeners registered for the toolbar get beforeItemClick;
     * unless one cancelled, each gets itemClick.
     */
    public void itemClick(String toolbarKey, String itemKey) {
        request(() -> {
            Control source = getControl(toolbarKey);
            List<ItemClickListener> listeners = new ArrayList<>(
                    itemClickListeners.getOrDefault(toolbarKey, Collections.emptyList()));
            BeforeItemClickEvent before = new BeforeItemClickEvent(source != null ? source : this, itemKey);
            for (ItemClickListener listener : listeners) {
                listener.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent e = new ItemClickEvent(source != null ? source : this, itemKey);
            for (ItemClickListener listener : listeners) {
                listener.itemClick(e);
            }
        });
    }

    /** Stand-in: the user clicks a hyperlink cell of an entry grid; its hyperlink listeners are told. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        request(() -> {
            EntryGrid grid = getControl(entryKey);
            HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
            for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkClickListeners())) {
                listener.hyperLinkClick(e);
            }
        });
    }

    /**
     * Stand-in: the user opens the F7 list of a base-data field. Its listeners get beforeF7Select with a list
     * parameter for the field's base-data entity; the parameter, with the filters they set, is returned.
     */
    public ListShowParameter selectF7(String key) {
        return request(() -> {
            BasedataEdit edit = getControl(key);
            IDataEntityProperty property = model().getProperty(key);
            ListShowParameter f7 = new ListShowParameter();
            f7.setFormId("bos_listf7");
            if (property instanceof BasedataProp) {
                f7.setBillFormId(((BasedataProp) property).getBaseEntityId());
            }
            f7.setParentPageId(getPageId());
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit,
                    property != null ? property : AbstractFormDataModel.namedProperty(key), f7);
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(e);
            }
            return f7;
        }, null);
    }
}
