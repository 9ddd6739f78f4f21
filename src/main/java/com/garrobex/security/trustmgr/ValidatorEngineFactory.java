package com.garrobex.security.trustmgr;

import android.content.Context;
import android.util.Log;

import com.garrobex.security.trustmgr.blacklist.BlacklistValidatorFactory;
import com.garrobex.security.trustmgr.crsvc.CRLValidatorFactory;
import com.garrobex.security.trustmgr.crsvc.OCSPValidatorFactory;
import com.garrobex.security.trustmgr.internal.CertValidatorEngine;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.pkic.PkicValidatorFactory;
import com.garrobex.security.trustmgr.x509.X509ValidatorFactory;

import security.restriction.RestrictionClient;

import lombok.SneakyThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * BlackBerry Certificate Validator Engine Factory.
 * <p>
 * ValidatorEngineFactory takes two Executors during construction: one for short tasks and one
 * for long tasks. The factory provides defaults for both Executor types, which are used
 * when no Executors are supplied.
 */
public class ValidatorEngineFactory {

    /**
     * This tag is shared by the rejection handlers of both default executors.
     */
    private static final String LOG_TAG =
            "certmgr:" + ValidatorEngineFactory.class.getSimpleName();

    /**
     * Default Executor for quick tasks.
     */
    public static final Executor DEFAULT_SHORT_TASK_EXECUTOR =
            createDefaultExecutor("CertValidatorShortTask");

    /**
     * Default Executor for long tasks.
     */
    public static final Executor DEFAULT_LONG_TASK_EXECUTOR =
            createDefaultExecutor("CertValidatorLongTask");

    private final Context mContext;

    private final Executor mShortTaskExecutor;

    private final Executor mLongTaskExecutor;

    /**
     * Null means the default profiles are added. A non-null array replaces all of them, so an
     * empty array leaves the engine with no profiles.
     */
    private ProfileType[] mOverrideProfiles = null;

    private ValidatorEngineFactory(Context context,
            Executor shortTaskExecutor, Executor longTaskExecutor,
            ProfileType[] overrideProfiles) {
        // Both null checks throw IllegalArgumentException, as the getInstance documentation
        // states.
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        if (shortTaskExecutor == null || longTaskExecutor == null) {
            throw new IllegalArgumentException("Executor is null.");
        }

        mContext = context;
        mShortTaskExecutor = shortTaskExecutor;
        mLongTaskExecutor = longTaskExecutor;
        // The array is kept without copying, so later changes a caller makes to it show up in
        // engines created afterwards.
        mOverrideProfiles = overrideProfiles;
    }

    private static Executor createDefaultExecutor(String name) {
        // The pool is fixed at 2 threads. With core equal to maximum, the 30-second keep-alive
        // does not retire them, and the queue holds 100 waiting tasks before further ones are
        // rejected.
        final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(
                        2, 2,
                        30, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>(100),
                        new DefaultThreadFactory(name),
                        new DefaultRejectedExecutionHandler(name));
        return executor;
    }

    /**
     * Creates an instance of ValidatorEngineFactory with default Executors
     * (DEFAULT_SHORT_TASK_EXECUTOR and DEFAULT_LONG_TASK_EXECUTOR).
     *
     * @param context Application Context.
     *
     * @return Instance of ValidatorEngineFactory.
     *
     * @throws IllegalArgumentException if context is null.
     */
    public static ValidatorEngineFactory getInstance(Context context) {
        return getInstance(context, DEFAULT_SHORT_TASK_EXECUTOR, DEFAULT_LONG_TASK_EXECUTOR);
    }

    /**
     * Creates a default instance of ValidatorEngineFactory.
     *
     * @param context             Application Context.
     * @param shortTaskExecutor   Executor for quick tasks.
     * @param longTaskExecutor    Executor for long tasks.
     *
     * @return Instance of ValidatorEngineFactory.
     *
     * @throws IllegalArgumentException if context or the executors are null.
     */
    public static ValidatorEngineFactory getInstance(Context context,
            Executor shortTaskExecutor,
            Executor longTaskExecutor) {
        return new ValidatorEngineFactory(context, shortTaskExecutor, longTaskExecutor, null);
    }

    /**
     * Creates a custom ValidatorEngine. Developers should implement a ValidatorEngine class and give
     * implementation class as a parameter.
     *
     * @param validatorClass Class to implement the ValidatorEngine.
     *
     * @return ValidatorEngine instance.
     */
    @SneakyThrows
    public ValidatorEngine createCustomValidatorEngine(Class validatorClass) {
        if (validatorClass == null) {
            throw new IllegalArgumentException("validator class cannot be null");
        }

        Object obj = null;
        try {
            // The class must declare a constructor taking exactly (Context, Executor, Executor).
            // That constructor receives this factory's executors.
            obj = validatorClass.getDeclaredConstructor(Context.class, Executor.class,
                    Executor.class).newInstance(mContext, mShortTaskExecutor, mLongTaskExecutor);
        } catch (NoSuchMethodException | InstantiationException |
                IllegalAccessException | InvocationTargetException e) {
            // @SneakyThrows lets exceptions thrown here leave the method without a throws clause.
            throw new ValidationException(
                    "Unable to create new " + validatorClass.getName() + " instance", e);
        }

        // The instance is created before this check, so a class that is not a
        // CustomValidatorEngine is still constructed once and then dropped.
        if (obj instanceof CustomValidatorEngine) {
            return (ValidatorEngine) obj;
        }

        throw new IllegalArgumentException(
                validatorClass.getName() + " cannot be used to create a ValidatorEngine");
    }

