/*
 * Abstract callback joining HFBaseCallback with HFProgressListener, so HFHttpClient can also pass
 * it as the progress listener.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;

@Deprecated
public abstract class HFProgressCallback extends HFBaseCallback implements HFProgressListener {

}
