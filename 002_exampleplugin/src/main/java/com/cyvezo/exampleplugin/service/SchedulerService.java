package com.cyvezo.exampleplugin.service;

public interface SchedulerService {
    /**
     * Start scheduled tasks.
     */
    void start();

    /**
     * Stop scheduled tasks.
     */
    void stop();
}
