/*
 * Validates transfer bills before confirmation and works out which target fields a transfer entry
 * must require. The status checks read transferstatus and transfereffectstatus straight from the
 * bill. The quit check looks up the employee's labour-relation status. If that status matches the
 * quit constant, it hands the bill to the transfer bill application service for discarding on a
 * shared static thread pool, and fails. The dev-config methods read the "hdm" developer parameters
 * and turn them into a map keyed by aposition, astposition, ajob and ajobgrade. That map is chosen
 * by menu flag, and the originator methods first map an originator to a flag.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.service.ITransferConfirmValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.DevParamConfigExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.domain.transfer.service.validator.Validator;
import kd.hr.hdm.common.transfer.constants.TransferLabRelConstants;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;

public class TransferConfirmValidatorServiceImpl implements ITransferConfirmValidatorService {

	private static final Log LOGGER = LogFactory.getLog(TransferConfirmValidatorServiceImpl.class);

	/**
	 * The pool sizes follow the processor count: with 4 processors the pool keeps 4 core threads
	 * and grows to 20.
	 */
	private static final int CORE_THREAD = Runtime.getRuntime().availableProcessors();
	private static final int MAX_THREAD = CORE_THREAD * 5;
	private static final String APPID_HR = "hr";

	/**
	 * One pool per class, shared by every instance and call, used only for the asynchronous bill
	 * discards in the quit check.
	 */
	private static final ThreadPool THREAD_POOL =
			ThreadPools.newCachedThreadPool("TransferQuitExecutor-Thread", CORE_THREAD, MAX_THREAD, APPID_HR);

	@Override
	public Predicate<DataDiv> confirmValidate(String errormsg) {
		// The check passes only when transferstatus is "4" and transfereffectstatus is anything
		// other than "1", including null; errormsg is supplied by the caller.
		return Validator.CUSTOMIZE.testOnCustomized("transferstatus", errormsg, temp -> {
			DynamicObject dynamicObject = temp.getDynamicObject();
			String transferstatus = dynamicObject.getString("transferstatus");
			String transferEffectStattus = dynamicObject.getString("transfereffectstatus");
			boolean isToEffect = HRStringUtils.equals(transferstatus, "4");
			boolean isSynchronizing = HRStringUtils.equals(transferEffectStattus, "1");
			if (isToEffect && !isSynchronizing) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}

		});
	}

	@Override
	public Predicate<DataDiv> synchronizeStatusValidate() {
		return Validator.CUSTOMIZE.testOnCustomized("transfereffectstatus",
				ResManager.loadKDString("人事事务变动同步中，请勿重复操作。",
						"TransferConfirmValidatorServiceImpl_0", "hr-hdm-business"),
				temp -> {
					DynamicObject dynamicObject = temp.getDynamicObject();
					String transfereffectstatus = dynamicObject.getString("transfereffectstatus");
					// Only the exact value "1" fails; null or any other value passes.
					if (HRStringUtils.equals(transfereffectstatus, "1")) {
						return Boolean.FALSE;
					} else {
						return Boolean.TRUE;
					}

				});
	}

	@Override
	public Predicate<DataDiv> quitValidate() {
		// Builds a fresh quit predicate on every test, so each bill costs one employee-status
		// lookup.
		return Validator.CUSTOMIZE.testOnCustomized("bemployee", ResManager
				.loadKDString("确认调动失败，员工已离职。", "TransferConfirmValidatorServiceImpl_1", "hr-hdm-business"),
				dataDiv -> getQuitPredicate().test(dataDiv));
	}

	@Override
	public Predicate<DataDiv> getQuitPredicate() {
		return dataDiv -> {
			DynamicObject transferBill = dataDiv.getDynamicObject();
			// The employee id is read through the bill's bemployee reference and used as the
			// lookup key and as the key into the returned map.
			Long bemployee = transferBill.getLong("bemployee.id");
			Map<Long, DynamicObject> employeeList = PersonExternalService.getInstance()
					.invokeGetEmployeeStatus(Collections.singletonList(bemployee));
			// An empty or null result is an error, not a failed check: the exception leaves the
			// predicate and stops the validation run.
			if (CollectionUtils.isEmpty(employeeList)) {
				throw new KDBizException(ResManager.loadKDString("获取人员数据失败，请联系管理员。",
						"TransferConfirmValidatorServiceImpl_2", "hr-hdm-business"));
			}
			DynamicObject employee = employeeList.get(bemployee);
			// 员工已离职：异步废弃该调动单，校验不通过
			if (TransferLabRelConstants.QUIT.equals((Long) employee.get("labrelstatuscls_id"))) {
				// The discard runs on the pool and is not awaited, so the predicate returns false
				// before the bill is discarded.
				THREAD_POOL.execute(() -> ITransferBillApplicationService.getInstance().discardTransferBills(
                        Collections.singletonList(transferBill.getLong("id"))));
				return false;
			} else {
				return true;
			}
		};
	}

	@Override
	public Map<String, Boolean> getDevConfigFields(String menuFlag) {
		LOGGER.info("###TransferConfirmValidatorServiceImpl.getDevConfigFields,menuFlag is:{}", menuFlag);
		// 1、查询相关配置项
		String selectFields = "businesskey,app,businessvalue,description";
		// All developer parameters of app "hdm" are read, and only the keys matched below are
		// kept.
		DynamicObject[] devConfigList = DevParamConfigExternalService.getInstance()
				.listDevParamConfigByAppNumber(selectFields, "hdm");

		// Keys missing from the configuration are simply absent from the result, so callers see
		// null rather than false for them.
		HashMap<String, Boolean> configMap = new HashMap<>(8);
		for (DynamicObject dynamicObject : devConfigList) {
			// 2、根据不同的操作，转换为Map
			String businessKey = dynamicObject.getString("businesskey");
			// Boolean.parseBoolean is true only for "true" in any case; null, empty or any other
			// text gives false.
			Boolean value = Boolean.parseBoolean(dynamicObject.getString("businessvalue"));
			// "in" and "out" share the in_and_out keys, so a row
			// hdm_transfer_in_and_out_require_ajob with value "TRUE" yields ajob=true for either
			// flag.
			if ("in".equals(menuFlag) || "out".equals(menuFlag)) {
				// 如果是调入、调出操作，按照调入、调出的key值来
				switch (businessKey) {
				case "hdm_transfer_in_and_out_require_aposition":
					configMap.put("aposition", value);
					break;
				case "hdm_transfer_in_and_out_require_astposition":
					configMap.put("astposition", value);
					break;
				case "hdm_transfer_in_and_out_require_ajob":
					configMap.put("ajob", value);
					break;
				case "hdm_transfer_in_and_out_require_ajobgrade":
					configMap.put("ajobgrade", value);
					break;
				default:
					break;
				}
			}
			// For "apply", ajobgrade still comes from the in_and_out key, not from an
			// apply-specific key.
			if ("apply".equals(menuFlag)) {
				// 如果是申请操作，按照申请的key值来
				switch (businessKey) {
				case "hdm_transfer_apply_require_aposition":
					configMap.put("aposition", value);
					break;
				case "hdm_transfer_apply_require_astposition":
					configMap.put("astposition", value);
					break;
				case "hdm_transfer_apply_require_ajob":
					configMap.put("ajob", value);
					break;
				case "hdm_transfer_in_and_out_require_ajobgrade":
					configMap.put("ajobgrade", value);
					break;
				default:
					break;
				}
			}
			// "batch" uses the my_transfer keys for the first three fields and the in_and_out key
			// for ajobgrade; any flag other than in, out, apply or batch yields an empty map.
			if ("batch".equals(menuFlag)) {
				// 如果是我的调动操作，按照我的调动的key值来
				switch (businessKey) {
				case "hdm_my_transfer_require_aposition":
					configMap.put("aposition", value);
					break;
				case "hdm_my_transfer_require_astposition":
					configMap.put("astposition", value);
					break;
				case "hdm_my_transfer_require_ajob":
					configMap.put("ajob", value);
					break;
				case "hdm_transfer_in_and_out_require_ajobgrade":
					configMap.put("ajobgrade", value);
					break;
				default:
					break;
				}
			}
		}
		LOGGER.info("###TransferConfirmValidatorServiceImpl.getDevConfigFields configMap is:{}",
				JSONObject.toJSONString(configMap));
		return configMap;
	}

	@Override
	public Map<String, Boolean> getDevConfigFieldsByOriginator(String originator) {
		// IN and OUT both go through the "in" flag, which getDevConfigFields treats the same as
		// "out".
		if (TransferOriginatorEnum.IN.getOriginator().equals(originator)
				|| TransferOriginatorEnum.OUT.getOriginator().equals(originator)) {
			return getDevConfigFields("in");
		} else if (TransferOriginatorEnum.APPLY.getOriginator().equals(originator)) {
			return getDevConfigFields("apply");
		} else if (TransferOriginatorEnum.MY.getOriginator().equals(originator)) {
			return getDevConfigFields("batch");
		} else {
			// An unknown or null originator gets a fixed map marking aposition, astposition and
			// ajob as required, with no ajobgrade entry.
			return new HashMap<String, Boolean>() {
				private static final long serialVersionUID = 4089927389285211483L;
				{
					put("aposition", Boolean.TRUE);
					put("astposition", Boolean.TRUE);
					put("ajob", Boolean.TRUE);
				}
			};
		}
	}

}
