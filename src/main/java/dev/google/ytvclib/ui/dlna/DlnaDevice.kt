/*
 * Immutable record of a device: a required display name with optional location and service type.
 */
package dev.google.ytvclib.ui.dlna

data class DlnaDevice(val name: String, val location: String?, val serviceType: String?)
