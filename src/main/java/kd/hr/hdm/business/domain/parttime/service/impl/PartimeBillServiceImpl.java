/*
 * Implements the part-time application bill service on top of ParttimeApplyRepository and several
 * external HR services. On a quit notice it loads the employee's bills in the listed statuses,
 * changes each one in memory by its status, and saves them all in a new transaction. On audit pass
 * it keeps bills whose effect date is today or earlier and drops those ParttimeServiceHelper
 * returns as discarded. It then requests dark positions per job or standard position, fills them
 * back onto the bills, converts references to boids and saves. Other methods map a position,
 * standard position or job boid to its history version for a date, and look up superiors and org
 * chargers.
 */
package kd.hr.hdm.business.domain.parttime.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hdm.business.domain.parttime.ParttimeServiceHelper;
import kd.hr.hdm.business.domain.parttime.external.IJobExternalService;
import kd.hr.hdm.business.domain.parttime.external.IParttimeAdminOrgExternalService;
import kd.hr.hdm.business.domain.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PositionExternalService;
import kd.hr.hdm.business.repository.ParttimeApplyRepository;
import kd.hr.hdm.common.parttime.enums.PosTypeEnum;
import kd.hr.hdm.common.parttime.service.ParttimeStatusHandler;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

public class PartimeBillServiceImpl implements IParttimeBillService {

	private static final Log LOGGER = LogFactory.getLog(PartimeBillServiceImpl.class);
	/**
	 * Response code that fillTheDarkPosition requires before it reads any dark-position data.
	 */
	private static final Integer DARKPOSITION_SUCCESS = 200;
	private static final String PARAM_EMPLOYEEID = "employee_id";
	private static final String PARAM_LABORRELSTATUSID = "alaborrelstatus_id";
	private static final String RESULT_SUCCESS = "success";
	private static final String RESULT_MESSAGE = "msg";
	/**
	 * Bill statuses that dealQuitMessage loads; dealQuit has a branch for each of these five
	 * codes.
	 */
	private static final List<String> EFFECTIVESTATUS_COLLECTIONS = Arrays.asList("A", "B", "C", "G", "D");

	/**
	 * Returns a map with success and msg. It is false with a fixed text when employee_id or
	 * alaborrelstatus_id is empty, and false with a localized text when the save fails. Otherwise
	 * it is true with an empty message, which includes the case where no bill matches.
	 */
	@Override
	public Map<String, Object> dealQuitMessage(Map<String, Object> quitInfo) {
		LOGGER.info("quitInfo param is :[{}]", quitInfo);
		if (!validateRequestParam(quitInfo)) {
			return buildResult(Boolean.FALSE, "request param error");
		}
		QFilter employeeFilter = new QFilter("primaryemployee", "=", quitInfo.get(PARAM_EMPLOYEEID));
		QFilter billStatusFilter = new QFilter("billstatus", "in",
				EFFECTIVESTATUS_COLLECTIONS);
		DynamicObject[] bills = ParttimeApplyRepository.getInstance()
				.load(new QFilter[] { employeeFilter, billStatusFilter });
		// The in-memory changes from dealQuit are saved in one batch inside a new transaction; the
		// discard operations dealQuit triggers have already run before this transaction opens.
		if (!ObjectUtils.isEmpty(bills)) {
			Arrays.asList(bills).forEach(bill -> dealQuit(bill, quitInfo.get(PARAM_LABORRELSTATUSID)));
			TXHandle txHandle = TX.requiresNew();
			try {
				ParttimeApplyRepository.getInstance().update(bills);
			} catch (Exception e) {
				// Marking the handle for rollback before the close in finally keeps the failed
				// batch update from being committed.
				txHandle.setRollback(true);
				LOGGER.error("hdm_parttimeapplybill update error", e);
				return buildResult(Boolean.FALSE, ResManager.loadKDString("兼职申请数据更新失败。", "PartimeBillServiceImpl_0",
						"hr-hdm-business", new Object[0]));
			} finally {
				txHandle.close();
			}
		}
		return buildResult(Boolean.TRUE, "");
	}

