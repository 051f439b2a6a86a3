/*
 * Carries the message id that a transfer operation reports against, set once at construction.
 */
package cn.jiguang.ads.core;

/**
 * The payload of a transfer: the message it belongs to.
 */
public class TransferData {
    public final String messageId;

    public TransferData(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
