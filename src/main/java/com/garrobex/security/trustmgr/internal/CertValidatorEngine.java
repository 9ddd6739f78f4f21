package com.garrobex.security.trustmgr.internal;

import android.content.Context;
import android.util.Log;

import com.garrobex.security.trustmgr.BlacklistProfile;
import com.garrobex.security.trustmgr.CrlProfile;
import com.garrobex.security.trustmgr.CustomValidatorEngine;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.FutureResultException;
import com.garrobex.security.trustmgr.OcspProfile;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.Profile;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidationWarnings;
import com.garrobex.security.trustmgr.Validator;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;
import security.restriction.RestrictionClient;

public class CertValidatorEngine extends CustomValidatorEngine {
  private final ProfileRegistry profileStore = new ProfileRegistry();
  private final List<Validator> primaryValidators = new ArrayList<>();
  private final List<Validator> secondaryValidators = new ArrayList<>();
  /**
   * These flags are only ever set to true, by recordProfileType during validate, and they choose
   * the merge in applyRevocation.
   */
  private boolean ocspEnabled, crlEnabled;
  private final ValidationResultMerger revocationMerger = new ValidationResultMerger();
  private SeverityPolicy severityPolicy;

  public CertValidatorEngine(Context context, Executor shortOps, Executor longOps) {
    super(context, shortOps, longOps);
    // The default policy decides which issues become warnings and at what severity.
    severityPolicy = SeverityPolicies.create(context, SeverityPolicies.PolicyType.DEFAULT);
  }

  private void recordProfileType(Profile profile) {
    // This is an exact class comparison, so a subclass of OcspProfile or CrlProfile sets neither
    // flag.
    if (profile.getType() == OcspProfile.class) {
      ocspEnabled = true;
    }
    if (profile.getType() == CrlProfile.class) {
      crlEnabled = true;
    }
  }

  /**
   * Converts a collection of issues to ValidationWarnings applying the
   * severity policy and skipping the ignored ones
   */
  private ValidationWarnings toWarnings(Collection<? extends ValidationIssue> issues) {
    final ValidationWarnings results = new ValidationWarnings();
    // A null collection gives an empty warnings object.
    if (issues != null) {
      for (ValidationIssue issue : issues) {
        ValidationSeverity severity = severityPolicy.severityOf(issue);

        // Ignored issues are dropped entirely rather than added with IGNORE severity.
        if (severity == ValidationSeverity.IGNORE) {
          continue;
        }

        ValidationWarning.Type type = WarningTypeMapper.toWarningType(issue);
        List<String> messages = issue.getMessages();


        ValidationWarning warning = new ValidationWarning(type, severity, messages);
        results.add(warning);
      }
    }

    return results;
  }

  /**
   * Creates the result for the cert path of the context, filled in from the PKIX profile
   *
   * @param context
   * @return the validation result
   */
  private ValidationResult createResult(ValidationContext context) {
    CertPath certPath = context.get(PkixProperties.certPath);
    ValidationResult vr = new ValidationResult(certPath);
    // Without a PKIX profile the result carries only the cert path.
    PkixProfile pkixProfile = profileStore.getProfile(PkixProfile.class);

    if (pkixProfile != null) {
      vr.setReferenceDate(pkixProfile.getReferenceDate());
      vr.setCertificateUsageType(pkixProfile.getCertificateUsageType());
      vr.setPresentedPeerIdentity(pkixProfile.getPeerIdentity());
    }
    return vr;
  }

  /**
   * Associates all the supported profile elements in a list with a specific validator.
   *
   * @param validator
   * @param profiles
   * @return the set of assigned profiles
   */
  private Set<Profile> assignProfiles(Validator validator, Collection<? extends Profile> profiles)
          throws InternalTrustException {
    Set<Profile> accepted = new HashSet<>();

    for (Profile profile : profiles) {
      // Only supported types are handed over; the caller checks that every profile found some
      // validator.
      if (validator.supportsProfile(profile.getType())) {
        validator.addProfile(profile);
        accepted.add(profile);
      }
    }
    return accepted;
  }