	/**
	 * Clamps a null or future date to now, so a date a week ahead queries as of today. From the
	 * first hisdata row it returns vid from the row's id, and sets both job and jobVid from the
	 * row's job value. The map is empty when data or hisdata is missing or empty.
	 */
	@Override
	public Map<String, Long> getJobHisOfPosition(Long boId, Date effectDate) {
		Date now = new Date();
		if (effectDate == null || effectDate.after(now)) {
			effectDate = now;
		}
		Map<String, Object> positionHis = IParttimeAdminOrgExternalService.getInstance()
				.invokeQueryPositionHis(Collections.singletonList(boId), effectDate);
		Object data = positionHis.get("data");
		Map<String, Long> map = new HashMap<>(16);
		if (data == null) {
			return map;
		}
		// The reply must be shaped as data holding a map with a hisdata list; any other shape
		// fails on these casts.
		List<Map<String, Object>> hisData = ((List<Map<String, Object>>) ((Map) data).get("hisdata"));
		if (hisData != null && hisData.size() > 0) {
			map.put("vid", (Long) hisData.get(0).get("id"));
			map.put("job", (Long) hisData.get(0).get("job"));
			map.put("jobVid", (Long) hisData.get(0).get("job"));
		}
		return map;
	}

	/**
	 * Uses the same date clamping as getJobHisOfPosition, but here data is itself the list. vid
	 * comes from id and jobVid from job.id of the first row, and no job key is set.
	 */
	@Override
	public Map<String, Long> getJobHisOfStdPosition(Long boId, Date effectDate) {
		Date now = new Date();
		if (effectDate == null || effectDate.after(now)) {
			effectDate = now;
		}
		Map<String, Object> positionHis = IParttimeAdminOrgExternalService.getInstance()
				.invokeQueryStdPosition(Collections.singletonList(boId), effectDate);
		Map<String, Long> map = new HashMap<>(16);
		Object data = positionHis.get("data");
		// An empty list leaves the map empty, so callers get null for both vid and jobVid.
		if (data != null && !((List<Map<String, Object>>) data).isEmpty()) {
			List<Map<String, Object>> list = ((List<Map<String, Object>>) data);
			Map<String, Object> hisStdPositionMap = list.get(0);
			map.put("vid", (Long) hisStdPositionMap.get("id"));
			map.put("jobVid", (Long) hisStdPositionMap.get("job.id"));
		}
		return map;
	}

	/**
	 * Replaces the bill's job and position references with history version ids for its effect
	 * date, chosen by apositiontype. JOB sets only bjob, POS sets bjob and aposition, STD_POS sets
	 * bjob and astdposition, and any other type changes nothing. When the lookup finds no row, the
	 * fields are set to null.
	 */
	@Override
	public void changeBoIdToVId(DynamicObject effectBill) {
		Date effectDate = effectBill.getDate("effectdate");
		String posType = effectBill.getString("apositiontype");
		DynamicObject job = effectBill.getDynamicObject("bjob");
		DynamicObject position = effectBill.getDynamicObject("aposition");
		DynamicObject stdPosition = effectBill.getDynamicObject("astdposition");
		if (PosTypeEnum.JOB.getCode().equals(posType)) {
			// The reference for the chosen type must be loaded on the bill, otherwise getLong is
			// called on null and throws.
			Map<String, Long> hisJobMap = getNewHisJob(job.getLong("boid"), effectDate);
			effectBill.set("bjob", hisJobMap.get("jobVid"));
		} else if (PosTypeEnum.POS.getCode().equals(posType)) {
			long boId = position.getLong("boid");
			Map<String, Long> posAndJob = getJobHisOfPosition(boId, effectDate);
			Long newHisJobId = posAndJob.get("jobVid");
			effectBill.set("bjob", newHisJobId);
			effectBill.set("aposition", posAndJob.get("vid"));
		} else if (PosTypeEnum.STD_POS.getCode().equals(posType)) {
			long boId = stdPosition.getLong("boid");
			Map<String, Long> posAndJob = getJobHisOfStdPosition(boId, effectDate);
			Long newHisJobId = posAndJob.get("jobVid");
			effectBill.set("bjob", newHisJobId);
			effectBill.set("astdposition", posAndJob.get("vid"));
		}
	}

