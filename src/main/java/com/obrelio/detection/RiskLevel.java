/*
 * Bands set by RiskScorer; NONE is declared last, so ordinal order doesn't rank severity.
 */
package com.obrelio.detection;

public enum RiskLevel {
    LOW,
    MEDIUM,
    HIGH,
    NONE
}
