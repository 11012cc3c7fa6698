/*
 * Holds one integer version that RNData's mapper reads from and writes to JSON.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

@HFJsonObject
public class RNData {
    @HFJsonField
    public int version;
}
