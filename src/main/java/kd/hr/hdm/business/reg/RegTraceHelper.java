/*
 * Builds the form layout for one employee's registration trace timeline. createRegMsgFlowPanelAp
 * queries that employee's trace records, newest first, and turns each record into one row of
 * nested flex panels, labels and images made by the private custom builders. Each row holds a
 * spacer, a state column (connector line, status icon, connector line) and a shaded card. The card
 * shows an avatar, a text line of name, number and trace type, and a time line. The class is a
 * lazily created singleton reached through getInstance and keeps no state between calls beyond its
 * constant keys.
 */
package kd.hr.hdm.business.reg;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRImageAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.reg.constants.RegTraceEnum;
import kd.hr.hdm.common.reg.enums.RegBillStatusEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;

public class RegTraceHelper {

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this nested class, and
     * class initialization guarantees it is created once.
     */
    private static class RegTraceHelperHolder{
        private static final RegTraceHelper INSTANCE = new RegTraceHelper();
    }
    private RegTraceHelper() {
    }

    public static RegTraceHelper getInstance(){
        return RegTraceHelperHolder.INSTANCE;
    }

    /**
     * Key of the outer column panel that createRegMsgFlowPanelAp returns; row controls instead get
     * keys with the row index appended.
     */
    private static String FLEXMSGLIST = "flexmsgflowlist";

    /**
     * Status icon used for every row; no row picks a different icon.
     */
    private static String IMGURLFINISH = "/icons/pc/state/agree_13_13.png";

    /**
     * Entity number passed with the optime field, so the trace time is formatted by that field's
     * settings.
     */
    private static final String HDM_REGTRACE = "hdm_regtrace";

