/*
 * Checks run by the information-change dialog of a transfer bill, each given back as a Predicate
 * over a DataDiv that writes its failure message into the DataDiv's validator context under its
 * own key and returns false. The permission, bill-status, staffing, cross-change and
 * effective-date checks can be combined by the caller. validateStaff first copies the dialog
 * model's values onto the bill and then queries the staffing service. It also stores its judgement
 * object in the caller's ThreadLocal. checkVersion is a plain boolean test of whether the stored
 * bill's modify time still matches the one the dialog loaded.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.StaffIsUpdateJudgementVO;
import kd.hr.hdm.business.domain.transfer.entity.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.repository.PermissionRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferInfoChangeDialogValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferPersonChangeService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferCrossVerifyEnum;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

/**
 * @Description 信息变更弹窗相关校验
 */
public class TransferInfoChangeDialogValidatorServiceImpl implements ITransferInfoChangeDialogValidatorService {
	/**
	 * @Description 校验权限
	 */
	@Override
	public Predicate<DataDiv> validateAuth(String customParam) {
		// Delegates to the two-argument form, using the app id returned by PermissionValidateUtil
		// for a null argument.
		return validateAuth(PermissionValidateUtil.getPermissionAppId(null), customParam);
	}

	/**
	 * @Description 校验权限
	 */
	@Override
	public Predicate<DataDiv> validateAuth(String appId, String customParam) {
		// The permission check runs each time the predicate is tested, not when it is built, so a
		// permission change between building and testing is seen.
		return dataDiv -> {
			if (!PermissionRepository.getInstance().checkOperatePermission(customParam, "HRQXX0300",
					appId)) {
				dataDiv.getValidatorContext().setResult("validateAuth",
						ResManager.loadKDString("您没有“信息变更”操作的功能权限。", "TransferInfoChangeEdit_0",
								"hr-hdm-formplugin", new Object[] {}));
				return false;
			}
			return true;
		};
	}

