/*
 * Turns flexible auxiliary-property ids into readable "typeName;valueName" text. It reads each
 * id's stored JSON from bd_flexauxprop, collects the JSON keys as type flex fields and the numeric
 * values as value ids, and looks up type names and value sources in bd_auxproperty. It then
 * queries each value-source entity for value names and builds one string per id. The number of
 * queries is two plus one per distinct value source, however many ids are passed.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CalAuxValueHelper {
    private static final Log logger = LogFactory.getLog(CalAuxValueHelper.class);

    /**
     * Returns, for each id in auxptyIds, "typeName;valueName" pairs joined by ';'. An id with no
     * stored value, or whose stored JSON has no keys, gets no entry.
     */
    public static Map<Long, String> getAuxValueNameMap(Set<Long> auxptyIds) {

        Map<Long, String> auxValueNameMap = new HashMap<>(16);

        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", "in", auxptyIds)});

        // The first pass fills these: the flex-field keys, the numeric value ids, and the raw JSON
        // per id, which the final pass parses again.
        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);
        Map<Long, String> auxptyMap = new HashMap<>(16);

        for (DynamicObject aux : auxPropObj) {

            if (StringUtils.isEmpty(aux.getString("value")))
                continue;
            JSONObject value = (JSONObject) JSON.parse(aux.getString("value"));

            for (Map.Entry<String, Object> val : value.entrySet()) {
                auxptyTypes.add(val.getKey());
                try {
                    // A value that does not parse as a long is logged and not collected, but its
                    // key is still kept as a type.
                    auxptyValue.add(Long.parseLong(val.getValue().toString()));
                } catch (Exception e) {
                    WriteLogHelper.writeErrorLog(logger, CalAuxValueHelper.class.getSimpleName()+"-getAuxValueNameMap", e);
                }
                auxptyMap.put(aux.getLong("id"), aux.getString("value"));
            }
        }

        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name,valuesource", new QFilter[]{new QFilter("flexfield", "in", auxptyTypes)});

        Map<String, String> typeNameMap = new HashMap<>(16);
        Set<String> valuesourceSet = new HashSet<>(16);
        for (DynamicObject aux : auxProptys) {
            typeNameMap.put(aux.getString("flexfield"), aux.getString("name"));

            String valuesource = aux.getString("valuesource");
            // Blank value sources are dropped, so those types get a name but no value lookup.
            if (!StringUtils.isBlank(valuesource))
                valuesourceSet.add(valuesource);
        }

        Map<Long, String> auxpValueMap = new HashMap<>(16);

        for (String valuesource : valuesourceSet) {
            // Every collected value id is sent to every value-source entity, and all hits go into
            // one map keyed by id alone.
            DynamicObjectCollection auxProptyValues = QueryServiceHelper.query(valuesource, "id,name", new QFilter[]{new QFilter("id", "in", auxptyValue)});

            for (DynamicObject aux : auxProptyValues) {
                auxpValueMap.put(aux.getLong("id"), aux.getString("name"));
            }
        }

        for (Long auxpropId : auxptyIds) {
            String auxValueStr = auxptyMap.get(auxpropId);
            JSONObject value = (JSONObject) JSON.parse(auxValueStr);
            if (value == null)
                continue;

            StringBuilder auxStr = new StringBuilder();

            for (Map.Entry<String, Object> val : value.entrySet()) {

                try {
                    auxStr.append(typeNameMap.get(val.getKey())).append(';').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');

                } catch (Exception e) {
                    // When the value is not numeric, the type name and ';' are already appended,
                    // so the raw value follows them.
                    auxStr.append(val.getValue());
                    auxStr.append(";");
                    WriteLogHelper.writeErrorLog(logger, CalAuxValueHelper.class.getSimpleName() + "-getAuxValueNameMap", e);
                }
            }

            String auxStrss = null;
            if (auxStr.length() > 0) {
                // Strips the trailing ';'. For {"f1":"100"} with type name Color and value name
                // Red, the builder holds Color;Red; and the stored text is Color;Red.
                auxStrss = auxStr.substring(0, auxStr.length() - 1);
            }
            auxValueNameMap.put(auxpropId, auxStrss);
        }

        return auxValueNameMap;
    }

}
