/*
 * Reads resultStatus and result from the map that the Alipay PayTask returns; a null map leaves
 * both null, and getResultInfo returns the same value as getResult.
 */
package com.lanvelin.reservecar.util;

import java.util.Map;

/**
 * 支付宝支付结果：PayTask 返回的 Map 中的 resultStatus 与 result
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	/** 结果码："9000" 成功，"8000" 处理中，其他失败 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	/** 同步返回需要验证的信息 */
	public String getResultInfo() {
		return result;
	}
}
