/*
 * Base for validator engines that keep an Android Context and two executors, one for short and one
 * for long tasks, in protected fields for subclasses.
 */
package com.garrobex.security.trustmgr;

import android.content.Context;

import java.util.concurrent.Executor;

public abstract class CustomValidatorEngine implements ValidatorEngine {
    protected Context mContext;
    protected Executor mShortTaskExecutor;
    protected Executor mLongTaskExecutor;

    public CustomValidatorEngine(Context context, Executor shortTaskExecutor, Executor longTaskExecutor) {
        // Any null argument fails construction.
        if (context == null || shortTaskExecutor == null || longTaskExecutor == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }
        mContext = context;
        mShortTaskExecutor = shortTaskExecutor;
        mLongTaskExecutor = longTaskExecutor;
    }
}
