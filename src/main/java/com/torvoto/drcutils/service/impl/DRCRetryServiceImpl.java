/*
 * Retries a Callable in a loop up to the configured attempt count, sleeping between attempts by a
 * delay that calculateNextDelay grows from the config values. Both entry points share the loop
 * shape: the last permitted attempt rethrows, and a count of zero or less skips the loop and
 * returns null without calling the task.
 */
package com.torvoto.drcutils.service.impl;

import com.torvoto.drcutils.exception.RecoverableNetworkException;
import com.torvoto.drcutils.service.DRCConfigService;
import com.torvoto.drcutils.service.DRCRetryService;

import java.util.List;
import java.util.concurrent.Callable;

public class DRCRetryServiceImpl implements DRCRetryService {

    private final DRCConfigService drcConfigService;

    public DRCRetryServiceImpl(DRCConfigService drcConfigService) {
        this.drcConfigService = drcConfigService;
    }

    @Override
    public <V> V executeWithRetryForExceptions(
        Callable<V> callable, List<Class<? extends Exception>> exceptionList) throws Exception {
        long retryDelay = 0;
        long retryNum = this.drcConfigService.getRetryNum();

        int currentRetryCount = 0;
        while (currentRetryCount < retryNum) {
            try {
                if (retryDelay > 0) {
                    Thread.sleep(retryDelay * 1000); //seconds
                }
                return callable.call();
            } catch (Exception e) {
                //only if the exception is one of ones we expect, and we have a retry pending should we actually allow it
                if (exceptionList.contains(e.getClass()) && (currentRetryCount != retryNum - 1)) {
                    retryDelay = calculateNextDelay(retryDelay, currentRetryCount);
                    currentRetryCount++;
                } else {
                    throw e;
                }
            }
        }
        return null;
    }

    @Override
    public <V> V executeWithRetry(Callable<V> callable)
        throws Exception {
        long retryDelay = 0;
        long retryNum = this.drcConfigService.getRetryNum();
        int currentRetryCount = 0;
        while (currentRetryCount < retryNum) {
            try {
                if (retryDelay > 0) {
                    Thread.sleep(retryDelay * 1000); //seconds
                }
                return callable.call();
            } catch (RecoverableNetworkException rae) {
                if (currentRetryCount != retryNum - 1) {
                    retryDelay = calculateNextDelay(retryDelay, currentRetryCount);
                    currentRetryCount++;
                } else {
                    throw rae;
                }
            }
        }
        return null;

    }

    /**
     * With defaults (10 attempts, start at count 2, cap 30), the sleeps before the second through
     * tenth attempts are 0, 0, 2, 3, 4, 6, 9, 13 and 19 seconds; the delay stays 0 until the
     * starting count because 0 times 1.5 is 0, and the cast truncates 4.5 to 4.
     */
    private long calculateNextDelay(long currentDelay, int currentRetryCount) {

        long retryDelay = currentDelay;

        if (currentRetryCount == this.drcConfigService.getRetryStartingOnWhichAttempt()) {
            retryDelay = this.drcConfigService.getRetryStartingRetryDelayInterval();
        } else {
            retryDelay = (long) (retryDelay * 1.5);

            if (retryDelay > this.drcConfigService.getRetryMaxInterval()) {
                retryDelay = this.drcConfigService.getRetryMaxInterval();
            }
        }
        return retryDelay;
    }

}
