/*
 * Immutable success flag paired with a message for a restore operation.
 */
package com.cyvezo.exampleplugin.model;

public record RestoreResult(boolean success, String message) {
}
