package com.cyvezo.exampleplugin.model;

public enum BackupReason {
    /** Manual operator-triggered backup. */
    MANUAL,
    /** Fixed interval backup. */
    FIXED_INTERVAL,
    /** Cron schedule backup trigger. */
    CRON,
    /** Idle-detection backup trigger. */
    IDLE,
    /** System startup backup trigger. */
    STARTUP,
    /** Shutdown backup trigger. */
    SHUTDOWN,
    /** Server restart backup trigger. */
    RESTART
}
