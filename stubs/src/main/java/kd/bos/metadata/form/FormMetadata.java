// Stand-in for the platform class kd.bos.metadata.form.FormMetadata: the designer metadata of a form: its control
// appearances (already built from its entity, so binding the entity's metadata changes nothing).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
    }
}
