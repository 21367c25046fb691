/*
 * Declares the staff-side contract used by transfers: reading headcount usage details for a list
 * of data rows, occupying or releasing that headcount, and reading dimension metadata such as the
 * dimension list, mapped field set, select properties, per-row dimension values and platform org
 * ids. Callers get an implementation through getInstance rather than constructing one.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 岗位调配相关的人员服务接口
 *
 */
public interface TransferStaffService {

    /**
     * Resolves the implementation by interface type through HdmDomainServiceFactory, so callers
     * depend only on this interface and not on a concrete class.
     */
    static TransferStaffService getInstance() {
        return HdmDomainServiceFactory.getService(TransferStaffService.class);
    }

    /**
     * 获取岗位人员数详情
     *
     * @param queryType 查询类型
     * @param dataList  查询数据集
     * @return 人员信息
     */
    StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(String queryType, List<DynamicObject> dataList);

    /**
     * 占用/释放岗位人员
     *
     * @param dataList   占用/释放数据集
     * @param isOccupied 是否占用
     * @throws KDBizException
     */
    void occupyStaff(List<DynamicObject> dataList, boolean isOccupied) throws KDBizException;

    /**
     * 获取所有组织和岗位性质的维度信息
     *
     */
     List<Map<String, String>> queryStaffDynamicdimension();

    /**
     * 获取人员维度字段集合
     *
     */
     Set<String> getMapFieldSet();

    /**
     * 获取查询字段
     *
     */
     String getSelectProperties();

    /**
     * 获取维度字段
     *
     */
     Object getDimensionValue(String dimensionName, DynamicObject data);

    /**
     * 获取组织维度或岗位性质维度的平台组织ID
     *
     */
     long getRealOrgTeamId(String dimensionName, DynamicObject data);
}
