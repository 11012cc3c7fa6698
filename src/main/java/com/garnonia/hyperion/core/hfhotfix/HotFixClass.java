package com.garnonia.hyperion.core.hfhotfix;

/**
 * 标记类：HFHotFixManager.canHotFix 通过它判断热修复依赖包是否完整
 */
public class HotFixClass {
}