	/**
	 * Reverse of changeBoIdToVId: it swaps loaded version references for their boid, and for POS
	 * and STD_POS it also resets bjob to the job id held on that position. Any exception is logged
	 * and the bill is left partly changed.
	 */
	@Override
	public void changeToBoId(DynamicObject partBill) {
		try {
			if (PosTypeEnum.POS.getCode().equals(partBill.getString("apositiontype"))) {
				DynamicObject position = partBill.getDynamicObject("aposition");
				partBill.set("aposition", position.getLong("boid"));
				partBill.set("bjob", position.getLong("job_id"));
			} else if (PosTypeEnum.JOB
					.getCode().equals(partBill.getString("apositiontype"))) {
				DynamicObject job = partBill.getDynamicObject("bjob");
				partBill.set("bjob", job.getLong("boid"));
			} else if (PosTypeEnum.STD_POS
					.getCode().equals(partBill.getString("apositiontype"))) {
				DynamicObject standardPosition = partBill.getDynamicObject("astdposition");
				partBill.set("astdposition",
						standardPosition.getLong("boid"));
				partBill.set("bjob",
						standardPosition.getLong("job.id"));
			}
		} catch (Exception e) {
			LOGGER.error("changeToBoId error billid:", partBill.getLong("id"));
			LOGGER.error("changeToBoId error:", e);
		}
	}

	/**
	 * Converts each bill on its own; a failure on one bill is logged inside the single-bill method
	 * and does not stop the rest.
	 */
	@Override
	public void changeToBoId(DynamicObject[] partBills) {
		Arrays.stream(partBills).forEach(this::changeToBoId);
	}

	/**
	 * Builds one request per JOB or STD_POS bill with org, effect, user, and either job (the bjob
	 * boid) or standardposition (the astdposition boid). POS bills are skipped, and a bill whose
	 * reference throws is logged and left out. For example, bills typed JOB, POS and STD_POS yield
	 * two requests.
	 */
	@Override
	public List<Map<String, Object>> createReqList(DynamicObject[] effectBills) {
		List<Map<String, Object>> reqList = Lists.newArrayListWithExpectedSize(effectBills.length);
		Arrays.stream(effectBills).filter(bill -> PosTypeEnum.JOB.getCode().equals(bill.getString("apositiontype"))
				|| PosTypeEnum.STD_POS.getCode().equals(bill.getString("apositiontype"))).forEach(bill -> {
					try {
						Map<String, Object> detail = new HashMap<>(16);
						detail.put("org", bill.getLong("aadminorg_id"));
						String positionType = bill.getString("apositiontype");
						if (PosTypeEnum.JOB.getCode().equals(positionType)) {
							detail.put("job", bill.getDynamicObject("bjob").get("boid"));
						} else {
							detail.put("standardposition",
									bill.getDynamicObject("astdposition").get("boid"));
						}
						detail.put("effect", bill.getDate("effectdate"));
						detail.put("user", bill.getLong("person_id"));
						reqList.add(detail);
					}
					catch (Exception e) {
						LOGGER.error("error billNo is:", bill.getString("billno"));
						LOGGER.error("createReqList error:", e);
					}
				});
		return reqList;
	}

