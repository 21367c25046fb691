// Stand-in for the platform class kd.hr.hpfs.business.perchg.bizentity.PerChgParam: the person-change request sent over MQ (old route).
package kd.hr.hpfs.business.perchg.bizentity;

import java.util.List;

public class PerChgParam {

    private String appId;
    private long userId;
    private List<PerChgBizInfo> bizInfoList;
    private String resultCallBackQueue;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }
}
