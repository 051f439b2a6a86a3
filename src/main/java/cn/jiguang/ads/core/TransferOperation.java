/*
 * Base for one transfer step, holding a type code and a payload; the setters return this so calls
 * can be chained, as DeepLinkTransferInfo's setters are.
 */
package cn.jiguang.ads.core;

abstract public class TransferOperation {
    public int type;
    public TransferData payload;

    public TransferOperation setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public TransferData getPayload() {
        return payload;
    }

    public TransferOperation setPayload(TransferData payload) {
        this.payload = payload;
        return this;
    }
}
