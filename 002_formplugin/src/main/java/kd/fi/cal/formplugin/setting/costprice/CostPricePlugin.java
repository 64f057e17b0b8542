/*
 * Backs a cost price category form whose entry grid holds price codes, and keeps those codes
 * consistent with the cost price schemes (cal_pricescheme) that point at them through
 * entry.costprice. On open the form is pinned to one fixed record and the "prices" column combo is
 * filled from one fixed price library record. Edits to a code, deletion of rows and changes of a
 * row's business object are refused while any scheme references that row's code, and the refusal
 * names the schemes joined by commas. Clicking the bill filter field opens a modal dialog, and
 * closedCallBack writes the dialog's filter string back into the row the dialog was opened for.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CostPricePlugin extends AbstractFormPlugin {
	  private static final String BILLFILTER = "billfilterdesc";
	  private static final String PRICELIB = "pricelib";

	  public void preOpenForm(PreOpenFormEventArgs e) 
	  {
	    super.preOpenForm(e);
	    // The source must be a BaseShowParameter; setting the primary key here makes every opening
	    // load the same record, whatever id the caller passed.
	    BaseShowParameter params = (BaseShowParameter)e.getSource();
	    params.setPkId(Long.valueOf(752057291171328000L));
	  }

	  public void registerListener(EventObject e)
	  {
	    super.registerListener(e);
	    addClickListeners(new String[] { "pricelib", "billfilterdesc" });
	    addItemClickListeners(new String[] { "advcontoolbarap" });
	  }

	  public void afterBindData(EventObject e)
	  {
	    super.afterBindData(e);
	    // Labels are written after binding, and the dirty flag is then cleared so these
	    // programmatic values are not treated as unsaved user edits.
	    getModel().setValue("name", ResManager.loadKDString("成本价类别", "CostPricePlugin_5", "fi-cal-formplugin", new Object[0]));
	    getModel().setValue("pricelib", ResManager.loadKDString("单价类别", "CostPricePlugin_6", "fi-cal-formplugin", new Object[0]));
	    getModel().setDataChanged(false);
	    initPrice();
	  }

	  private void initPrice() 
	  {
	    // Each entry of the price library record with this fixed id becomes one combo item, with
	    // the price name as caption and the price number as value, in the order the query returns
	    // them.
	    QFilter qpricelib = new QFilter("id", "=", Long.valueOf(747819409392815104L));
	    DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.pricename,entry.entityobject.id", qpricelib.toArray());

	    List<ComboItem> priceLibItems = new ArrayList<>();
	    for (DynamicObject price : prices) {
	      priceLibItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
	    }
	    //成本价类别分录列表
	    EntryGrid grid = (EntryGrid)getView().getControl("entry");
	    // Scans the grid's child controls for the "prices" column editor; if no control has that
	    // key, the combo is left as it was.
	    List<Control> list = grid.getControls();

	    for (Control control : list) {
	      if ("prices".equals(control.getKey())) 
	      {
	        ((ComboEdit)control).setComboItems(priceLibItems);
	      }
	    }
	  }

	  public void beforeFieldPostBack(BeforeFieldPostBackEvent e)
	  {
	    super.beforeFieldPostBack(e);
	    Object source = e.getSource();
	    // Only text editors are checked; any other kind of field posts back without interference.
	    if (!(source instanceof TextEdit)) {
	      return;
	    }
	    TextEdit textEdit = (TextEdit)source;
	    String key = textEdit.getFieldKey();//修改的键目前采用的是pricenum
	    if ("pricenum".equals(key))
	    
	    {
	      int rowIndex = e.getRowIndex();//获取变化行的行号（索引）。每次事件触发均有变化行
	      
	      //获取编辑的对象的变化前值,没有改变的话就是数据库中的值
	      String oldvalue = (String)getModel().getValue("pricenum", rowIndex);
	      
	      //获取编辑输入的值
	      String newvalue = (String)e.getValue();
	      

	      // A row with no previous code cannot be referenced yet, so the reference lookup only
	      // runs when an old code exists.
	      if (StringUtils.isNotEmpty(oldvalue)) {
	        QFilter qFilter = new QFilter("entry.costprice", "=", oldvalue);
	        Set<String> schemeNums = new HashSet(16);
	        DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_pricescheme", "number", qFilter.toArray(), null);
	        // The DataSet is closed on both paths, and a close failure during an iteration error
	        // is attached as suppressed so the iteration error still propagates.
	        Throwable primaryError = null;
	        try {
	          for (Row row : priceSchemeDataSet) {
	            String schemeNum = row.getString("number");
	            if (StringUtils.isNotEmpty(schemeNum)) {
	              schemeNums.add(schemeNum);
	            }
	          }
	        } catch (Throwable t) {
	          primaryError = t;
	          throw t;
	        } finally {
	          if (priceSchemeDataSet != null) {
	            if (primaryError != null) {
	              try {
	                priceSchemeDataSet.close();
	              } catch (Throwable closeError) {
	                primaryError.addSuppressed(closeError);
	              }
	            } else {
	              priceSchemeDataSet.close();
	            }
	          }
	        }
	        // Cancelling and refreshing the cell puts the old code back on screen; for example,
	        // old code referenced by schemes S1 and S2 gives a message listing "S1,S2", in HashSet
	        // order.
	        if (!schemeNums.isEmpty()) {
	          e.setCancel(true);
	          getView().updateView("pricenum", rowIndex);
	          String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许修改编码。", "CostPricePlugin_2", "fi-cal-formplugin", new Object[0]), new Object[] { String.join(",", schemeNums) });
	          getView().showTipNotification(msg);
	        }
	      } 
	      // The duplicate check runs whether or not the reference check already cancelled the
	      // edit.
	      if (StringUtils.isNotEmpty(newvalue)) {
	        DynamicObjectCollection entry = getModel().getEntryEntity("entry");//成本价类别(多条)
	        for (DynamicObject dynamicObject : entry)
	        {
	          // seq is 1-based, so subtracting 1 gives the row index used to skip the row being
	          // edited; for example, a match in the row with seq 3 is reported as row 3.
	          int seq = dynamicObject.getInt("seq") - 1;//获取seq的值是整型转化为int类型
	          String pricenum = dynamicObject.getString("pricenum");//包含该字段才能使用dynamicObject访问此字段
	          if (rowIndex == seq) {
	            continue;
	          }
	          if (newvalue.equals(pricenum)) {
	            e.setCancel(true);
	            getView().updateView("pricenum", rowIndex);
	            String msg = MessageFormat.format(ResManager.loadKDString("该成本价类别与第{0}行的成本价类别编码重复，请修改。", "CostPricePlugin_3", "fi-cal-formplugin", new Object[0]), new Object[] { Integer.valueOf(seq + 1) });
	            getView().showTipNotification(msg);
	          }
	        }

	      }

	    }
	    else if ("pricelib".equals(key)) {
	      // Any typed change to the price library field is discarded and the displayed value
	      // restored.
	      e.setCancel(true);
	      getView().updateView("pricelib");
	    }
	  }

	  /**
	   * Both clickable keys were registered in registerListener; other keys do nothing here.
	   */
	  public void click(EventObject evt) {
	    super.click(evt);
	    Control control = (Control)evt.getSource();
	    String key = control.getKey();
	    if ("pricelib".equals(key)) {
	      doPriceLibClick(evt);
	    } else if ("billfilterdesc".equals(key)) {
	      doBillFilterClick(evt);
	    }
	  }

	  public void beforeItemClick(BeforeItemClickEvent evt)
	  {
	    super.beforeItemClick(evt);
	    String key = evt.getItemKey();
	    // Rows with empty codes are ignored, and when no selected row has a code the deletion
	    // proceeds with no lookup.
	    if ("deleteentry".equals(key)) {
	      AbstractGrid grid = (AbstractGrid)getView().getControl("entry");
	      int[] selectRowIndex = grid.getEntryState().getSelectedRows();
	      Set<String> pricenums = new HashSet(16);
	      for (int i : selectRowIndex) {
	        String pricenum = (String)getModel().getValue("pricenum", i);
	        if (StringUtils.isNotEmpty(pricenum)) {
	          pricenums.add(pricenum);
	        }
	      }
	      if (pricenums.isEmpty()) {
	        return;
	      }
	      // One "in" query checks every selected code at once; any hit throws, listing the
	      // referencing scheme numbers.
	      QFilter qFilter = new QFilter("entry.costprice", "in", pricenums);
	      Set<String> schemeNums = new HashSet(16);
	      DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_pricescheme", "number", qFilter.toArray(), null);
	      Throwable primaryError = null;
	      try {
	        for (Row row : priceSchemeDataSet) {
	          String schemeNum = row.getString("number");
	          if (StringUtils.isNotEmpty(schemeNum)) {
	            schemeNums.add(schemeNum);
	          }
	        }
	      } catch (Throwable t) {
	        primaryError = t;
	        throw t;
	      } finally {
	        if (priceSchemeDataSet != null) {
	          if (primaryError != null) {
	            try {
	              priceSchemeDataSet.close();
	            } catch (Throwable closeError) {
	              primaryError.addSuppressed(closeError);
	            }
	          } else {
	            priceSchemeDataSet.close();
	          }
	        }
	      }
	      if (!schemeNums.isEmpty()) {
	        String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许删除。", "CostPricePlugin_1", "fi-cal-formplugin", new Object[0]), new Object[] { String.join(",", schemeNums) });
	        throw new KDBizException(msg);
	      }
	    }
	  }

	  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	  {
	    super.closedCallBack(closedCallBackEvent);
	    String key = closedCallBackEvent.getActionId();
	    // Only the bill filter callback is handled; the price library dialog's callback id
	    // "callbackid_mycallback" reaches here and is ignored.
	    Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
	    if ((returnData != null) && 
	      ("billfilterdesc".equals(key))) {
	      // The return map is expected to carry the Integer "rowIndex" sent by doBillFilterClick
	      // and the "filter" string.
	      int rowIndex = ((Integer)returnData.get("rowIndex")).intValue();
	      getModel().setValue("billfilter_tag", (String)returnData.get("filter"), rowIndex);
	    }
	  }

	  private void doBillFilterClick(EventObject evt)
	  {
	    // The row is taken from the entry's current row; passing it to the dialog lets the
	    // callback update that same row later.
	    int rowIndex = getModel().getEntryCurrentRowIndex("entry");
	    DynamicObject entityObject = (DynamicObject)getModel().getValue("entityobject", rowIndex);
	    if (entityObject != null) {
	      // The business object's primary key is passed as the dialog's entityNumber, together
	      // with the row's current filter string.
	      String entityObjectId = (String)entityObject.getPkValue();
	      FormShowParameter showParameter = new FormShowParameter();
	      showParameter.setFormId("cal_billfilter");
	      showParameter.getOpenStyle().setShowType(ShowType.Modal);
	      String filterstr = (String)getModel().getValue("billfilter_tag", rowIndex);
	      showParameter.getCustomParams().put("entityNumber", entityObjectId);
	      showParameter.getCustomParams().put("billfilterstr", filterstr);
	      showParameter.getCustomParams().put("rowIndex", Integer.valueOf(rowIndex));
	      showParameter.setCloseCallBack(new CloseCallBack(this, "billfilterdesc"));
	      getView().showForm(showParameter);
	    } else {
	      // Without a business object on the current row no dialog opens and this error is thrown
	      // instead.
	      throw new KDBizException(ResManager.loadKDString("请选择业务对象。", "CostPricePlugin_0", "fi-cal-formplugin", new Object[0]));
	    }
	  }

	  private void doPriceLibClick(EventObject evt) {
	    // Opens modally the same fixed price library record that initPrice reads for the combo
	    // items.
	    BillShowParameter showParameter = new BillShowParameter();
	    showParameter.setFormId("cal_pricelib");
	    showParameter.setCloseCallBack(new CloseCallBack(this, "callbackid_mycallback"));
	    showParameter.getOpenStyle().setShowType(ShowType.Modal);
	    showParameter.setPkId(Long.valueOf(747819409392815104L));
	    getView().showForm(showParameter);
	  }

	  
	  public void propertyChanged(PropertyChangedArgs e)
	  {
	    super.propertyChanged(e);
	    String key = e.getProperty().getName();
	    if ("entityobject".equals(key)) {
	      entityObjectChanged(e);
	    }
	  }

	  private void entityObjectChanged(PropertyChangedArgs e)
	  {
	    // Only the first change in the change set is examined, and the row's code is looked up
	    // among schemes; any referencing scheme causes an exception listing their numbers.
	    int rowIndex = e.getChangeSet()[0].getRowIndex();
	    String costPriceNum = (String)getModel().getValue("pricenum", rowIndex);
	    QFilter priceSchemeFilter = new QFilter("entry.costprice", "=", costPriceNum);
	    DynamicObjectCollection priceSchemes = QueryServiceHelper.query("cal_pricescheme", "number", priceSchemeFilter.toArray());
	    Set<String> priceSchemeNums = new HashSet(16);
	    for (DynamicObject dynamicObject : priceSchemes) {
	      priceSchemeNums.add(dynamicObject.getString("number"));
	    }
	    if (!priceSchemeNums.isEmpty()) {
	      String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许修改业务对象。", "CostPricePlugin_4", "fi-cal-formplugin", new Object[0]), new Object[] { String.join(",", priceSchemeNums) });
	      throw new KDBizException(msg);
	    }
	  }
	}
