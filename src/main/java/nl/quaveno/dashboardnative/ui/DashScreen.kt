package nl.quaveno.dashboardnative

import androidx.compose.runtime.Composable

@Composable
fun DashScreen() {
}
