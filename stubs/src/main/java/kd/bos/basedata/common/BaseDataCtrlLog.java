// Host stand-in: BaseDataCtrlLog, one entry of the base-data control log.
package kd.bos.basedata.common;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class BaseDataCtrlLog {
    private final String appNumber;
    private final String entity;
    private final String opName;
    private final long orgId;
    private final String description;
    private String opKey;
    private String opShowName;
    private String keyWord;
    private MultiLangEnumBridge multiLangDesc;

    public BaseDataCtrlLog(String appNumber, String entity, String opName, long orgId, String description) {
        this.appNumber = appNumber;
        this.entity = entity;
        this.opName = opName;
        this.orgId = orgId;
        this.description = description;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getEntity() {
        return entity;
    }

    public String getOpName() {
        return opName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getDescription() {
        return description;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpShowName() {
        return opShowName;
    }

    public void setOpShowName(String opShowName) {
        this.opShowName = opShowName;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setArgs(String[] args) {
    }

    public void setMultiLangDesc(MultiLangEnumBridge multiLangDesc) {
        this.multiLangDesc = multiLangDesc;
    }

    public void setOpNameBridge(MultiLangEnumBridge opNameBridge) {
        this.opShowName = opNameBridge == null ? null : opNameBridge.loadKDString();
    }
}
