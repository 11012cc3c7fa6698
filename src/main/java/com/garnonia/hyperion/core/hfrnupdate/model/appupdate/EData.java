/*
 * JSON wrapper holding one RNData entry, serialized into the e_data request field.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

/**
 * V2 请求中的 e_data: 本地 RN bundle 版本
 */
@HFJsonObject
public class EData {
    @HFJsonField
    public RNData rnData;
}
