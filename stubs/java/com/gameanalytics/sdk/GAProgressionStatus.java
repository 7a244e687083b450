/*
 * Stand-in for GameAnalytics' progression statuses (an analytics service).
 */
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Undefined, Start, Complete, Fail
}
