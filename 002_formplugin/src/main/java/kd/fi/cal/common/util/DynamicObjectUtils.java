/*
 * Flattens bills into nested maps of plain values and rebuilds them, so bills can travel as JSON
 * background-task parameters. dycsToMaps walks each bill through dycToMap. It keeps the listed
 * fields, reduces basedata to its primary key and keeps only the entries that holdsEntry finds on
 * the path to a requested entry key. mapsToDycs reverses this with mapToDyc, and toPropertyValue
 * restores dates and decimals from the entity's field types. Both directions must be given the
 * same fields set.
 */
package kd.fi.cal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据数据与可序列化的Map互转，用于把单据通过后台任务参数传递
 */
public class DynamicObjectUtils {

    /**
     * 单据转为Map：只保留fields中的字段，基础资料取其id；分录以分录标识为键，值为各行Map的列表。
     * Only the entries named in entryKeys, and the entries that hold them, are carried, e.g.
     * {"subentryentity"} carries entryentity together with its subentryentity rows.
     */
    public static List<Map<String, Object>> dycsToMaps(DynamicObject[] dycs, Set<String> fields, String[] entryKeys) {
        // Output order matches the input array; entryKeys must be non-null.
        List<Map<String, Object>> maps = new ArrayList<>(dycs.length);
        List<String> entryKeyList = Arrays.asList(entryKeys);
        for (DynamicObject dyc : dycs) {
            maps.add(dycToMap(dyc, fields, entryKeyList));
        }
        return maps;
    }

    /**
     * dycsToMaps的逆过程：按实体新建单据并填入Map中fields范围内的字段及分录行。The maps hold only the
     * entries that dycsToMaps carried for the same entryKeys, so every list in them is rebuilt.
     */
    public static Object[] mapsToDycs(List<Map<String, Object>> maps, String entity, Set<String> fields, String[] entryKeys) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // One name-to-property map serves the header and every entry row, so each value is
        // converted by the property found under its bare name.
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Object[] dycs = new Object[maps.size()];
        for (int i = 0; i < maps.size(); i++) {
            DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(entity);
            mapToDyc(maps.get(i), dyc, fields, allFields);
            dycs[i] = dyc;
        }
        return dycs;
    }

    private static Map<String, Object> dycToMap(DynamicObject dyc, Set<String> fields, List<String> entryKeys) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        // The same fields set applies at every depth, so a listed name is kept in the header and
        // in entry rows alike.
        for (IDataEntityProperty property : dyc.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty) {
                // An entry that holds no requested key is dropped together with all its rows.
                if (holdsEntry((ICollectionProperty) property, entryKeys)) {
                    List<Map<String, Object>> rows = new ArrayList<>(16);
                    for (DynamicObject row : dyc.getDynamicObjectCollection(name)) {
                        rows.add(dycToMap(row, fields, entryKeys));
                    }
                    // An entry with no rows becomes an empty list, which mapToDyc turns into an
                    // empty collection.
                    map.put(name, rows);
                }
            } else if (fields.contains(name)) {
                Object value = dyc.get(name);
                // Basedata keeps only its primary key; a null value is stored as null.
                map.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }

    /**
     * 分录本身在entryKeys中，或其下级分录在entryKeys中
     */
    private static boolean holdsEntry(ICollectionProperty entry, List<String> entryKeys) {
        // Example: with {"subentryentity"}, entryentity is not listed, but its item type has
        // subentryentity, which is, so it returns true.
        if (entryKeys.contains(entry.getName())) {
            return true;
        }
        // With no item type, only the name match above can succeed.
        IDataEntityType itemType = entry.getItemType();
        if (itemType != null) {
            for (IDataEntityProperty property : itemType.getProperties()) {
                if (property instanceof ICollectionProperty && holdsEntry((ICollectionProperty) property, entryKeys)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void mapToDyc(Map<String, Object> map, DynamicObject dyc, Set<String> fields,
            Map<String, IDataEntityProperty> allFields) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // dycToMap produces lists only for entries, so each list is read as a list of row
            // maps.
            if (value instanceof List) {
                DynamicObjectCollection rows = dyc.getDynamicObjectCollection(name);
                for (Object rowMap : (List<Object>) value) {
                    // Rows are appended in map order to the new bill's collection, and each row
                    // gets its own fields filled by recursion.
                    mapToDyc((Map<String, Object>) rowMap, rows.addNew(), fields, allFields);
                }
            } else if (fields.contains(name)) {
                dyc.set(name, toPropertyValue(allFields.get(name), value));
            }
        }
    }

    /**
     * JSON gives dates as milliseconds and whole amounts as integers; they are turned back into the
     * property's type.
     */
    private static Object toPropertyValue(IDataEntityProperty property, Object value) {
        // Values whose property is unknown, and all non-numeric values, pass through unchanged.
        if (property == null || !(value instanceof Number)) {
            return value;
        }
        Class<?> type = property.getPropertyType();
        if (Date.class.equals(type)) {
            // Example: 1700000000000 becomes the Date at that millisecond.
            return new Date(((Number) value).longValue());
        }
        if (BigDecimal.class.equals(type) && !(value instanceof BigDecimal)) {
            // Converting through toString keeps the decimal text, e.g. Integer 5 becomes 5 and
            // Double 1.5 becomes 1.5.
            return new BigDecimal(value.toString());
        }
        // Other numbers, such as Long primary keys, pass through as they are.
        return value;
    }
}