    /**
     * Returns a column panel with one child row per trace record whose bemployee equals the
     * argument, ordered by optime descending; with no records the panel stays empty. Every control
     * key gets the row index as a suffix, so row 0 yields flexmsgflowlistitem0, imgheadscul0 and
     * so on, keeping keys unique within the panel.
     */
    public FlexPanelAp createRegMsgFlowPanelAp(Long bemployee) {
        FlexPanelAp listPanelAp = new HRFlexPanelAp.Builder(FLEXMSGLIST)
                .setGrow(0)
                .setShrink(0)
                .setWidth("100%")
                .setJustifyContent("flex-start")
                .setAlignItems("stretch")
                .setDirection("column")
                .build();

        QFilter filter = new QFilter("bemployee", "=", bemployee);
        // 查询处理人头像信息
        DynamicObject[] traceObjects = RegTraceServiceHelper.REG_TRACE_SERVICE_HELPER.query("person.headsculpture,bemployee_id,trace.name,trace.picturefield,type,optime", new QFilter[]{filter}, "optime desc");

        int size = traceObjects.length;
        for (int i=0;i<size;i++) {
            DynamicObject traceObject = traceObjects[i];

            FlexPanelAp msgFlowListItemAp = customMsgFlowListItemAp("flexmsgflowlistitem"+i);
            FlexPanelAp placeHolderPanelAp = customPlaceHolderPanelAp("flexplaceholder"+i);

            FlexPanelAp msgStateShowPanelAp = customMsgStateShowPanelAp("flexmsgstateshow"+i);
            LabelAp connectLineWhiteAp = customConnectLineAp("lblconnectline"+i,"#ffffff");
            LabelAp connectLineGrayAp = customConnectLineAp("lblconnectline"+i,"#CCCCCC");
            ImageAp stateIconImgAp = customStateIconImgAp("imgstateicon"+i);
            // The top connector is white on the first row and gray elsewhere, and the bottom
            // connector is white on the last row and gray elsewhere, so gray segments only join
            // neighbouring entries. With three rows, row 0 is white-gray, row 1 gray-gray and row
            // 2 gray-white; a single row gets white on both sides. The white and gray tops share
            // one key, but only one of them is added.
            if (i==0) {
                msgStateShowPanelAp.getItems().add(connectLineWhiteAp);
            } else {
                msgStateShowPanelAp.getItems().add(connectLineGrayAp);
            }
            msgStateShowPanelAp.getItems().add(stateIconImgAp);
            if (i!=size-1) {
                msgStateShowPanelAp.getItems().add(customConnectLineAp("lblconnectlinebottom"+i,"#CCCCCC"));
            } else {
                msgStateShowPanelAp.getItems().add(customConnectLineAp("lblconnectlinebottom"+i,"#ffffff"));
            }

            FlexPanelAp msgBackgroundAp = customMsgBackgroundPanelAp("flexmsgbackground"+i);
            // 人员和单据流程类型 使用 人员 头像
            String headSculpture = "/images/pc/emotion/default_person_82_82.png";
            StringBuilder regMsgText = new StringBuilder();
            String personHead = traceObject.getString("person.headsculpture");
            String traceHead = traceObject.getString("trace.picturefield");
            String type = traceObject.getString("type");
            // Types 1070 and 2010 show the person's avatar, name and number; every other type
            // shows those of the trace user.
            if(HRStringUtils.equals(type,"1070") || HRStringUtils.equals(type,"2010")){
                if(!HRStringUtils.isEmpty(personHead)){
                    headSculpture=HRImageUrlUtil.getImageFullUrl(personHead);
                }
                regMsgText.append(traceObject.getString("person.name")).append(' ').append(traceObject.getString("person.number"));
            } else {
                if(!HRStringUtils.isEmpty(traceHead)){
                    headSculpture=HRImageUrlUtil.getImageFullUrl(traceHead);
                }
                Long traceUserId = traceObject.getLong("trace.id");
                if (!ObjectUtils.isEmpty(traceUserId)) {
                    // For trace user id 1, the raw picture field value replaces the full URL built
                    // above.
                    if (1==traceUserId) {
                        headSculpture=traceHead;
                    }
                }
                regMsgText.append(traceObject.getString("trace.name")).append(' ').append(traceObject.getString("trace.number"));
            }
            // The type's display text from RegTraceEnum is appended right after the number, with
            // no separator.
            regMsgText.append(getTypeName(type));
            Long userId = RequestContext.get().getCurrUserId();
            String dateFormat = InteServiceHelper.getDateFormat(userId);
            Map<String, String> timeFormat = InteServiceHelper.getTimeFormat(userId);
            // Starts from the current user's date pattern; the time part is appended only for
            // types other than 1070, so for type 1070 the effective date shows as a date alone.
            StringBuilder format = new StringBuilder(dateFormat);
            // 查询时间消息和生效日期字段
            Date opTime =null;
            String regMsgTime = "";
            // Types other than 1070 show the trace's own optime. Type 1070 shows the effective
            // date of the first approved-passed registration bill of the employee, and the time
            // stays an empty string when no such bill exists.
            if(!StringUtils.equals("1070",type)){
                format.append(' ').append(timeFormat.get("timeFormat"));
                opTime = traceObject.getDate("optime");
                regMsgTime = HRInteDateTimeUtil.formatDate(HDM_REGTRACE, "optime", opTime);
            }else{
                Long employeeId = traceObject.getLong("bemployee_id");
                DynamicObject[] bills = RegPeronalBillHelper.getInstance().queryRegApplyInfo(employeeId, "=", RegBillStatusEnum.APPROVEPASSED.getCode());
                if(bills != null && bills.length > 0){
                    opTime = bills[0].getDate("effectdate");
                    regMsgTime =  HRDateTimeUtils.format(opTime,format.toString());
                }
            }

            // The avatar goes before the info panel inside the card, and spacer, state column and
            // card are added in that order, giving each row its left-to-right layout.
            ImageAp headSculImgAp = customHeadSculptureImageAp("imgheadscul"+i,headSculpture);

            FlexPanelAp msgInfoPanelAp = customMsgInfoPanelAp("flexmsginfo"+i);
            // The text line is 14px, bold and dark with a 4px gap beneath; the time line is 12px
            // light gray with no gap.
            LabelAp msgTextLabelAp = customMsgTextLabelAp("lblmsgtext"+i,regMsgText.toString(),"#333333",14,"4px",true);
            LabelAp msgTimeLabelAp = customMsgTextLabelAp("lblmsgtime"+i,regMsgTime,"#BBBBBB",12,"0px",false);
            msgInfoPanelAp.getItems().add(msgTextLabelAp);
            msgInfoPanelAp.getItems().add(msgTimeLabelAp);

            msgBackgroundAp.getItems().add(headSculImgAp);
            msgBackgroundAp.getItems().add(msgInfoPanelAp);

            msgFlowListItemAp.getItems().add(placeHolderPanelAp);
            msgFlowListItemAp.getItems().add(msgStateShowPanelAp);
            msgFlowListItemAp.getItems().add(msgBackgroundAp);

            listPanelAp.getItems().add(msgFlowListItemAp);
        }

        return listPanelAp;
    }

    /**
     * Maps the type code to its display text through RegTraceEnum.
     */
    private String getTypeName(String type) {
        return RegTraceEnum.getValueByCode(type);

    }

    /**
     * Horizontal, full-width row with children centred vertically and no wrapping; shrink 1 lets
     * it give way inside the outer column.
     */
    private FlexPanelAp customMsgFlowListItemAp(String apKey) {
        FlexPanelAp listItemPanelAp = new HRFlexPanelAp.Builder(apKey)
                .setGrow(0)
                .setShrink(1)
                .setWidth("100%")
		        .setJustifyContent("flex-start")
                .setAlignItems("center")
                .setDirection("row")
                .setWrap(false)
                .build();
        return listItemPanelAp;
    }

