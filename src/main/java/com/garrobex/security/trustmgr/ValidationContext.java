package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.ProfileResultMap;

import java.security.cert.Certificate;
import java.util.concurrent.Executor;

/**
 * Validation context holding the validation parameters and results.
 *
 */
public class ValidationContext extends PropertyMap {
    /**
     * Validation context property for certificates.
     */
    public static final Property<Certificate> CERT = Properties.create("cert", Certificate.class);

    /**
     * Validation context property for warnings.
     */
    public static final Property<ProfileResultMap> WARNINGS = Properties.create("warnings", ProfileResultMap.class);

    /**
     * Validation context property for short task executor.
     */
    public static final Property<Executor> SHORT_TASK_EXECUTOR = Properties.create("shortTaskExecutor", Executor.class);

    /**
     * Validation context property for long task executor.
     */
    public static final Property<Executor> LONG_TASK_EXECUTOR = Properties.create("longTaskExecutor", Executor.class);

    /**
     * Validation context property bag for providing extra properties not bound by the fixed
     * API. That is, this is an extension point for loosely bounded properties.
     */
    public static final Property<PropertyMap> EXT = Properties.create("extensions", PropertyMap.class);

    /**
     * Basic validation context holding validation parameters and results
     *
     * @param shortTaskExecutor short tasks executor.
     * @param longTaskExecutor long tasks executor.
     * @throws IllegalArgumentException if the executors are null.
     */
    public ValidationContext(Executor shortTaskExecutor, Executor longTaskExecutor) {
        // Both executors are required; the error is thrown before anything is stored.
        if (shortTaskExecutor == null || longTaskExecutor == null) {
            throw new IllegalArgumentException();
        }
        // Every context starts with both executors, an empty warnings map and an empty extension
        // bag, so get on these four succeeds unless they are replaced.
        add(SHORT_TASK_EXECUTOR, shortTaskExecutor);
        add(LONG_TASK_EXECUTOR, longTaskExecutor);
        add(WARNINGS, new ProfileResultMap());
        // Properties outside the fixed set go into this nested map, reached through get(EXT).
        add(EXT, new PropertyMap());
    }
}
