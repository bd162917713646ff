/*
 * Holds DRC settings: the post processing flag and API base URL come from the constructor, while
 * the retry settings keep fixed defaults of 10 attempts, a 2-second starting delay applied at
 * retry count 2, and a 30-second cap.
 */
package com.torvoto.drcutils.service.impl;

import com.torvoto.drcutils.service.DRCConfigService;

public class DRCConfigServiceImpl implements DRCConfigService {

    boolean runPostProcessing;
    private String drcApiBaseUrl;
    private long retryNum = 10;
    private long retryMaxInterval = 30; // seconds
    private long retryStartingRetryDelayInterval = 2;// seconds
    private int retryStartingOnWhichAttempt = 2;
    private static final String DRC_API_TEST_URL = "https://test-api.example";

    public DRCConfigServiceImpl(final boolean runPostProcessing, final String drcApiBaseUrl) {
        this.runPostProcessing = runPostProcessing;
        this.drcApiBaseUrl = drcApiBaseUrl;
    }

    @Override
    public boolean isRunPostProcessing() {
        return runPostProcessing;
    }

    @Override
    public String getDrcApiBaseUrl() {
        return drcApiBaseUrl;
    }

    @Override
    public long getRetryNum() {
        return retryNum;
    }

    @Override
    public long getRetryMaxInterval() {
        return retryMaxInterval;
    }

    @Override
    public long getRetryStartingRetryDelayInterval() {
        return retryStartingRetryDelayInterval;
    }

    @Override
    public int getRetryStartingOnWhichAttempt() {
        return retryStartingOnWhichAttempt;
    }

    @Override
    public boolean isDrcTestEnvironment() {
        // A null base URL is not a test environment; otherwise any URL containing the test address
        // as a substring counts, including longer hosts or paths.
        return drcApiBaseUrl != null && drcApiBaseUrl.contains(DRC_API_TEST_URL);
    }
}
