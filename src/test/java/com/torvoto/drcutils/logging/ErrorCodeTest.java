package com.torvoto.drcutils.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ErrorCodeTest {

    @Test
    void logsAtItsLevelWithItsMarkerAndTheInfoUrlOnlyWhileLogging() {
        Logger logger = (Logger) LoggerFactory.getLogger(ErrorCodeTest.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);

        ErrorCode.DRC_FAIL.log(logger);
        ErrorCode.DRC_FLAKEY.log(logger, 503, "busy");

        ILoggingEvent error = appender.list.get(0);
        ILoggingEvent warning = appender.list.get(1);
        assertEquals("VRP-0064", ErrorCode.DRC_FAIL.getCode());
        assertEquals(Level.ERROR, error.getLevel());
        assertEquals(List.of(Tags.VRP), error.getMarkerList());
        assertEquals("https://wiki.example:8086/confluence/display/AC/VRP+Error+Codes#VRP-0064",
                error.getMDCPropertyMap().get(ContextFields.INFO_URL));
        assertEquals(Level.WARN, warning.getLevel());
        assertEquals("DRC is acting flakey - returned a 503 with text busy", warning.getFormattedMessage());
        assertNull(MDC.get(ContextFields.INFO_URL));
    }
}
