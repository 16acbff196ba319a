package nl.quaveno.dashboardnative

import android.content.Context

// Start de live-updates en plant de achtergrondtaken en de FCM-registratie.
suspend fun startApp(vm: DashViewModel, ctx: Context) {
    // Steps run in order, so scheduling waits until start and loadThreats return.
    vm.start()
    vm.loadThreats()
    WasteReminder.schedule(ctx)
    MorningSummary.schedule(ctx)
    AlertWatch.schedule(ctx)
    FcmService.register(ctx)
    requestIgnoreBatteryOptimizations(ctx)
}
