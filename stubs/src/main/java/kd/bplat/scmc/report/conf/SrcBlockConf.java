// Stand-in for the platform class kd.bplat.scmc.report.conf.SrcBlockConf: one source block of a report configuration — the entity it reads, its filter, how report columns map to source columns, default values and the block's transforms.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SrcBlockConf {

    private String srcEntity;

    private String type;

    private QFilter dataFs;

    /**
     * Report column to source column.
     */
    private Map<String, String> repoColSrcColMap = new HashMap<>();

    /**
     * Report column to the full property path read from the source entity, e.g. entryid to
     * entry.id. It wins over repoColSrcColMap when both name a column.
     */
    private Map<String, String> repoColFullSrcColMap = new HashMap<>();

    /**
     * Values of the report columns that the block does not map.
     */
    private Map<String, Object> defVals = new HashMap<>();

    private final List<IDataXTransform> dataTransform = new ArrayList<>();

    private boolean allowNotMatch;

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }

    public void setRepoColSrcColMap(Map<String, String> repoColSrcColMap) {
        this.repoColSrcColMap = repoColSrcColMap;
    }

    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public void setRepoColFullSrcColMap(Map<String, String> repoColFullSrcColMap) {
        this.repoColFullSrcColMap = repoColFullSrcColMap;
    }

    public Map<String, Object> getDefVals() {
        return defVals;
    }

    public void setDefVals(Map<String, Object> defVals) {
        this.defVals = defVals;
    }

    /**
     * The block's transforms, run in order on the block's data; the list is live.
     */
    public List<IDataXTransform> getDataTransform() {
        return dataTransform;
    }

    public void setAllowNotMatch(boolean allowNotMatch) {
        this.allowNotMatch = allowNotMatch;
    }
}
