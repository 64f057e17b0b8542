/*
 * Passes inventory-costing actions on business bills either asynchronously, by publishing them
 * through PublishMqContext, or synchronously, by running CalProcessHandle and returning a map from
 * bill id to error message. The id-based doService chooses which fields to load for the action. It
 * then hands the loaded bills to the array-based doService, except for write-off actions, which go
 * to WfHelper and load nothing. Both the asynchronous and synchronous paths first run
 * filterStopSycBill, which only acts on audit and unaudit. Synchronous calls also force "noretry"
 * into the parameters and pass the handler's errors through filterErrorInfo.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.CalProcessHandle;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.mservice.mq.PublishMqContext;

/**
 * 库存核算接口实现
 */
public class CalBizServiceImpl  extends AbstractService{

	public CalBizServiceImpl() {
		// The type set here is read back through getServiceType by the MQ publish context and by
		// the stop-sync filter.
		setServiceType("B");
	}

	public Map doService(String actionName, Map paramsMap, DynamicObject[] bizBills) throws Exception {
		
		// Stopped bills are removed before publishing, so they are never queued; only audit and
		// unaudit are filtered here.
		bizBills = filterStopSycBill(actionName,paramsMap,bizBills);

		// 通过消息队列异步发布
		PublishMqContext mqPublishContext = new PublishMqContext(actionName, paramsMap, bizBills, getServiceType());
		mqPublishContext.publish();
		// The asynchronous path always returns null, so callers get no per-bill result from it.
		return null;
	}
	
	@Override
	public Map doService(String actionName, Map paramsMap, Set<Long> bizBillIds, String entityNumber) throws Exception
	{
		StringBuilder selects = new StringBuilder();
		
		// The flag also covers RESYNC, so resync loads the same field list as audit, although
		// filterStopSycBill does not filter resync.
		boolean isAuditOrUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actionName)
				|| ActionEnum.AUDIT.getValue().equals(actionName)
				|| ActionEnum.RESYNC.getValue().equals(actionName);
		boolean isWF = ActionEnum.PUR_WRITEOFF.getValue().equals(actionName) || ActionEnum.SALE_WRITEOFF.getValue().equals(actionName);
		
		// 审核、反审核、重新同步时的选择字段
		if (isAuditOrUnAudit) {
			// The main-org field name comes from entity metadata and is appended last without a
			// trailing comma, which closes the comma-separated select list.
			String orgName = MetadataServiceHelper.getDataEntityType(entityNumber).getMainOrg();
			selects.append("id").append(",");
			selects.append("billno").append(",");
			selects.append("billstatus").append(",");
			selects.append("auditor").append(",");
			selects.append("modifytime").append(",");
			selects.append("auditdate").append(","); 
			String bizTimeName = "biztime" ;
			String bookDateName = "bookdate" ;
			// biztime and bookdate are added only when the entity declares them, so the same list
			// serves entities with or without these fields.
			boolean isContainBizDate = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(bizTimeName);
			boolean isContainBookDate = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(bookDateName);
			if(isContainBizDate){selects.append(bizTimeName).append(",");}
			if(isContainBookDate){selects.append(bookDateName).append(",");}
			selects.append(orgName);
		}else {
			if(isWF)
			{
				// 核销算成本工作流处理
				WfHelper wfhelper = new WfHelper();
				// Write-off actions end here, before any bill is loaded or stop-sync filtered.
				wfhelper.invokeBatchWfByIds(actionName,entityNumber,bizBillIds);
				return null;
			}
			
			//如果是重估，就特殊处理
			if(ActionEnum.REESTIMATE.getValue().equals(actionName))
			{
				String orgInfo = "id,org,entry.id,entry.e_srcbillid,isadjust,billno,bookdate,bizdate" ;
				selects.append(orgInfo);
			}
		}
		
		DynamicObject [] bizBills = null;
		