	/**
	 * 校验：当在职状态表涉及用户修改，需要校验在职状态
	 * 1.赋值
	 * 2.接口调用
	 */
	@Override
	public Predicate<DataDiv> validateStaff(DynamicObject transferBill, IDataModel model,
			ThreadLocal<StaffIsUpdateJudgementVO> cache) {
		// The judgement object is built before any model value is copied onto the bill, so it is
		// given the bill while the bill still holds its earlier field values.
		return dataDiv -> {

			// 判断用户对象在职状态表中的字段是否被修改
			StaffIsUpdateJudgementVO staffIsUpdateJudgementVO = new StaffIsUpdateJudgementVO(transferBill, model);
			// 调用接口之前需要赋值
			transferBill.set("realitydate", model.getValue("realitydate"));
			// These copies bring the dialog's current values onto the bill so the staffing query
			// sees what the user entered.
			transferBill.set("ajob", model.getValue("ajob"));
			transferBill.set("arealityjob", model.getValue("arealityjob"));
			transferBill.set("aposition", model.getValue("aposition"));
			transferBill.set("arealityposition", model.getValue("arealityposition"));
			transferBill.set("astposition", model.getValue("astposition"));
			transferBill.set("arealitystposition", model.getValue("arealitystposition"));
			transferBill.set("postpattern", model.getValue("postpattern"));
			transferBill.set("aorg", model.getValue("aorg"));
			transferBill.set("arealityorg", model.getValue("arealityorg"));
			transferBill.set("acompany", model.getValue("acompany"));
			transferBill.set("arealitycompany", model.getValue("arealitycompany"));
			transferBill.set("aevaluationjob", model.getValue("aevaluationjob"));

			// The judgement is stored even when no staffing field changed, so callers reading the
			// ThreadLocal afterwards get it on every path.
			cache.set(staffIsUpdateJudgementVO);
			boolean update = staffIsUpdateJudgementVO.isUpdate();
			// 过滤条件
			if (update) {
				// 赋值操作
				setInfoChange(transferBill, model);

				// 调用接口
				StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance()
						.getStaffUseInfoDetail(TransferStaffEnum.UPDATE.name(),
								Collections.singletonList(transferBill));

				// A null response is reported with the same message as a response that lacks this
				// bill's entry.
				if (staffUseInfoDetail == null) {
					dataDiv.getValidatorContext().setResult("validateStaff",
							ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferInfoChangeEdit_4",
									"hr-hdm-formplugin", new Object[] {}));
					return false;
				}

				// Results are keyed by TransferStaffVO.getQueryStaffKey of the bill, so the key
				// must come from the same bill object that was sent in the query. A response with
				// no data or no entry for that key is reported as a query error.
				StaffQueryOutParamMap staffUseInfoDetailData = staffUseInfoDetail.getData();
				StaffQueryOutParam staffQueryOutParam = staffUseInfoDetailData == null ? null : staffUseInfoDetailData
						.get(TransferStaffVO.getQueryStaffKey(transferBill));
				if (staffQueryOutParam == null) {
					dataDiv.getValidatorContext().setResult("validateStaff",
							ResManager.loadKDString("编制查询接口异常，请联系管理员。", "TransferInfoChangeEdit_4",
									"hr-hdm-formplugin", new Object[] {}));
					return false;
				}

				// 判断在职状态校验是否通过
				boolean allow = staffQueryOutParam.isAllow();

				// 如果不通过，则返回错误信息
				if (!allow) {
					// The reason list is written with its toString form as the message text.
					dataDiv.getValidatorContext().setResult("validateStaff",
							staffQueryOutParam.getReasonList().toString());
					return false;
				}
			}
			// When no staffing field changed, the staffing service is never called and the check
			// passes.
			return true;
		};
	}

	/**
	 * @Description 人员变动交叉校验
	 */
	@Override
	public Predicate<DataDiv> perChgCrossValidate(DynamicObject transferBill, IDataModel model) {
		return dataDiv -> {
			// The key in the result map chooses the outcome: "999" and "1" fail, "0" fails with a
			// confirmation request, and any other key passes. Because the key is cast and used in
			// a string switch, a null key throws NullPointerException.
			Map<String, Object> crossResultMap = excutePerChgCrossValidate(transferBill,
					TransferCrossVerifyEnum.CROSS_INFOCHANGE);
			switch ((String) crossResultMap.get("key")) {
				case "999":
				case "1":
					// 异常情况
					model.setValue("realitydate", null);
					// The realitydate is cleared in the model before the failure is reported, so
					// the user must enter the date again.
					dataDiv.getValidatorContext().setResult("perChgCrossValidate", (String) crossResultMap.get("info"));
					return false;
				case "0":
					// 需要回调确认
					dataDiv.getValidatorContext().setResult("perChgCrossValidate_callBack",
							(String) crossResultMap.get("info"));
					return false;
			}
			return true;
		};
	}

	/**
	 * 校验数据是否有更新
	 */
	@Override
	public boolean checkVersion(DynamicObject lastestTransferBill, IDataModel oldVersion) {
		// Both modify times go through the same formatter before comparison, so only the parts the
		// formatter keeps decide equality. A true result means the bill is unchanged since the
		// dialog loaded it.
		Date version1 = lastestTransferBill.getDate("modifytime");
		Date version2 = (Date) oldVersion.getValue("modifytime");

		// 判断该单据是否发生变更
		return TransferCommonUtil.formatStandardDate.apply(version1)
				.equals(TransferCommonUtil.formatStandardDate.apply(version2));
	}

	/**
	 * 校验调动单最新的审批状态
	 */
	@Override
	public Predicate<DataDiv> validateBillStatus() {
		return dataDiv -> {
			// 校验调动单是否为终止状态，如果是终止状态，不允许进行操作
			DynamicObject transferbill = dataDiv.getDynamicObject();
			// Status "3" is the terminated state, which blocks the change. Every other status
			// passes this check.
			String transferStatus = transferbill.getString("transferstatus");

			// 调动状态为终止状态，不允许信息变更
			if (HRStringUtils.equals(transferStatus, "3")) {
				// The message slots are filled with the person's name first and the bill number
				// second.
				dataDiv.getValidatorContext()
						.setResult("validateBillStatus",
								String.format(ResManager.loadKDString(
										"信息变更失败，“%1$s”的调动单（%2$s）已被终止。",
										"TransferInfoChangeEdit_3",
										"hr-hdm-formplugin",
										new Object[] {}),
										transferbill.getString("person.name"),
										transferbill.getString("billno")));
				return false;
			}
			return true;
		};
	}

	/**
	 * @Description 校验扩展人员档案字段、调动执行变更记录是否存在
	 */
	@Override
	public Predicate<DataDiv> validateExteranlProfileAndChgRecord(Long employeeId) {
		return dataDiv -> {
			// The batch validator is given single-element lists, and its own return value is
			// ignored.
			ITransferValidatorService.getInstance()
					.validateExteranlProfileAndChgRecord(Collections.singletonList(employeeId))
					.test(Collections.singletonList(dataDiv));
			// The outcome is read from the shared validator context, so any result already present
			// there, including one left by an earlier check, also makes this check fail.
			if (dataDiv.getValidatorContext().getValidateResult().size() > 0) {
				return false;
			}
			return true;
		};
	}

	/**
	 * @Description 校验变更后数据的生效日期是否有误
	 */
	@Override
	public Predicate<DataDiv> validateSavePostpatternEffctDate(String condition, String menuFlag,
			String orgValidateConfig, String companyValidateConfig) {
		// The batch effective-date validator is run for this one DataDiv, and its result is
		// returned directly.
		return dataDiv -> ITransferValidatorService.getInstance()
				.validateBusinessFieldEffectDate(condition, menuFlag, orgValidateConfig,
						companyValidateConfig)
				.test(Collections.singletonList(dataDiv));
	}

	/**
	 * 执行人员变动交叉校验
	 */
	@Override
	public Map<String, Object> excutePerChgCrossValidate(DynamicObject transferBill,
			TransferCrossVerifyEnum cross) {
		return ITransferPersonChangeService.getInstance().excutePerChgCrossValidate(transferBill, cross);
	}

	/**
	 * @Description 给信息变更赋值
	 */
	private void setInfoChange(DynamicObject data, IDataModel model) {
		// The local names follow the target fields, but each value is read from the outbound ("a")
		// model field. For example, arealitycompany receives the model's acompany.
		DynamicObject arealitycompany = (DynamicObject) model.getValue("acompany");// 实际调出公司
		DynamicObject arealityorg = (DynamicObject) model.getValue("aorg");//实际调出行政组织
		DynamicObject arealityposition = (DynamicObject) model.getValue("aposition");//实际调出职务
		DynamicObject arealitystposition = (DynamicObject) model.getValue("astposition");//实际调出岗位
		DynamicObject arealitybaselocation = (DynamicObject) model.getValue("abaselocation");//实际调出工作地
		Date realitydate = (Date) model.getValue("realitydate");//实际生效日期
		DynamicObject amanagescope = (DynamicObject) model.getValue("amanagescope");//管理范围
		DynamicObject workingplan = (DynamicObject) model.getValue("workingplan");// 工时制度
		DynamicObject ajob = (DynamicObject) model.getValue("ajob");//实际职位序列
		DynamicObjectCollection arealitysuperior = (DynamicObjectCollection) model.getValue("arealitysuperior");//实际直接上级
		DynamicObjectCollection arealityorgleader = (DynamicObjectCollection) model.getValue("arealityorgleader");//实际虚线上级

		// This overwrites the areality values that validateStaff copied from the model a moment
		// earlier. After the update branch, those fields therefore hold the outbound values.
		data.set("arealitycompany", arealitycompany);
		data.set("arealityorg", arealityorg);
		data.set("arealityposition", arealityposition);
		data.set("arealitystposition", arealitystposition);
		data.set("arealitybaselocation", arealitybaselocation);
		data.set("realitydate", realitydate);
		data.set("amanagescope", amanagescope);
		data.set("arealitysuperior", arealitysuperior);
		data.set("arealityorgleader", arealityorgleader);
		// The affiliate organisation gets the same object as arealityorg.
		data.set("aaffiliateorg", arealityorg);
		data.set("workingplan", workingplan);
		data.set("arealityjob", ajob);
		data.set("postpattern", model.getValue("postpattern"));
		// The last day in the old post is the day before the effective date, so the two dates
		// never overlap.
		data.set("transferoutlastdate", TransferCommonUtil.GETYESTERDAY.apply(realitydate));
	}
}
