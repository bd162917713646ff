package com.torvoto.drcutils.service;

public interface DRCConfigService {

    //whether post processing is enabled
    boolean isRunPostProcessing();

    /**
     * May be null; isDrcTestEnvironment then reports false.
     */
    String getDrcApiBaseUrl();

    //Number of times to try DRC communication
    long getRetryNum();

    //in seconds, upper bound of the growing retry delay
    long getRetryMaxInterval();

    //in seconds, delay set once the starting attempt is reached
    long getRetryStartingRetryDelayInterval();

    //retry count at which the starting delay is applied
    int getRetryStartingOnWhichAttempt();

    /**
     * True when the base URL contains the test API address.
     */
    boolean isDrcTestEnvironment();

}