	/**
	 * Indexes the successful reply rows by user and by a key of org plus job or standard position.
	 * It then sets aposition on matching JOB or STD_POS bills, and for JOB bills also
	 * astdposition. It returns early when the reply is null or empty, when the code is not 200, or
	 * when no row succeeded.
	 */
	@Override
	public void fillTheDarkPosition(DynamicObject[] effectBills, Map<String, Object> darkPosition) {
		if (null == darkPosition || darkPosition.size() == 0) {
			return;
		} else {
			Integer code = (Integer) darkPosition.get("code");
			if (!DARKPOSITION_SUCCESS.equals(code)) {
				LOGGER.error(
						MessageFormat.format("addDarkPositionByJob failed , the error msg : {0}", darkPosition.get("ErrMsg")));
				return;
			}
			// 获取result，并以员工作为维度映射出map对象，键为员工ID，值为岗位标准岗位的hashmap
			List<Map<String, Object>> details = (List<Map<String, Object>>) darkPosition.get("data");
			Map<Long, Map<String, Map<String, Object>>> mapGroupByUser = Maps
					.newHashMapWithExpectedSize(details.size());

			for (Map<String, Object> map : details) {
				// Rows not flagged isSuccess are skipped, so no bill is ever filled from them.
				if (!((Boolean) map.get("isSuccess"))) {
					continue;
				}
				long user = (Long) map.get("user");
				Map<String, Map<String, Object>> positionMap = mapGroupByUser.putIfAbsent(user, new HashMap<>());
				if (null == positionMap) {
					positionMap = Maps.newHashMapWithExpectedSize(details.size());
				}
				// Keys join the org text and the id text with no separator, so org 100 with job
				// 2000 gives 1002000. A row carrying both job and standardposition is stored under
				// both keys.
				String org = map.get("org").toString();
				if (null != map.get("standardposition")) {
					positionMap.put(org + map.get("standardposition"), map);
				}
				if (null != map.get("job")) {
					positionMap.put(org + map.get("job"), map);
				}
				mapGroupByUser.put(user, positionMap);
			}
			if (mapGroupByUser.size() == 0) {
				LOGGER.info("get dark position all failed ... ");
				return;
			}

			// 逻辑是这样的， 先获取当前单据的员工ID， 再根据员工ID拿出来包含dark position的map对象
			// 根据positiontype判断当前应该从Job维度拿了还是从standardposition的维度拿
			Arrays.stream(effectBills).filter(temp -> PosTypeEnum.JOB.getCode().equals(temp.getString("apositiontype"))
					|| PosTypeEnum.STD_POS.getCode().equals(temp.getString("apositiontype"))).forEach(bill -> {
						long personId = bill.getLong("person_id");
						Map<String, Map<String, Object>> positionMap = mapGroupByUser.get(personId);
						// 先判断当前人员是否存在暗岗，存在就set
						if (null != positionMap) {
							String org = bill.getString("aadminorg_id");
							// A bill is matched first by its job boid and then by its standard
							// position boid, using the same org-plus-id key; the org text read
							// from aadminorg_id must equal the reply's org text.
							Map<String, Object> detailMap = positionMap.get(org + bill.getLong("bjob.boid"));
							if (null == detailMap) {
								detailMap = positionMap.get(org + bill.getLong("astdposition.boid"));
							}
							// 再设置当前人员返回的暗岗
							if (null != detailMap && positionMap.size() > 0) {
								bill.set("aposition", detailMap.get("position"));
								// Only JOB bills take the returned standard position; STD_POS
								// bills keep their own.
								if (PosTypeEnum.JOB.getCode().equals(bill.getString("apositiontype")))
									bill.set("astdposition", detailMap.get("standardposition"));
							}
						}
					});
		}
	}

	/**
	 * Saves one bill through the repository; this method opens no transaction itself.
	 */
	@Override
	public void update(DynamicObject partBill) {
		ParttimeApplyRepository.getInstance().update(partBill);
	}

