/*
 * Passes queries and updates of part-time batch records straight to ParttimeBatchRepository.
 * Before delete, it invokes the delete operation on the form's view with the current app id
 * attached.
 */
package kd.hr.hdm.business.domain.parttime.service.impl;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.domain.parttime.service.IParttimeBatchService;

public class ParttimeBatchServiceImpl implements IParttimeBatchService {

	private static final Log LOGGER = LogFactory.getLog(ParttimeBatchServiceImpl.class);

	@Override
	public DynamicObject queryOne(String fields, long id) {
		return ParttimeBatchRepository.getInstance().queryOne(fields, id);
	}

	@Override
	public DynamicObject[] query(String fields, QFilter[] qFilters) {
		return ParttimeBatchRepository.getInstance().query(fields, qFilters);
	}

	@Override
	public void update(DynamicObject dy) {
		ParttimeBatchRepository.getInstance().update(dy);
	}

	/**
	 * Sets currbizappid from the app id in the form's show parameters, then invokes delete on the
	 * same view.
	 */
	@Override
	public void beforeValidateDelete(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("currbizappid", formPlugin.getView().getFormShowParameter().getAppId());
		formPlugin.getView().invokeOperation("delete", operateOption);
	}
}
