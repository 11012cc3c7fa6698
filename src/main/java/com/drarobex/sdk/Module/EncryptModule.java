/*
 * Takes the pay password from a bridge JSON payload, encrypts it through EncryptManager, and
 * replies asynchronously on the given bridge message with the encrypted value.
 */
package com.drarobex.sdk.Module;

import com.bridge.core.Message2;
import com.bridge.util.BridgeRegistry;
import com.pingan.fstandard.framework.security.EncryptManager;
import com.pingan.fstandard.framework.security.encrypt.EncryptBody;
import com.pingan.fstandard.framework.security.encrypt.EncryptType;
import com.pingan.fstandard.framework.security.encrypt.IEncryptCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptModule {
    String password;

    public void encrypt(String data, final Message2 callback) {
        final EncryptType type = EncryptType.initWithId(3);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing key or invalid JSON is only logged, and encryption still runs with
            // whatever value password holds.
            password = jsonObject.getString("payPassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EncryptManager.getInstance().encrypt(new EncryptBody<String>(password, type), new IEncryptCallback() {
            @Override
            public void onEncrypted(EncryptBody encryptBody) {
                if (encryptBody.isSuccess()) {
                    String encrypted = (String) encryptBody.getResult();
                    callback.call(BridgeRegistry.success("{\"payPassword\":\"" + encrypted + "\"}"));
                } else {
                    // A failed encryption is still sent as a success reply whose body is the
                    // literal null, so the page must inspect the body rather than the status.
                    callback.call(BridgeRegistry.success("null"));
                }
            }
        });
    }
}