	/**
	 * Calls the person service with the given ids and maps each key to the person.id values of its
	 * rows. Keys with null or empty lists are dropped, and a null or empty reply gives an empty
	 * map.
	 */
	@Override
	public Map<Long, List<Long>> invokeGetSuperiorByRole(List<Long> roleIds) {
		LOGGER.info("start PartimeBillServiceImpl invokeGetSuperiorByRole param: {}", roleIds);
		Map<Long, List<Map<String, Object>>> map = PersonExternalService.getInstance().listSuperiorByOrg(roleIds);
		if (map == null || map.size() == 0) {
			LOGGER.error("PartimeBillServiceImpl invokeGetSuperiorByRole result is null");
			return new HashMap<>();
		} else {
			LOGGER.info("end PartimeBillServiceImpl invokeGetSuperiorByRole result : {}", map);
			Map<Long, List<Long>> superiorMap = new HashMap<>(map.size());
			for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
				List<Map<String, Object>> values = entry.getValue();
				if (values != null && values.size() > 0) {
					List<Long> personIdList = values.stream().map(temp -> (Long) temp.get("person.id"))
							.collect(Collectors.toList());
					superiorMap.put(entry.getKey(), personIdList);
				}
			}
			return superiorMap;
		}
	}

	/**
	 * Null or empty input returns an empty map without a remote call. Otherwise the listSuperior
	 * result of the hrpi IHRPIWorkRoleService is returned as is, under an unchecked cast.
	 */
	@Override
	public Map<Long, List<Map<String, Object>>> getLeaderByRuleFromHRPI(List<Map<String, Object>> paramList) {
		if (CollectionUtils.isEmpty(paramList)) {
			return Maps.newHashMapWithExpectedSize(1);
		}
		return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
				"IHRPIWorkRoleService", "listSuperior", new Object[] { paramList });
	}

	/**
	 * Returns the person value of each main-charge row in reply order, keeping duplicates. An
	 * empty list comes back when the reply is null or empty.
	 */
	@Override
	public List<Long> getOrgChargers(List<Long> orgIds) {
		LOGGER.info("start PartimeBillServiceImpl invokeGetMainChargeInfoByOrg param: {}", orgIds);
		List<Map<String, Object>> maps = PersonExternalService.getInstance().invokeGetMainChargeInfoByOrg(orgIds);
		if (null == maps || maps.size() == 0) {
			LOGGER.error("PartimeBillServiceImpl invokeGetMainChargeInfoByOrg result is null");
			return new ArrayList<>();
		} else {
			LOGGER.info("end PartimeBillServiceImpl invokeGetMainChargeInfoByOrg result : {}", maps);
			return maps.stream().map(temp -> (Long) temp.get("person")).collect(Collectors.toList());
		}
	}

	/**
	 * Runs after audit approval and returns only the bills that stay effective, while saving every
	 * input bill.
	 */
	@Override
	public DynamicObject[] auditPassEvent(DynamicObject[] bills) {
		// 首先需要过滤出来哪些单据是生效中状态
		List<DynamicObject> effectBills = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			Date effectDate = bill.getDate("effectdate");
			// The day comparison ignores time of day, so a bill effective later today still
			// counts. A bill dated tomorrow is left out of the returned array but is still saved
			// below.
			if (HRDateTimeUtils.dayAfter(new Date(), effectDate) || HRDateTimeUtils.dayEquals(new Date(), effectDate)) {
				effectBills.add(bill);
			}
		}
		// 此处过滤出来不允审通过过期的单据
		List<DynamicObject> discardBills = ParttimeServiceHelper.getDiscardBills(effectBills);
		DynamicObject[] effectiveBillArr = effectBills.stream().filter(bill -> !discardBills.contains(bill))
				.toArray(DynamicObject[]::new);
		// 接下里将生效中的部分表单的单据传到人岗那里，返回黑岗集合，然后将所有集合循环，看看其它单据是否存在对应该岗，如果存在，则优先填充该岗位
		List<Map<String, Object>> reqList = createReqList(effectiveBillArr);
		if (null != reqList && reqList.size() > 0) {
			List<Map<String, Object>> bJobReqList = new ArrayList<>(reqList.size());
			List<Map<String, Object>> stdPositionReqList = new ArrayList<>(reqList.size());
			// createReqList puts either job or standardposition into each request, so each request
			// lands in exactly one of the two lists.
			for (Map<String, Object> map : reqList) {
				if (null != map.get("job")) {
					bJobReqList.add(map);
				}
				if (null != map.get("standardposition")) {
					stdPositionReqList.add(map);
				}
			}
			// The two replies come from different services, but both are applied to the whole
			// effective array; matching by key means each pass fills only the bills its reply
			// covers.
			if (bJobReqList.size() > 0) {
				Map<String, Object> darkPositionByJob = IJobExternalService.getInstance()
						.getDarkPositionByJob(bJobReqList);
				// 获取黑岗之后，填充黑岗
				fillTheDarkPosition(effectiveBillArr, darkPositionByJob);
			}
			if (stdPositionReqList.size() > 0) {
				Map<String, Object> darkPositionByStdPosition = PositionExternalService.getInstance()
						.invokerAddDarkPosition(stdPositionReqList);
				fillTheDarkPosition(effectiveBillArr, darkPositionByStdPosition);
			}
		}

		// Conversion to boids must come after the fill, because fillTheDarkPosition reads
		// bjob.boid and astdposition.boid from the loaded references.
		changeToBoId(effectiveBillArr);
		// Saves the whole input array, including future-dated and discarded bills, not just the
		// returned ones.
		ParttimeApplyRepository.getInstance().update(bills);
		return effectiveBillArr;
	}

	/**
	 * Clamps a null or future date to now and returns jobVid parsed from the string id of the
	 * first history row. An empty map comes back when the reply or its data is null or empty, and
	 * a non-numeric id throws NumberFormatException.
	 */
	@Override
	public Map<String, Long> getNewHisJob(Long boId, Date effectDate) {
		Date now = new Date();
		if (effectDate == null || effectDate.after(now)) {
			effectDate = now;
		}
		Map<String, Object> hisJobMap = IJobExternalService.getInstance()
				.selectJobHisInfo(Collections.singletonList(boId), effectDate);
		Map<String, Long> map = new HashMap<>(16);
		if (hisJobMap == null) {
			return map;
		}
		List<Map<String, Object>> data = (List<Map<String, Object>>) hisJobMap.get("data");
		if (data != null && data.size() > 0) {
			Long vJobId = Long.valueOf((String) data.get(0).get("id"));
			map.put("jobVid", vJobId);
		}
		return map;
	}

	/**
	 * Applies the quit to one bill by its status. B, D and G run the discard operation and then
	 * set billstatus F. C changes parttimestatus and auditstatus only when parttimestatus is 0. A
	 * records the given labor relation status and sets billstatus and auditstatus to F and
	 * parttimestatus to -1. All changes stay in memory until dealQuitMessage saves them.
	 */
	private void dealQuit(DynamicObject parttimeApplyBill, Object alaborrelstatusId) {
		String billStatus = parttimeApplyBill.getString("billstatus");
		LOGGER.info("dealQuit begin: the billId is : [{}], the auditStatus is : [{}]",
				parttimeApplyBill.getString("id"), billStatus);
		switch (billStatus) {
		case "B":
		case "D":
		case "G":
			// billstatus becomes F whether or not the discard call succeeded, since invokerDiscard
			// only logs failures.
			invokerDiscard(parttimeApplyBill.get("id"));
			parttimeApplyBill.set("billstatus", "F");
			break;
		case "C":
			if ("0".equals(parttimeApplyBill.getString("parttimestatus"))) {
				parttimeApplyBill.set("parttimestatus", "-1");
				parttimeApplyBill.set("auditstatus", "F");
			}
			break;
		case "A":
			parttimeApplyBill.set("blaborrelstatus", alaborrelstatusId);
			parttimeApplyBill.set("billstatus", "F");
			parttimeApplyBill.set("auditstatus", "F");
			parttimeApplyBill.set("parttimestatus", "-1");
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches the discard operation on hdm_parttimeapplybill for one bill id through the hdm
	 * app's OperationService, with validation ignored. The result and any exception are only
	 * logged, never returned to the caller.
	 */
	private void invokerDiscard(Object billId) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isListViewOp4Mutex", String.valueOf(false));
		operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
		operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", "hdm");
		operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
		try {
			Object result = DispatchServiceHelper.invokeBOSService(
					"hdm",
					OperationService.class.getSimpleName(), "invokeOperation",
					new Object[] { "discard", "hdm_parttimeapplybill",
					new Object[] { billId }, operateOption });
			LOGGER.info("abandonWorkFlow end , the billId is :[{}], invoker result is : [{}]", billId, result);
		} catch (Exception e) {
			LOGGER.info("abandonWorkFlow error, the exception msg is :[{}]", e);
		}
	}

	/**
	 * Requires a non-empty map whose employee_id and alaborrelstatus_id values are both non-empty.
	 */
	private boolean validateRequestParam(Map<String, Object> noticeInfo) {
		return !ObjectUtils.isEmpty(noticeInfo) && !ObjectUtils.isEmpty(noticeInfo.get(PARAM_EMPLOYEEID))
				&& !ObjectUtils.isEmpty(noticeInfo.get(PARAM_LABORRELSTATUSID));
	}

	private Map<String, Object> buildResult(Boolean isSuccess, String msg) {
		Map<String, Object> result = new HashMap<>(16);
		result.put(RESULT_SUCCESS, isSuccess);
		result.put(RESULT_MESSAGE, msg);
		return result;
	}

	/**
	 * Blocks unsubmit unless billStatus is B or D, and shows the status's localized name in the
	 * error when ParttimeStatusHandler knows it. For an allowed status, the operation is cancelled
	 * and a confirm dialog is shown whose callback uses the operate key. The operation goes
	 * through only when its option already carries afterconfirm.
	 */
	@Override
	public void beforeValidateUnSubmit(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args,
			String billStatus) {
		if (!"B"
				.equals(billStatus) && !"D".equals(billStatus)) {
			ParttimeStatusHandler billStatusStr = ParttimeStatusHandler.getInstance(billStatus);
			if (billStatusStr != null) {
				billStatus = billStatusStr.localString();
			}
			formPlugin.getView()
					.showErrorNotification(ResManager.loadKDString("只能撤销单据状态为“已提交”“审批中”的单据，当前单据为“%s”，不能撤销。",
							"PartimeBillServiceImpl_1", "hr-hdm-business", new Object[] { billStatus }));
			args.setCancel(true);
			return;
		}
		FormOperate operate = (FormOperate) args.getSource();
		RefObject<String> afterConfirm = new RefObject<>();
		if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), formPlugin);
			String confirmTip = ResManager.loadKDString("选中的数据撤销后流程将回到“暂存”状态，是否继续？", "PartimeBillServiceImpl_2",
					"hr-hdm-business", new Object[0]);
			formPlugin.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			args.setCancel(true);
		}
	}
}
