/*
 * Plain holder of pending, completed and failed counts, each starting at zero.
 */
package com.garrobex.email.service;

public class SyncCounters {
    int pendingCount;
    int completedCount;
    int failedCount;
}
