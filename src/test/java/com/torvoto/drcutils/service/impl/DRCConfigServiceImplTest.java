package com.torvoto.drcutils.service.impl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DRCConfigServiceImplTest {

    @Test
    void isDrcTestEnvironmentWhenTheBaseUrlHoldsTheTestAddress() {
        assertTrue(new DRCConfigServiceImpl(true, "https://test-api.example/rdr/v1").isDrcTestEnvironment());
        assertFalse(new DRCConfigServiceImpl(true, "https://api.example/rdr/v1").isDrcTestEnvironment());
        assertFalse(new DRCConfigServiceImpl(true, null).isDrcTestEnvironment());
    }
}
