/*
 * Stand-in for GameAnalytics' resource flow types (an analytics service).
 */
package com.gameanalytics.sdk;

public enum GAResourceFlowType {
    Undefined, Source, Sink
}
