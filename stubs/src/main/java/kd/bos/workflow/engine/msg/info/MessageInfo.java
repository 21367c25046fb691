// Stand-in for the platform class kd.bos.workflow.engine.msg.info.MessageInfo: the fields of a message-centre message.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Only setters are kept here, so values that are set can be read back only through toString; the
 * platform class also has getters for these fields.
 */
public class MessageInfo {
    private String type;
    private String contentUrl;
    private String mobContentUrl;
    private List<Long> userIds;
    private long senderId;
    private Date sendTime;
    private LocaleString messageTag;
    private String pubaccNumber;
    private String operation;
    private String templateNumber;
    private String entityNumber;
    private long bizDataId;

    public void setType(String type) { this.type = type; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public void setSenderId(long senderId) { this.senderId = senderId; }
    public void setSendTime(Date sendTime) { this.sendTime = sendTime; }
    public void setMessageTag(LocaleString messageTag) { this.messageTag = messageTag; }
    public void setPubaccNumber(String pubaccNumber) { this.pubaccNumber = pubaccNumber; }
    public void setOperation(String operation) { this.operation = operation; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public void setBizDataId(long bizDataId) { this.bizDataId = bizDataId; }

    @Override
    public String toString() {
        return "MessageInfo{template=" + templateNumber + ", entity=" + entityNumber + ", bizDataId=" + bizDataId
                + ", userIds=" + userIds + ", tag=" + messageTag + ", contentUrl=" + contentUrl + "}";
    }
}
