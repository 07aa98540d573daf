/*
 * Normal or Debug; Debug also writes the library's debug log lines.
 */
package net.brinenor.tracking.android;

public enum TrackingMode { Normal, Debug }
