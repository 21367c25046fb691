/*
 * Supports regularization detail pages in three ways. It re-sends reminder notices for inquiry or
 * exam details, picks result label icons by status and language, and resets a schedule entry's
 * status. Both reminder methods run the same steps: load the detail, delete its previous message,
 * rebuild the reply URL, choose a template, and send a new notice. The template depends on whether
 * the recipient is the employee's own user. The single instance is shared through getInstance.
 */
package kd.hr.hdm.business.reg;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;

public class RegDetailInfoHelper {
    private static final Log LOGGER = LogFactory.getLog(RegDetailInfoHelper.class);

    /**
     * Holder idiom: the instance is built on first access to getInstance, and class initialization
     * keeps that creation thread-safe.
     */
    private static class RegDetailInfoHelperHolder {
        private static final RegDetailInfoHelper INSTANCE = new RegDetailInfoHelper();

    }

    private RegDetailInfoHelper() {
    }

    public final static RegDetailInfoHelper getInstance() {
        return RegDetailInfoHelper.RegDetailInfoHelperHolder.INSTANCE;
    }

    /**
     * 催办问询
     * @param detailsId 问询详情id
     * @param ermanFileId 人员档案id
     * @return 新发送的消息id，详情不存在时为0
     */
    public Long urgeRegAsk(String detailsId, Long ermanFileId){
        // Long.valueOf throws NumberFormatException when detailsId is not numeric. The lookup is
        // by primary key, so a missing row yields 0 below.
        DynamicObject askDetailsObject = RegAskServiceHelper.DETAILS_SERVICE_HELPER.queryOne("message,person,bemployee,askperson",Long.valueOf(detailsId));
        if (askDetailsObject == null){
            return 0L;
        }
        Long messageId = askDetailsObject.getLong("message");
        // The earlier notice is removed before the new one is sent, so the recipient keeps only
        // the latest reminder.
        RegMessageServiceHelper.deleteMessage(messageId);
        Long personId = askDetailsObject.getLong("person.id");
        Long askPersonId = askDetailsObject.getLong("askperson.id");
        Long detailId = askDetailsObject.getLong("id");
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hdm_regaskreply&detailId=" + detailId + "&ermanfile=" + ermanFileId;
        String messageTemplateNumber = "hdm_regask_other_urge";
        // queryUserIdMap maps the person id to a user id. If the inquired user is the employee's
        // own user, the "yourself" template replaces the default. A person missing from the map
        // compares as unequal and keeps the "other" template.
        Map<Long, Long> userIdMap = RegPeronalBillHelper.getInstance().queryUserIdMap(Collections.singletonList(personId));
        if (askPersonId.equals(userIdMap.get(personId))) {
            messageTemplateNumber = "hdm_regask_yourself_urge";
        }
        LocaleString tag = ResManager.getLocaleString("转正问询", "RegDetailInfoHelper_2", "hr-hdm-business");
        // The returned id is that of the new notice; the detail row itself is not updated here.
        return RegMessageServiceHelper.sendMessageNotice(contentUrl, Collections.singletonList(askPersonId), messageTemplateNumber, ermanFileId, tag);
    }

    /**
     * 考评催办
     * @param detailsId 考评详情id
     * @param ermanFileId 人员档案id
     * @return 新发送的消息id，详情不存在时为0
     */
    public Long urgeRegExam(String detailsId, Long ermanFileId){
        // Mirrors urgeRegAsk, using the exam details, the examperson field and the exam reply
        // form.
        DynamicObject examDetailsObject = RegExamServiceHelper.DETAILS_SERVICE_HELPER.queryOne("message,person,bemployee,examperson",Long.valueOf(detailsId));
        if (examDetailsObject == null){
            return 0L;
        }
        Long messageId = examDetailsObject.getLong("message");
        RegMessageServiceHelper.deleteMessage(messageId);
        Long personId = examDetailsObject.getLong("person.id");
        Long examPersonId = examDetailsObject.getLong("examperson.id");
        Long detailId = examDetailsObject.getLong("id");
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hdm_regexamreply&detailId=" + detailId + "&ermanfile=" + ermanFileId;
        String messageTemplateNumber = "hdm_regexam_other_urge";
        Map<Long, Long> userIdMap = RegPeronalBillHelper.getInstance().queryUserIdMap(Collections.singletonList(personId));
        // Picks the "yourself" exam template only when the exam person's id equals the user id
        // mapped from the employee's person.
        if (examPersonId.equals(userIdMap.get(personId))) {
            messageTemplateNumber = "hdm_regexam_yourself_urge";
        }
        LocaleString tag = ResManager.getLocaleString("转正考评", "RegDetailInfoHelper_9", "hr-hdm-business");
        return RegMessageServiceHelper.sendMessageNotice(contentUrl, Collections.singletonList(examPersonId), messageTemplateNumber, ermanFileId, tag);
    }

    /**
     * Returns a PC label path for ALREADY_REGED or REJECT_REG, and null for any other status.
     * en_US switches to the 116x112 images. Example: REJECT_REG under en_US gives
     * "/icons/pc/label/hr_zzbtgyw_116_112.png".
     */
    public String getTrialPeriodResultImageWeb(String regStatus){
        String imageUrl = null;
        Lang lang = RequestContext.get().getLang();
        if (RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regStatus)){
            imageUrl = "/icons/pc/label/hr_zztg_130_120.png";
            if (Lang.en_US.equals(lang)) {
                imageUrl = "/icons/pc/label/hr_zztgyw_116_112.png";
            }
        }
        if (RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)) {
            imageUrl = "/icons/pc/label/hr_zzbtg_130_120.png";
            if (Lang.en_US.equals(lang)) {
                imageUrl = "/icons/pc/label/hr_zzbtgyw_116_112.png";
            }
        }
        return imageUrl;
    }

    /**
     * Mobile variant of the web method, with the same status and language rules but the 60x60
     * mobile icon paths.
     */
    public String getTrialPeriodResultImageMob(String regStatus){
        String imageUrl = null;
        Lang lang = RequestContext.get().getLang();
        if (RegBusinessStatusEnum.ALREADY_REGED.getCode().equals(regStatus)){
            imageUrl = "/icons/mobile/label/zztg_60_60.png";
            if (Lang.en_US.equals(lang)) {
                imageUrl = "/icons/mobile/label/pass_60_60.png";
            }
        }
        if (RegBusinessStatusEnum.REJECT_REG.getCode().equals(regStatus)){
            imageUrl = "/icons/mobile/label/zzbtg_60_60.png";
            if (Lang.en_US.equals(lang)) {
                imageUrl = "/icons/mobile/label/fail_60_60.png";
            }
        }
        return imageUrl;
    }

    /**
     * 更新日程状态
     * @param pkId 日程主键id
     */
    public void setSchedule(String pkId) {
        // TX.required runs the update in a transaction. Any exception, including a missing
        // schedule row, marks rollback and is only logged, so the caller is not told of the
        // failure. The handle is always closed in finally.
        TXHandle tx = TX.required();
        try {
            HRBaseServiceHelper schServiceHelper = new HRBaseServiceHelper("sch_schedule");
            DynamicObject schDy = schServiceHelper.queryOne("status", pkId);
            // Writes the status "0" to the schedule loaded by pkId.
            schDy.set("status", "0");
            schServiceHelper.updateOne(schDy);
        } catch (Exception e) {
            tx.setRollback(true);
            LOGGER.error("update sch_schedule exception:", e);
        } finally {
            tx.close();
        }
    }

}
