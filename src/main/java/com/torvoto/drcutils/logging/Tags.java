package com.torvoto.drcutils.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * some really useful tags/markers to organize specific types of message into easy to search logs...
 */
public final class Tags {
    /**
     * MarkerFactory hands back one shared marker per name, so repeated lookups match these.
     */
    public static final Marker DEVOPS = MarkerFactory.getMarker("devops");

    // error codes related to the DRC
    public static final Marker DRC = MarkerFactory.getMarker("drc");
    public static final Marker VRP = MarkerFactory.getMarker("VRP");

    private Tags() {
    }

}
