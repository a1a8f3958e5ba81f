package com.cyvezo.exampleplugin.service;

import java.io.IOException;

public interface RetentionService {
    /**
     * Enforce retention policy.
     *
     * @throws IOException if file cleanup fails
     */
    void enforceRetention() throws IOException;
}
