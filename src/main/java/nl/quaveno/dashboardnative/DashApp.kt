package nl.quaveno.dashboardnative

import android.app.Application
import androidx.work.Configuration

/** Library manifests are not merged, so WorkManager is initialised on demand from here. */
class DashApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
