// Stand-in for the platform class kd.bos.metadata.entity.commonfield.Field: a field in the designer metadata, with
// its id, key and features (the designer options have no effect here).
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.entity.Features;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String key;
    private Features features;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMustInput(boolean mustInput) {
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }
}