		// An empty select list means the action is not audit, unaudit, resync, reestimate or
		// write-off, and the whole entity is then loaded by id.
		if(selects.length()>0){
			bizBills = BusinessDataServiceHelper.load(entityNumber, selects.toString(), new QFilter("id", "in", bizBillIds).toArray());
		}else{
			bizBills = BusinessDataServiceHelper.load(bizBillIds.toArray() ,MetadataServiceHelper.getDataEntityType(entityNumber));
		}
		// The nested call's return value is discarded, and this overload also returns null.
		doService(actionName,paramsMap,bizBills);
		
		return null;
	}

	/**
	 * 同步调用
	 */
	@Override
	public Map doServiceSync(String actionName, Map paramsMap, DynamicObject[] bizBills) throws Exception {
		Map result = invokeCalService(actionName, paramsMap, bizBills);
		return result;
	}
	
	
	/**
	 * 同步调用，传入参数为：
	 * action1,param1,dataEntities1
	 * action2,param2,dataEntities2
	 */
	@Override
	public Map doServiceSync(List<Object[]> syncParams) throws Exception {
		
		Map<Long, String> result = new HashMap<>(16);
		
		// A null or empty batch list gives an empty map, not null.
		if(syncParams==null || syncParams.isEmpty())
		{
			return result;
		}
		
		// Each element must hold the action name, the parameter map and a DynamicObject[] at
		// indexes 0, 1 and 2. putAll lets a later batch overwrite an earlier message for the same
		// bill id.
		for(Object[] objs : syncParams)
		{
			String actionName = (String) objs[0];
			Map paramsMap = (Map) objs[1] ;
			DynamicObject[] bizBills = (DynamicObject[])objs[2];
			result.putAll(invokeCalService(actionName, paramsMap, bizBills));
		}
		return result;
	}
	
	/**
	 * 同步调用
	 */
	private Map<Long,String> invokeCalService(String actionName, Map paramsMap, DynamicObject[] bizBills)
	{
		bizBills = filterStopSycBill(actionName,paramsMap,bizBills);
		
		Map<Long,String> result = new HashMap<>(16);
		if(paramsMap==null)
		{
			// A null map is replaced so the put below cannot fail; a caller's non-null map is
			// itself modified.
			paramsMap = new HashMap<>(16) ;
		}
		paramsMap.put("noretry", "TRUE");
        CalProcessHandle calProcessHandle = new CalProcessHandle(actionName, paramsMap, bizBills);
        calProcessHandle.handle();
        // The empty result map is filled only when the parameter is on; otherwise the handler's
        // own result map is returned.
        result =filterErrorInfo(result,calProcessHandle);
        return result ;
	}
	
	/**
	 * 过滤停止同步业务单据
	 */
	private DynamicObject[] filterStopSycBill(String actionName, Map paramsMap, DynamicObject[] bizBills){
		
		boolean isAuditOrUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actionName)
				|| ActionEnum.AUDIT.getValue().equals(actionName);
		
		if(isAuditOrUnAudit){
			
			StopSyncBizBillHelper stophelper = new StopSyncBizBillHelper("inv");
			bizBills = stophelper.doStop4Inv(actionName,paramsMap,bizBills,getServiceType());
		}
		return bizBills;
	}

	/**
	 * 过滤错误信息
	 */
	private Map<Long, String> filterErrorInfo(Map<Long,String> result,CalProcessHandle calProcessHandle)
	{
		// The INV0005 parameter is read again on every synchronous call.
		boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
		if(!isBizFinInt)
		{
			// 参数未开启时直接返回处理结果
			return calProcessHandle.getResult();
		}
		
		// 参数开启时忽略错误类型为5的错误
		Map<Long, ErrorMsg> errorBillIdMsgMap = calProcessHandle.getErrorBillIdMsgMap();
		for (Map.Entry<Long, ErrorMsg> errBillIdMsgEnt : errorBillIdMsgMap.entrySet()) {
			Long key = errBillIdMsgEnt.getKey();
			ErrorMsg error = errBillIdMsgEnt.getValue();
			// Errors of type "5" are dropped. For example, errors {101: type "5", 102: type "2"}
			// give {102: message}.
			if (isBizFinInt && "5".equals(error.getErrorType())) {
				continue;
			}
			result.put(key, error.getErrorMsg());
		}
        
        return result ;
	}
	
}
