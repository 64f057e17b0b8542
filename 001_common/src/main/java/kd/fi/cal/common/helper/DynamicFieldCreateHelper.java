/*
 * Builds a dynamic list of decimal columns for cost sub-elements and keeps it cached for the page.
 * For each sub-element two DecimalElement items are made. cacheEntryElement wraps them in an
 * EntryElement and stores it both Base64-serialized in the page cache and as a live object in the
 * thread cache, before the view builds it. getEntryElement reads from the thread cache first, then
 * the page cache, and creates an empty element when neither holds one.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.cal.common.metadata.DecimalElement;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;

public class DynamicFieldCreateHelper {

    public static void dynAddElementCostFields(DynamicObjectCollection costSubElements, IFormView view, String entity, DynamicObject currency) {

        List<Element> elementList = new ArrayList(16);

        for (DynamicObject costSubElement : costSubElements) {
            DynamicObject item = costSubElement.getDynamicObject("fbasedataid");
            // Keys are the lower-cased number plus a suffix, so a sub-element numbered "MAT01"
            // yields "mat01_unitcost" and "mat01_cost". Unit cost uses the currency's price
            // precision, cost its amount precision.
            String number = item.getString("number").toLowerCase();
            String name = item.getString("name");

            String unitDisplayName = String.format(ResManager.loadKDString("%s子要素单位实际成本","DynamicFieldCreateHelper_0","fi-cal-common",new Object[0]), name);
            DecimalElement unitCostElement = new DecimalElement(number + "_unitcost", unitDisplayName, currency.getInt("priceprecision"));
            elementList.add(unitCostElement);
            String costDisplayName = String.format(ResManager.loadKDString("%s子要素实际成本","DynamicFieldCreateHelper_1","fi-cal-common",new Object[0]), name);
            DecimalElement costElement = new DecimalElement(number + "_cost", costDisplayName, currency.getInt("amtprecision"));
            elementList.add(costElement);
        }

        IPageCache pageCache = view.getPageCache();
        // Must run before build, because getEntryElement then returns this same element from the
        // thread cache.
        cacheEntryElement(elementList, pageCache, entity);//把要素字段存到页面缓存中

        DynamicFieldCreateHelper.getEntryElement(pageCache, entity).build(view);
        view.getModel().setDataChanged(false);//把数据修改状态设成false免得页面修改状态一直是true一直提示是否放弃当前修改
    }

    public static EntryElement getEntryElement(IPageCache pageCache, String entity) {

        // With nothing in the page cache, an empty element list is cached, so building it adds no
        // columns.
        String elements = pageCache.get("entry_element");
        if (null == elements) {
            List<Element> elementList = new ArrayList(16);
            return cacheEntryElement(elementList, pageCache, entity);//将要素字段设置到本地缓存
        } else {
            // The thread cache is checked first so the Base64 text is decoded at most once per
            // thread; its key does not include the entity.
            EntryElement entryElement = (EntryElement) ThreadCache.get("entryElement");
            if (entryElement == null) {
                entryElement = (EntryElement) SerializationUtils.deSerializeFromBase64(elements);//从本地缓存获取要素字段
                ThreadCache.put("entryElement", entryElement);
            }
            return entryElement;
        }
    }

    public static EntryElement cacheEntryElement(List<Element> elementList, IPageCache pageCache, String entity) {
        EntryElement entryElement = new EntryElement("entryentity", entity);
        entryElement.setItems(elementList);
        String s = SerializationUtils.serializeToBase64(entryElement);
        //页面缓存
        pageCache.put("entry_element", s);
        //线程缓存
        ThreadCache.put("entryElement", entryElement);
        return entryElement;
    }
}
