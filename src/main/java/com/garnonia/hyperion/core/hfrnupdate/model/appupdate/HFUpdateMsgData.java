/*
 * Plain data holder for an update reply: a status code, a message and an optional bundle package,
 * all filled by its JSON mapper.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;

@HFJsonObject
public class HFUpdateMsgData {
    @HFJsonField
    public int code;

    @HFJsonField
    public String message;

    @HFJsonField
    public BundlePackageDataV2 bundlePackage;
}
