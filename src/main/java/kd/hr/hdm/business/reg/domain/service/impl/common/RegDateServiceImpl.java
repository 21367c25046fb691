package kd.hr.hdm.business.reg.domain.service.impl.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.reg.domain.service.common.IRegDateService;
import kd.hr.hdm.common.reg.enums.RegDateUnitEnum;

/**
 * hr-hdm-business
 * 转正日期计算服务
 */
public class RegDateServiceImpl implements IRegDateService {

    private static final Log LOGGER = LogFactory.getLog(RegDateServiceImpl.class);

    /**
     * Adds amount days, weeks, months or years to the calendar day of start (a month added to
     * Jan 31 gives the last day of February). A null start gives null; an unknown unit adds
     * nothing.
     */
    @Override
    public Date calcDate(Date start, int amount, String unitCode) {
        if (start == null) {
            return null;
        }
        LocalDate day = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate result;
        if (RegDateUnitEnum.DAY.getCode().equals(unitCode)) {
            result = day.plusDays(amount);
        } else if (RegDateUnitEnum.WEEK.getCode().equals(unitCode)) {
            result = day.plusWeeks(amount);
        } else if (RegDateUnitEnum.MONTH.getCode().equals(unitCode)) {
            result = day.plusMonths(amount);
        } else if (RegDateUnitEnum.YEAR.getCode().equals(unitCode)) {
            result = day.plusYears(amount);
        } else {
            LOGGER.info("calcDate unknown unit:{}", unitCode);
            result = day;
        }
        return Date.from(result.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