    /**
     * Creates a default ValidatorEngine with default validators for PKIC, certificate usage,
     * peer identity, Blacklist, OCSP, and CRL, together with the default or override profiles.
     *
     * @return ValidatorEngine instance with default validators and profiles.
     */
    @SneakyThrows
    public ValidatorEngine createDefaultValidatorEngine() {
        // Every validator below is added with followChain true, so they run one after another in
        // this order: PKIC, usage, peer identity, blacklist, OCSP, CRL. Reordering these calls
        // changes the execution order.
        ValidatorEngine validatorEngine =
                new CertValidatorEngine(mContext, mShortTaskExecutor, mLongTaskExecutor);

        // Add PKIX profile
        if (mOverrideProfiles == null) {
            validatorEngine.addProfile(new PkixProfile());
        }

        // Add PKIC validator
        validatorEngine.addValidator(PkicValidatorFactory.create(), true);

        // Add certificate usage validator and peer identity validator
        validatorEngine.addValidator(X509ValidatorFactory.createCertUsageValidator(), true);
        validatorEngine.addValidator(X509ValidatorFactory.createPeerIdentityValidator(), true);

        // Add Blacklist validator
        try {
            // Any validator factory failure aborts creation; the partly built engine is discarded
            // and no engine is returned.
            validatorEngine.addValidator(BlacklistValidatorFactory.create(mContext), true);
        } catch (InternalTrustException ite) {
            throw new ValidationException(
                    "Failed to initialize blacklist service validator", ite);
        }

        // Add OCSP validator
        try {
            validatorEngine.addValidator(OCSPValidatorFactory.create(mContext), true);

        } catch (InternalTrustException ite) {
            throw new ValidationException(
                    "Failed to initialize OCSP service validator", ite);
        }

        // Add CRL Validator
        try {
            validatorEngine.addValidator(CRLValidatorFactory.create(mContext), true);
        } catch (InternalTrustException ite) {
            throw new ValidationException(
                    "Failed to initialize CRL service validator", ite);
        }

        // Restrictions are read only while the engine is built, so their state at this point
        // decides whether the OCSP and CRL profiles are added.
        RestrictionClient rc = RestrictionClient.getInstance(mContext);
        if (mOverrideProfiles == null && rc.isOcspAllowed()) {
            validatorEngine.addProfile(new OcspProfile());
        }

        if (mOverrideProfiles == null && rc.isCrlProxyEnabled()) {
            validatorEngine.addProfile(new CrlProfile());
        }

        if (mOverrideProfiles == null) {
            validatorEngine.addProfile(new BlacklistProfile());
        }

        // Override profiles
        if (mOverrideProfiles != null) {
            // Override profiles are added in array order. One that fails to build aborts the whole
            // engine, and a null element throws NullPointerException.
            for (ProfileType pt : mOverrideProfiles) {
                try {
                    validatorEngine.addProfile(pt.buildProfile());
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new ValidationException(
                            "Failed to instantiate profile", e);
                }
            }
        }

        return validatorEngine;
    }

    /**
     * Creates a ValidatorEngineFactory for the specified profiles.
     * <p>Note: This will remove all default profiles</p>
     *
     * @param context Application Context.
     * @param shortTaskExecutor Executor for quick tasks.
     * @param longTaskExecutor Executor for long tasks.
     * @param profileTypes Only the profiles supplied will be added.
     * @return Instance of ValidatorEngineFactory.
     *
     */
    public static ValidatorEngineFactory getInstance(Context context,
            Executor shortTaskExecutor, Executor longTaskExecutor,
            ProfileType[] profileTypes) {
        return new ValidatorEngineFactory(context, shortTaskExecutor, longTaskExecutor,
                profileTypes);
    }

    /**
     * Default ThreadFactory for the default Executors. Names the ThreadGroup and Threads
     * after the given name.
     */
    private static final class DefaultThreadFactory implements ThreadFactory {

        private final String mName;

        private final ThreadGroup mThreadGroup;

        DefaultThreadFactory(String name) {
            mName = name;
            // Each executor gets its own group. Threads inherit daemon status and priority from
            // the thread whose submission creates them.
            mThreadGroup = new ThreadGroup(name + "ThreadGroup");
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread of one executor gets the same name, so logs cannot tell its two threads
            // apart by name.
            return new Thread(mThreadGroup, r, mName + "Thread");
        }
    }

    /**
     * Default RejectedExecutionHandler for the default Executors. A rejected task is only
     * logged; it is not run.
     */
    private static final class DefaultRejectedExecutionHandler
            implements RejectedExecutionHandler {

        private final String mName;

        DefaultRejectedExecutionHandler(String name) {
            mName = name;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // The task is dropped after logging and never runs, so anything waiting on its result
            // is not completed by this executor.
            Log.e(LOG_TAG, "[" + mName + "] Failed to schedule task: " + r);
        }
    }
}
