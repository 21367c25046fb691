package kd.hr.hdm.business.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of the part-time person information import.
 */
public interface ImportValidateService {

    /**
     * The message when the object the posting mode ("0" standard position, "1" position, "2" job)
     * needs is missing, else "".
     */
    String validatePositionType(String apositiontype, DynamicObject aStdPosition, DynamicObject position, DynamicObject job);

    /**
     * The filters plus one that keeps the primary employee files of the employee numbers.
     */
    QFilter[] filterPrimaryErManFilesByEmpNumber(QFilter[] filters, List<String> empNumberList);
}
