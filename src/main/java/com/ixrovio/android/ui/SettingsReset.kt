package com.ixrovio.android.ui

import com.ixrovio.android.GatewayApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Best-effort unregister, then always clear local pairing + database. */
internal suspend fun resetSettings(app: GatewayApp) {
    // A failed unregister is swallowed so local unpairing and clearing still run.
    withContext(Dispatchers.IO) { runCatching { app.api.unregister() } }
    app.store.unpair()
    withContext(Dispatchers.IO) { app.db.clear() }
}
