/*
 * Saves flex aux property values, aux property definitions and one assistant-data record. It then
 * checks that CalAuxValueHelper.getAuxValueNameMap gives each id a "name;value" text built from
 * the property's name and its resolved value.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalAuxValueHelperTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void namesEachAuxPropertyValueByItsTypeAndSource() {
        // Each value JSON maps a flex field to a raw value; id 3 holds an empty object.
        save("bd_flexauxprop", 1L, "value", "{\"f1\":\"100\"}");
        save("bd_flexauxprop", 2L, "value", "{\"f2\":\"big\"}");
        save("bd_flexauxprop", 3L, "value", "{}");
        // Color reads its values from bos_assistantdata_detail, so raw "100" is shown as that
        // record's name, Red. Size has a blank value source, so raw "big" is used as it is.
        save("bd_auxproperty", 11L, "flexfield", "f1", "name", "Color", "valuesource", "bos_assistantdata_detail");
        save("bd_auxproperty", 12L, "flexfield", "f2", "name", "Size", "valuesource", " ");
        save("bos_assistantdata_detail", 100L, "name", "Red");

        // Id 3, with no fields, and id 4, which was never saved, are both left out of the map
        // instead of mapping to empty text.
        Map<Long, String> names = CalAuxValueHelper.getAuxValueNameMap(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)));

        Map<Long, String> expected = new HashMap<>();
        expected.put(1L, "Color;Red");
        expected.put(2L, "Size;big");
        assertEquals(expected, names);
    }

    /**
     * Builds and saves a record from alternating field names and values under the given id.
     */
    private static void save(String entity, Long id, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
