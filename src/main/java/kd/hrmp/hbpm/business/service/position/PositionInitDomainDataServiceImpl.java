package kd.hrmp.hbpm.business.service.position;

/**
 * 定岗初始化领域数据服务
 */
public class PositionInitDomainDataServiceImpl {
}
