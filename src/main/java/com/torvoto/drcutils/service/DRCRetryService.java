/*
 * Runs a task repeatedly until it succeeds, retrying on recoverable network failures or on a
 * caller-given list of exception classes.
 */
package com.torvoto.drcutils.service;

import java.util.List;
import java.util.concurrent.Callable;

public interface DRCRetryService {
    <V> V executeWithRetry(Callable<V> callable)
            throws Exception;

    <V> V executeWithRetryForExceptions(Callable<V> callable, List<Class<? extends Exception>> exceptionList)
            throws Exception;
}