    /**
     * Fixed 10px spacer that neither grows nor shrinks, indenting the timeline from the left edge.
     */
    private FlexPanelAp customPlaceHolderPanelAp(String apKey) {
        FlexPanelAp placeHolderPanelAp = new HRFlexPanelAp.Builder(apKey)
                .setGrow(0)
                .setShrink(0)
                .setWrap(false)
                .setWidth("10px")
                .build();
        return placeHolderPanelAp;
    }

    /**
     * Fixed 30 by 68 px column that stacks connector, icon and connector vertically and centred.
     */
    private FlexPanelAp customMsgStateShowPanelAp(String apKey) {
        FlexPanelAp msgStatePanelAp = new HRFlexPanelAp.Builder(apKey)
                .setGrow(0)
                .setShrink(0)
                .setWrap(false)
                .setAlignItems("center")
                .setDirection("column")
                .setWidth("30px")
                .setHeight("68px")
                .build();
        return msgStatePanelAp;
    }

    /**
     * Gray card that grows to fill the width left after the 10px spacer and the 30px state column;
     * it is 50px high with 6px left padding.
     */
    private FlexPanelAp customMsgBackgroundPanelAp(String apKey) {
        FlexPanelAp msgBackgroundAp = new HRFlexPanelAp.Builder(apKey)
                .setBackColor("#F5F6F8")
                .setGrow(1)
                .setShrink(1)
                .setWrap(false)
                .setRadius("2px")
                .setJustifyContent("flex-start")
                .setAlignItems("center")
                .setDirection("row")
                .setHeight("50px")
                .setPaddingLeft("6px")
                .build();
        return msgBackgroundAp;
    }

    /**
     * Avatar of 38 by 38 px with a 20px radius, more than half the side, so the corners round
     * fully.
     */
    private ImageAp customHeadSculptureImageAp(String apKey, String imgKey) {
        ImageAp imageAp = new HRImageAp.Builder(apKey)
                .setId(apKey)
                .setRadius("20px")
                .setWidth("38px")
                .setHeight("38px")
                .setGrow(0)
                .setShrink(0)
                .setImageKey(imgKey)
                .build();
        return imageAp;
    }

    private FlexPanelAp customMsgInfoPanelAp(String apKey) {
        FlexPanelAp msgInfoPanelAp = new HRFlexPanelAp.Builder(apKey)
                .setGrow(1)
                .setShrink(1)
                .setWrap(false)
                .setDirection("column")
                .setMarginLeft("12px")
                .build();
        return msgInfoPanelAp;
    }

    /**
     * Builds a full-width label; bold weight is set on the built object, and only when isBolder is
     * true, since the builder chain here takes no weight.
     */
    private LabelAp customMsgTextLabelAp(String apKey, String labelName, String color, int fontSize, String marginBottom ,boolean isBolder) {
        LabelAp msgTextLabelAp = new HRLabelAp.Builder(apKey)
                .setName(labelName)
                .setGrow(0)
                .setShrink(0)
                .setWidth(new LocaleString("100%"))
                .setFontSize(fontSize)
                .setForeColor(color)
                .setMarginBottom(marginBottom)
                .build();
        if (isBolder) {
            msgTextLabelAp.setFontWeight("bolder");
        }
        return msgTextLabelAp;

    }

    /**
     * 2px-wide vertical line with grow 1, so the two lines in the 68px state column share the
     * space the icon leaves: 68 minus the 14px icon and 8px of margins leaves 46px, about 23px
     * each.
     */
    private LabelAp customConnectLineAp(String apKey,String color) {
        LabelAp lineLabelAp = new HRLabelAp.Builder(apKey)
                .setBackColor(color)
                .setGrow(1)
                .setShrink(0)
                .setClickable(false)
                .setAutoTextWrap(false)
                .setWidth(new LocaleString("2px"))
                .build();
        return lineLabelAp;
    }

    /**
     * 14 by 14 px icon with 4px margins above and below, spacing it from both connector lines.
     */
    private ImageAp customStateIconImgAp(String apKey) {
        ImageAp iconImgAp = new HRImageAp.Builder(apKey)
                .setId(apKey)
                .setImageKey(IMGURLFINISH)
                .setGrow(0)
                .setShrink(0)
                .setRadius("10px")
                .setWidth("14px")
                .setHeight("14px")
                .setMarginTop("4px")
                .setMarginBottom("4px")
                .build();
        return iconImgAp;
    }
}
