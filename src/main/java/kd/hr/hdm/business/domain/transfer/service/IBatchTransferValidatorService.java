package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.common.transfer.enums.TransferOperateTypeEnum;

/**
 * 类描述：批量转岗异常处理-表单-校验服务
 */
public interface IBatchTransferValidatorService {

	/**
	 * Looked up through HdmDomainServiceFactory by the simple name
	 * "IBatchTransferValidatorService". Renaming this interface breaks the lookup unless the
	 * factory key changes too. The deprecated submitEffectValidate takes an origin as its second
	 * argument, not an app id.
	 */
	static IBatchTransferValidatorService getInstance() {
		return HdmDomainServiceFactory.getService(IBatchTransferValidatorService.class);
	}

	/**
	 * 批量提交并生效校验
	 *
	 * @param billObj billObj
	 * @return List<DataDiv>  DataDiv
	 * @see DataDiv
	 */
	@Deprecated
	List<DataDiv> submitEffectValidate(List<DynamicObject> billObj, String origin);

	/**
	 * 批量提交并生效校验,(多应用)
	 *
	 * @param appId    应用编号
	 * @param billObj  转岗异常市业务对象
	 * @param operatType 操作类型
	 * @return List<DataDiv>
	 */
	List<DataDiv> submitEffectValidate(String appId, List<DynamicObject> billObj, String operatType);

	/**
	 * 根据校验结果，写入operateinfo
	 *
	 * @param divList       校验结果
	 * @param operationType 操作类型
	 */
	Map<String, Object> buildOperateInfoByValResult(List<DataDiv> divList, TransferOperateTypeEnum operationType);

	/**
	 * 保存校验
	 *
	 * @param oldDy     oldDy
	 * @param newEntity newEntity
	 * @param entryType entryType
	 * @return List<DataDiv>  DataDiv
	 * @see DataDiv
	 */
	List<DataDiv> saveValidate(DynamicObject oldDy, List<DynamicObject> newEntity, String entryType);

	/**
	 * 批量提交校验
	 *
	 * @param oldDy     oldDy
	 * @param newEntity newEntity
	 * @param entryType entryType
	 * @return List<DataDiv>  DataDiv
	 * @see DataDiv
	 */
	List<DataDiv> submitValidate(DynamicObject oldDy, List<DynamicObject> newEntity, String entryType);

	/**
	 * 判断单据当前界面上的值与原有数据库数据是否存在主要字段修改
	 *
	 * @param newEntity newEntity
	 * @param dbEntity  dbEntity
	 * @return boolean true|false
	 */
	boolean isMvpFieldChanged(DynamicObject newEntity, DynamicObject dbEntity);

}
