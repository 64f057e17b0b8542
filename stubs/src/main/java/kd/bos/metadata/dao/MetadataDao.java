// Stand-in for the platform class kd.bos.metadata.dao.MetadataDao: reads a form's designer metadata. Here the
// metadata id of an entity is its number, and the runtime metadata is built from the entity's type
// (EntityMetadataCache): the form's items are one EntryAp per entry, with one column per entry property, leaving out
// the properties registered at runtime (dbIgnore).
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            return new EntityMetadata();
        }
        FormMetadata form = new FormMetadata();
        for (Map.Entry<String, EntityType> entry : EntityMetadataCache.getDataEntityType(id).getAllEntities().entrySet()) {
            if (!(entry.getValue() instanceof EntryType)) {
                continue;
            }
            EntryAp entryAp = new EntryAp();
            entryAp.setKey(entry.getKey());
            for (IDataEntityProperty p : entry.getValue().getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                    continue;
                }
                Field field = p instanceof DecimalProp ? new DecimalField() : p instanceof TextProp ? new TextField()
                        : p instanceof BasedataProp ? new BasedataField() : new Field();
                field.setId(p.getName());
                field.setKey(p.getName());
                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setId(p.getName());
                fieldAp.setKey(p.getName());
                fieldAp.setName(p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(p.getName()));
                fieldAp.setField(field);
                entryAp.getItems().add(fieldAp);
            }
            form.getItems().add(entryAp);
        }
        return form;
    }
}
