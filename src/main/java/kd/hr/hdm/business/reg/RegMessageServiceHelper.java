/*
 * Sends, retracts and deletes message-center notices for the regularization flow. The main
 * sendMessageNotice builds a message record for the employee file entity, with the caller's
 * content URL and a fixed mobile page. It lets an extension plugin change the message and then
 * sends it. The deprecated overloads only turn a single user into a list and a plain tag into a
 * LocaleString before delegating.
 */
package kd.hr.hdm.business.reg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hdm.business.reg.IProbationMessageNoticeService;

public class RegMessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RegMessageServiceHelper.class);

    @Deprecated
    public static long sendMessageNotice(String contentUrl, Long userId, String messageTemplateNumber, long bizDataId, String tag) {
        return sendMessageNotices(contentUrl, Collections.singletonList(userId), messageTemplateNumber, bizDataId, tag);
    }

    @Deprecated
    public static long sendMessageNotices(String contentUrl, List<Long> userIds, String messageTemplateNumber, long bizDataId, String tag) {
        return sendMessageNotice(contentUrl, userIds, messageTemplateNumber, bizDataId, new LocaleString(tag));
    }

    /**
     * Sends a message notice to the given users.
     *
     * @param contentUrl            content URL of the message
     * @param userIds               receiving user ids
     * @param messageTemplateNumber message template number
     * @param bizDataId             business data id
     */
    public static long sendMessageNotice(String contentUrl, List<Long> userIds, String messageTemplateNumber, long bizDataId, LocaleString tag) {
        String client = UrlService.getDomainContextUrl();
        StringBuilder mobUrl = new StringBuilder(client);
        // Adds a slash only when the context URL lacks one, so the mobile page path is never glued
        // to the last path segment.
        if (!client.trim().endsWith("/")) {
            mobUrl.append('/');
        }
        // Every notice has the same mobile target, whatever the desktop contentUrl is.
        mobUrl.append("mobile.html?form=").append("hdm_appdisable");

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobUrl.toString());
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTemplateNumber(messageTemplateNumber);
        messageInfo.setEntityNumber("hspm_ermanfile");
        messageInfo.setBizDataId(bizDataId);
        // Logged before the plugin runs, so the entry may differ from what is actually sent if a
        // plugin edits the message.
        LOGGER.info("sendMessageNotice param: {}", messageInfo);
        HRPluginProxy<IProbationMessageNoticeService> pluginProxy = new HRPluginProxy<>(null, IProbationMessageNoticeService.class, "kd.sdk.hr.hdm.business.reg.IProbationMessageNoticeService", null);
        // The plugin gets the same MessageInfo instance that is sent afterwards, so any field it
        // changes takes effect on send.
        pluginProxy.callReplace(plugin -> {
            plugin.setMessageInfo(messageInfo);
            return null;
        });

        // Returns the id assigned by the message center, which callers keep for a later
        // retractMessage or deleteMessage.
        long messageId = MessageCenterServiceHelper.sendMessage(messageInfo);
        LOGGER.info("sendMessageNotice response: {}", messageId);
        return messageId;
    }

    public static void retractMessage(Long messageId) {
        MessageCenterServiceHelper.retractMessage(messageId);
    }

    public static void deleteMessage(Long messageId) {
        // The delete call takes a list of ids, so the single id is wrapped in one.
        List<Object> msgIds = new ArrayList<>();
        msgIds.add(messageId);
        MessageCenterServiceHelper.deleteMessage(msgIds);
    }

}
