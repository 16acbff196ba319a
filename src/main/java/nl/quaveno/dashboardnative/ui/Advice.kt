/*
 * Holds one piece of advice as a title, body text and a free-form kind string.
 */
package nl.quaveno.dashboardnative.ui

data class Advice(val title: String, val text: String, val kind: String)
