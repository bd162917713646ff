package com.torvoto.drcutils.service.impl;

import com.torvoto.drcutils.exception.RecoverableNetworkException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DRCRetryServiceImplTest {
    /** Three attempts; the first starting delay would come after the third, so nothing sleeps. */
    private final DRCRetryServiceImpl retryService = new DRCRetryServiceImpl(new DRCConfigServiceImpl(true, null) {
        @Override
        public long getRetryNum() {
            return 3;
        }
    });
    private final AtomicInteger attempts = new AtomicInteger();

    @Test
    void executeWithRetryRepeatsUpToRetryNumThenRethrowsTheLast() {
        Exception last = assertThrows(RecoverableNetworkException.class, () -> retryService.executeWithRetry(() -> {
            throw new RecoverableNetworkException("attempt " + attempts.incrementAndGet());
        }));
        assertEquals(3, attempts.get());
        assertEquals("attempt 3", last.getMessage());
    }

    @Test
    void executeWithRetryPassesOtherExceptionsAtOnce() {
        IllegalStateException thrown = new IllegalStateException();
        assertSame(thrown, assertThrows(IllegalStateException.class, () -> retryService.executeWithRetry(() -> {
            attempts.incrementAndGet();
            throw thrown;
        })));
        assertEquals(1, attempts.get());
    }

    @Test
    void executeWithRetrySleepsTheStartingDelayOnceItsAttemptIsReached() throws Exception {
        DRCRetryServiceImpl delayed = new DRCRetryServiceImpl(new DRCConfigServiceImpl(true, null) {
            @Override
            public long getRetryStartingRetryDelayInterval() {
                return 1;
            }

            @Override
            public int getRetryStartingOnWhichAttempt() {
                return 0;
            }
        });
        long start = System.nanoTime();
        assertEquals("done", delayed.executeWithRetry(() -> {
            if (attempts.incrementAndGet() == 1) {
                throw new RecoverableNetworkException("busy");
            }
            return "done";
        }));
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    }

    @Test
    void executeWithRetryForExceptionsRetriesOnlyTheExactClassesListed() throws Exception {
        assertEquals("done", retryService.executeWithRetryForExceptions(() -> {
            if (attempts.incrementAndGet() < 3) {
                throw new IOException("busy");
            }
            return "done";
        }, List.of(IOException.class)));
        assertEquals(3, attempts.get());
        assertThrows(FileNotFoundException.class, () -> retryService.executeWithRetryForExceptions(() -> {
            attempts.incrementAndGet();
            throw new FileNotFoundException();
        }, List.of(IOException.class)));
        assertEquals(4, attempts.get());
    }
}
