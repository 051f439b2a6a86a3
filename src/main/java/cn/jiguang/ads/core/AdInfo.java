/*
 * A plain holder whose fields callers set directly. Only status has a setter, which returns the
 * same object, and toString prints every field for logs.
 */
package cn.jiguang.ads.core;

/**
 * Who an ad is: what every report about it carries.
 */
public class AdInfo {
    public String id;
    public String sequence;
    // 广告位名称
    public String codeName;
    // 广告位ID
    public String adPositionId;
    // 0-SDK 1-开发者
    public int renderType;
    public int status;

    public String getId() {
        return id;
    }

    public String getSequence() {
        return sequence;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public int getRenderType() {
        return renderType;
    }

    /**
     * Returns this so a status can be set inline where the info is passed on.
     */
    public AdInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null, or 0 for the ints.
        return "{id=" + id + ", sequence=" + sequence + ", codeName=" + codeName + ", adPositionId=" + adPositionId
                + ", renderType=" + renderType + ", status=" + status + "}";
    }
}
