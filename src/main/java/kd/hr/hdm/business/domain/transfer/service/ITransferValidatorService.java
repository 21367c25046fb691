package kd.hr.hdm.business.domain.transfer.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.common.PermissionValidateUtil;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 类描述：异动流程-表单-校验服务
 */
public interface ITransferValidatorService {

	/**
	 * Resolved by simple name through the factory key "ITransferValidatorService". The key must
	 * follow any rename.
	 */
	static ITransferValidatorService getInstance() {
		return HdmDomainServiceFactory.getService(ITransferValidatorService.class);
	}

	/**
	 * 批量校验
	 *
	 * @param asList asList
	 * @return Function<String, List < DataDiv>> List<DataDiv>
	 */
	default Function<String, List<DataDiv>> batchValidate(List<DynamicObject> asList) {
		// The default function ignores its String argument and returns a new empty list each call,
		// meaning no validation errors.
		return dataDivList -> new ArrayList<>();
	}

	/**
	 * 批量提交校验
	 *
	 * @param asList asList
	 * @return Function<String, List < DataDiv>> List<DataDiv>
	 */
	default Function<String, List<DataDiv>> batchSubmitEffectValidate(List<DynamicObject> asList) {
		// The default reports no errors for any input, including an empty or null list.
		return dataDivList -> new ArrayList<>();
	}

	/**
	 * 批量确认校验
	 *
	 * @param asList asList
	 * @return List<DataDiv>
	 */
	default List<DataDiv> batchConfirmValidate(List<DynamicObject> asList) {
		// A fresh list is returned on every call, so callers may add to it without affecting other
		// calls.
		return new ArrayList<>();
	}

	/**
	 * 批量异动校验
	 *
	 * @param asList asList
	 * @return List<DataDiv>
	 */
	default List<DataDiv> batchInfoChangealidate(List<DynamicObject> asList) {
		return new ArrayList<>();
	}

	/**
	 * 批量撤回校验
	 * @param asList asList
	 * @param entryType entryType
	 * @return List<DataDiv>
	 */
	@Deprecated
	default List<DataDiv> batchUnsubmitValidate(List<DynamicObject> asList, String entryType) {
		// The app id comes from PermissionValidateUtil.getPermissionAppId(null). An override of
		// the three-argument form is therefore also reached through this deprecated entry.
		String transferAppId = PermissionValidateUtil.getPermissionAppId(null);
		return batchUnsubmitValidate(asList, entryType, transferAppId);
	}

	/**
	 * 批量撤回校验
	 * @param asList asList
	 * @param entryType entryType
	 * @param appID 应用标识
	 * @return List<DataDiv>
	 */
	default List<DataDiv> batchUnsubmitValidate(List<DynamicObject> asList, String entryType, String appID) {
		// The default reports no withdrawal errors; only an override applies real checks.
		return new ArrayList<>();
	}

	/**
	 * 重新提交,提交并生效校验
	 *
	 * @param asList asList
	 * @return Function<String, List < DataDiv>> List<DataDiv>
	 */
	default Function<String, List<DataDiv>> batchSecondSubmitValidate(List<DynamicObject> asList) {
		return dataDivList -> new ArrayList<>();
	}

	/**
	 * 批量删除校验
	 *
	 * @param asList asList
	 * @return List<DataDiv>
	 */
	@Deprecated
	default List<DataDiv> batchDeleteValidate(List<DynamicObject> asList, String entryType) {
		// Same delegation as the withdrawal check. The app id is resolved with a null argument,
		// and the work goes to the three-argument form.
		String transferAppId = PermissionValidateUtil.getPermissionAppId(null);
		return batchDeleteValidate(asList, entryType, transferAppId);
	}

	/**
	 * 批量删除校验
	 * @param asList asList
	 * @param entryType entryType
	 * @param appId 应用标识
	 * @return List<DataDiv>
	 */
	default List<DataDiv> batchDeleteValidate(List<DynamicObject> asList, String entryType, String appId) {
		// The default reports no delete errors.
		return new ArrayList<>();
	}

	/**
	 * 根据兼职台账，获取有效的信息
	 *
	 * @param dataMap dataMap
	 * @return String String
	 */
	default String checkRepeatByErmanfile(Map<String, Object> dataMap) {
		// The default returns an empty string, never null.
		return "";
	}

	/**
	 * 转岗保存时,岗位信息明细体数据校验
	 *
	 * @param entryType      entryType
	 * @param calcBussiness  calcBussiness
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validatePostpatternEffctDate(String entryType, String calcBussiness );

	default Predicate<DataDiv> terminalValidate(String entryType, String calcBussiness) {
		// The default accepts every item, and both arguments are ignored.
		return dataDivList -> true;
	}

	default Predicate<DataDiv> batchTransferTerminalValidate() {
		// The default accepts every item.
		return dataDivList -> true;
	}

	/**
	 * 获取有效的兼职任职记录
	 *
	 * @param pkIds  pkIds
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validatePartTimeAndDisPatchProfile(List<Object> pkIds);

	/**
	 * 获取兼职记录
	 * @param pkIds  pkIds
	 * @return
	 */
	Predicate<List<DataDiv>> getChgRecord(Supplier<List<Long>> pkIds);

	/**
	 * 城市医保档案适配或者组织变动记录的校验
	 *
	 * @param pkId  pkId
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validateExteranlProfileAndChgRecord(List<Object> pkId);

	/**
	 * 业务字段生效日期冻结校验
	 *
	 * @param entryType        entryType
	 * @param calcBussiness    calcBussiness
	 * @param orgValidate      orgValidate
	 * @param companyValidate  companyValidate
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validateBusinessFieldEffectDate(String entryType, String calcBussiness, String orgValidate, String companyValidate);

	/**
	 * 人员主任职归属公司生效日期冻结校验
	 *
	 * @param entryType        entryType
	 * @param calcBussiness    calcBussiness
	 * @param orgValidate      orgValidate
	 * @param companyValidate  companyValidate
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validateCompanyEffectDate(String entryType, String calcBussiness, String orgValidate, String companyValidate);

	/**
	 * 人员组织关系业务日期冻结校验
	 *
	 * @param entryType        entryType
	 * @param calcBussiness    calcBussiness
	 * @param orgValidate      orgValidate
	 * @param companyValidate  companyValidate
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validateOrgEffectDate(String entryType, String calcBussiness, String orgValidate, String companyValidate);

	/**
	 * 任职信息业务冻结日期校验
	 *
	 * @param entryType        entryType
	 * @param calcBussiness    calcBussiness
	 * @return Predicate<List < DataDiv>> List<DataDiv>
	 */
	Predicate<List<DataDiv>> validateEvaluationJobEffectDate(String entryType, String calcBussiness);

	/**
	 * 基础数据校验单据上基础数据停用状态
	 *
	 * @param entryType  entryType
	 */
	Predicate<List<DataDiv>> validateBaseDataEnable(String entryType);
}
