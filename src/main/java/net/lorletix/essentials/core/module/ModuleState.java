/*
 * Status values that ModuleManager records for each registered module id.
 */
package net.lorletix.essentials.core.module;

public enum ModuleState {
    ENABLED,
    DISABLED,
    MISSING_DEPENDENCY,
    SAFE_MODE,
    DEGRADED,
    FAILED
}