  private void applyRevocation(ValidationContext context, ProfileResultMap aggregator,
              ValidationResult result) {
    CertPath certPath = context.get(PkixProperties.certPath);
    // Missing entries become empty results, so each merge below always has both inputs.
    ValidationResults crl = aggregator.getResult(CrlProfile.class);
    if (crl == null) {
      crl = new ValidationResults();
    }

    ValidationResults ocsp = aggregator.getResult(OcspProfile.class);
    if (ocsp == null) {
      ocsp = new ValidationResults();
    }

    ValidationResults blacklist = aggregator.getResult(BlacklistProfile.class);
    if (blacklist == null) {
      blacklist = new ValidationResults();
    }

    RestrictionClient restrictionClient = RestrictionClient.getInstance(mContext);
    final ValidationResults aggregated;
    // Blacklist results are always included. OCSP and CRL results are included only when their
    // profile type was recorded for a queued validator.
    if (ocspEnabled) {
      if (crlEnabled) {
        // Merge OCSP and CRL for the chain, then with the blacklist
        ValidationResults chainRevocation = revocationMerger.mergeChain(certPath, ocsp, crl);
        ValidationResults fullRevocation = revocationMerger.mergeFull(certPath, chainRevocation,
                blacklist);
        aggregated = fullRevocation;
      }
      else {
        // Only OCSP is enabled
        ValidationResults fullRevocation = revocationMerger.mergeFull(certPath, ocsp, blacklist);
        aggregated = fullRevocation;
      }
    }
    else if (crlEnabled) {
      // Only CRL is enabled
      ValidationResults fullRevocation = revocationMerger.mergeFull(certPath, crl, blacklist);
      aggregated = fullRevocation;
    }
    else { // Neither OCSP nor CRL is enabled
      aggregated = blacklist;
    }
    // merge the results
    addWarnings(aggregated, result);
  }

  /**
   * Add all the unignorable warnings to a ValidationResult
   *
   * @param results
   * @param result
   */
  private void addWarnings(ValidationResults results, ValidationResult result) {
    ValidationWarnings common = toWarnings(results.getPathIssues());
    result.addCommonWarnings(common);
    // Each cert in the result's path is looked up in turn, and a null issue list becomes empty
    // warnings.
    for (Certificate cert : result.getCertificatePath().getCertificates()) {
      ValidationWarnings warnings = toWarnings(results.getCertIssues(cert));
      result.addCertificateWarnings(cert, warnings);
    }
  }

  private void addWarningsFor(Class<? extends Profile> profile, ProfileResultMap aggregator,
              ValidationResult result) {
    ValidationResults warnings = aggregator.getResult(profile);
    // A profile with no recorded results adds nothing.
    if (warnings == null) {
      return;
    }

    addWarnings(warnings, result);
  }

  /**
   * Builds the final result from the warnings collected in the context.
   *
   * @return the validation results
   */
  private ValidationResult validateSynchronously(ValidationContext context)
          throws ValidationException, InternalTrustException {
    ValidationResult result = createResult(context);

    // Most warnings are computed as we go along and kept in the intermediate
    // warning object, contained in the property map. This object is transformed into
    // the final *warnings* here.
    final ProfileResultMap summary = context.get(ValidationContext.WARNINGS);
    // PKIX warnings are added before revocation warnings.
    addWarningsFor(PkixProfile.class, summary, result);
    applyRevocation(context, summary, result);

    return result;
  }

  @Override
  public void addProfile(Profile profile) {
    profileStore.register(profile);
  }

  @Override
  public void addValidator(Validator validator, boolean isPrimary) {
    if (isPrimary) {
      primaryValidators.add(validator);
    }
    else {
      secondaryValidators.add(validator);
    }
  }

  @Override
  public <P extends Profile> P getProfile(Class<P> profileType) {
    return profileStore.getProfile(profileType);
  }

  @Override
  public void removeProfile(Class<? extends Profile> profileType) {
    profileStore.removeProfile(profileType);
  }

