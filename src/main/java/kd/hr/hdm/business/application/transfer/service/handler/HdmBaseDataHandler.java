/*
 * Reads one property of a base-data object through one shared instance, and logs a warning and
 * answers null, rather than failing, when the object itself is absent.
 */
package kd.hr.hdm.business.application.transfer.service.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础资料属性读取
 */
public class HdmBaseDataHandler {

    private static final Log LOGGER = LogFactory.getLog(HdmBaseDataHandler.class);
    /**
     * The instance is created eagerly; the private constructor keeps it the only one.
     */
    private static final HdmBaseDataHandler INSTANCE = new HdmBaseDataHandler();

    private HdmBaseDataHandler() {
    }

    public static HdmBaseDataHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 读取基础资料的属性值（引用属性返回被引用的基础资料），基础资料为空时返回null
     */
    public Object getProperty(DynamicObject baseData, String property) {
        // A missing base-data object gives null, so a caller reading from an empty reference gets
        // no exception, only a warning that names the property.
        if (baseData == null) {
            LOGGER.warn("HdmBaseDataHandler getProperty, the base data is null, property : {}", property);
            return null;
        }
        return baseData.get(property);
    }
}
