/*
 * Describes one app release by version code, display name, notes and URL.
 */
package nl.quaveno.dashboardnative

data class UpdateInfo(val versionCode: Int, val versionName: String, val notes: String, val url: String)
