package kd.fi.cal.upgradeservice;

/**
 * 成本价来源规范升级服务。升级服务读取参数表时以本类名作为取数标识。
 */
public class CostPriceSourceSpecificationUpgradeService {
}