  @Override
  @SneakyThrows
  public FutureResult<ValidationResult> validate(Certificate cert) {
    // Sanity check: all the profiles have an assigned validator.
    Collection<? extends Profile> tbAssigned = profileStore.getProfiles();
    // Every registered profile must be accepted by some primary validator. Secondary validators do
    // not count toward this check.
    Set<Profile> unassigned = new HashSet<>(tbAssigned);

    for (Validator v : primaryValidators) {
      Set<Profile> accepted;
      try {
        // A validator that rejects a profile it claims to support stops validation with
        // ValidationException.
        accepted = assignProfiles(v, tbAssigned);
      } catch (InternalTrustException e) {
        throw new ValidationException("Failed to initialize validator: " + v.getClass(), e);
      }
      if (unassigned.size() > 0) {
        unassigned.removeAll(accepted);
      }
    }

    // This throws synchronously through SneakyThrows, before any task is queued.
    if (unassigned.size() > 0) {
      throw new ValidationException("No validator for some profiles");
    }

    // Create a validation context
    ValidationContext context = new ValidationContext(mShortTaskExecutor, mLongTaskExecutor);
    context.add(ValidationContext.CERT, cert);

    // Queue the supported validation tasks up in order that they may be executed
    // asynchronously
    final Queue<Validator> queue = new LinkedList<>();
    // First, all primary validators
    for (Validator v : primaryValidators) {
      // A validator is queued at most once, on its first supported profile. Only that profile's
      // type feeds the revocation flags.
      for (Profile p : profileStore.getProfiles()) {
        if (v.supportsProfile(p.getType())) {
          recordProfileType(p);
          queue.add(v);
          break;
        }
      }
    }
    // Then, all secondary validators
    for (Validator v : secondaryValidators) {
      // Secondary validators are queued after all primaries, but they never receive profiles
      // through assignProfiles.
      for (Profile p : profileStore.getProfiles()) {
        if (v.supportsProfile(p.getType())) {
          recordProfileType(p);
          queue.add(v);
          break;
        }
      }
    }
    // Create a result to return
    final FutureResultImpl<ValidationResult> result = new FutureResultImpl<>();
    ValidationTask task = new ValidationTask(queue, context, result);
    // Validators run one at a time on the short-op executor. The future completes after the last
    // one succeeds or at the first failure.
    mShortTaskExecutor.execute(task);
    return result;
  }

  private class ValidationTask implements Runnable {
    private final ValidationContext context;
    private final Queue<Validator> queue;
    private final FutureResultImpl<ValidationResult> resultFuture;

    ValidationTask(Queue<Validator> queue,
        ValidationContext context,
        FutureResultImpl<ValidationResult> resultFuture) {
      this.resultFuture = resultFuture;
      this.context = context;
      this.queue = queue;
    }

    /**
     * Runs the next validator, or completes the result once the queue is empty
     */
    private void runNext() {
      try {
        // A failure, a cancel or a timeout completes the future, and the remaining validators are
        // then skipped.
        if (resultFuture.isDone()) {
          // We have already failed.
          return;
        }

        if (queue.isEmpty()) {
          // The final result is built only after every queued validator succeeded, from the
          // WARNINGS map in the context.
          ValidationResult result = validateSynchronously(context);
          resultFuture.setResult(result);
        }
        else {
          // Run the next thing in the list
          validateWith(queue.remove());
        }
      } catch (ValidationException | InternalTrustException e) {
        resultFuture.setFailure(e);
      }
    }

    /**
     * Validate with a given validator and schedule the next task
     *
     * @param validator
     */
    private void validateWith(Validator validator) throws InternalTrustException {
      // The next validator starts only from this callback, so validators never overlap. After a
      // failure runNext is not called again.
      validator.validate(context).addCallback(new FutureResult.Callback<Void>() {
        @Override
        public void onResult(Void arg) {
          runNext();
        }

        @Override
        public void onException(FutureResultException t) {
          resultFuture.setFailure(t);
        }
      }, mShortTaskExecutor);
    }

    /**
     * The worker thread code.
     *
     * This is run in the short-op executor. It runs the first validator in the list.
     */
    public void run() {
      try {
        runNext();
      } catch (RuntimeException e) {
        Log.d("certmgr:trustmgr:CertValidatorEngine", "Worker thread: unhandled exception", e);
        resultFuture.setFailure(e);
      } catch (Throwable t) {
        Log.d("certmgr:trustmgr:CertValidatorEngine", "Worker thread: unhandled exception", t);
      }
    }
  }
}
