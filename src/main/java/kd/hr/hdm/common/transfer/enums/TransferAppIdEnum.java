package kd.hr.hdm.common.transfer.enums;

/**
 * Application ids of the transfer pages.
 */
public enum TransferAppIdEnum {
    hdm("hdm");

    public final String appId;

    TransferAppIdEnum(String appId) {
        this.appId = appId;
    }
}
