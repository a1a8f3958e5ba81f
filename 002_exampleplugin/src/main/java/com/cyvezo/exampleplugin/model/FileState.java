/*
 * Immutable pair of a last-modified time in milliseconds and a size.
 */
package com.cyvezo.exampleplugin.model;

public record FileState(long lastModifiedMillis, long size) {
}
