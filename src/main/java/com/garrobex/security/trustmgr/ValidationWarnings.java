package com.garrobex.security.trustmgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Functions as a container for {@link ValidationWarning} objects. Each instance of
 * {@link ValidationWarnings} will have at most one entry per type; warnings of a type that is
 * already present are merged into the existing entry.
 * <pre>
 * {@code
 * ValidationWarnings warnings = new ValidationWarnings();
 * warnings.add(new ValidationWarning(Type.PKIX_TIME_VALIDITY, ValidationSeverity.WARNING,
 *     "expired"));
 * warnings.add(new ValidationWarning(Type.CR_WARN_SERVER_NOT_AVAILABLE, ValidationSeverity.CRITICAL,
 *     "ocsp"));
 * }
 * </pre>
 */
public class ValidationWarnings implements Iterable<ValidationWarning> {

    /**
     * The list holds at most one warning per type and stays sorted in Type declaration order.
     */
    private final List<ValidationWarning> mWarnings;

    /**
     * Creates an instance of ValidationWarnings.
     */
    public ValidationWarnings() {
        mWarnings = new ArrayList<>();
    }

    /**
     * Creates an instance of ValidationWarnings based on another ValidationWarnings.
     *
     * @param warnings Source ValidationWarnings.
     */
    public ValidationWarnings(ValidationWarnings warnings) {
        // Copies the list; the ValidationWarning instances themselves are shared.
        mWarnings = new ArrayList<>(warnings.mWarnings);
        // Because the instances are shared, a later add that merges into an existing type changes
        // that warning in both this copy and the source.
        Collections.sort(mWarnings);
    }

    /**
     * Adds the provided ValidationWarning to the current warnings, keeping them sorted by type.
     * If a ValidationWarning of the same type already exists, the provided validation warning
     * instance is merged with the existing instance.
     *
     * @param warning ValidationWarning instance
     *
     * @throws NullPointerException Thrown if the given ValidationWarning is null.
     */
    public void add(ValidationWarning warning) {
        // A null warning throws NullPointerException here.
        ValidationWarning.Type type = warning.getType();

        for (ValidationWarning vw : mWarnings) {
            if (vw.getType().equals(type)) {
                // The merge happens in place on the stored instance. That instance may be an
                // object a caller added earlier, or one shared with a copy.
                vw.merge(warning);
                return;
            }
        }

        // The caller's instance is stored itself, so later merges into this type also change that
        // object.
        mWarnings.add(warning);
        Collections.sort(mWarnings);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidationWarnings)) {
            return false;
        }

        final ValidationWarnings that = (ValidationWarnings) o;

        // With one warning per type, equal type counts plus a matching warning for each of this
        // object's types mean both hold the same warnings. A type missing from the other object
        // gives null, which equals rejects.
        if (getTypes().size() != that.getTypes().size()) {
            return false;
        }

        for (ValidationWarning.Type t : getTypes()) {
            if (!getWarning(t).equals(that.getWarning(t))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determines if a ValidationWarning of the given warning's type exists in the current set of
     * ValidationWarnings, and the given warning is not more severe than it.
     *
     * @param warning ValidationWarning instance to check for existence in the current warning
     *                collection.
     *
     * @return <code>true</code> If a ValidationWarning of the same type exists and the given
     * warning is not more severe than it, else <code>false</code>.
     */
    boolean exists(ValidationWarning warning) {
        final ValidationWarning.Type type = warning.getType();

        for (ValidationWarning vw : mWarnings) {
            if (vw.getType().equals(type)) {
                // The result is true when the stored warning is at least as severe as the given
                // one; e.g. a stored WARNING with a given CRITICAL gives false.
                return vw.isNoMoreSevere(warning);
            }
        }

        // There was no warning of the provided type, return false.
        return false;
    }

    /**
     * Checks that every warning of the provided warnings object exists in the current object,
     * with the provided warning not being more severe than the current one of the same type.
     *
     * @param warnings ValidationWarnings to compare with the current ValidationWarnings.
     *
     * @return <code>true</code> If all of the given warnings exist in this object, else
     * <code>false</code>.
     */
    public boolean exists(ValidationWarnings warnings) {
        // An empty argument has nothing to fail on, so the result is true.
        for (ValidationWarning vw : warnings) {
            if (!exists(vw)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the highest severity rating of all warnings in the current instance.
     * {@link ValidationSeverity#CRITICAL} has the highest precedence, followed by
     * {@link ValidationSeverity#WARNING}, and then {@link ValidationSeverity#IGNORE}.
     *
     * @return Returns the highest severity rating of all warnings in the current instance
     * {@link ValidationSeverity#IGNORE} if no ValidationWarnings are present.
     */
    public ValidationSeverity getHighestSeverity() {
        // Starting at IGNORE means an empty container reports IGNORE, and IGNORE warnings never
        // raise the result.
        ValidationSeverity highest = ValidationSeverity.IGNORE;

        for (ValidationWarning w : mWarnings) {
            ValidationSeverity severity = w.getSeverity();
            if (severity.isMoreSevere(highest)) {
                highest = severity;
            }
        }

        return highest;
    }

    /**
     * Returns a set of all warning types stored in the current instance of ValidationWarnings.
     *
     * @return Set of all warning types.
     */
    public Set<ValidationWarning.Type> getTypes() {
        // The returned set does not keep the sorted order of the list.
        Set<ValidationWarning.Type> types = new HashSet<>(mWarnings.size());

        for (ValidationWarning w : mWarnings) {
            types.add(w.getType());
        }

        return types;
    }

    /**
     * Returns the ValidationWarning instance corresponding to the given Type if there is
     * one.
     *
     * @param type Type
     *
     * @return ValidationWarning instance corresponding to the given Type or null.
     */
    public ValidationWarning getWarning(ValidationWarning.Type type) {
        for (ValidationWarning w : mWarnings) {
            if (w.getType().equals(type)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        // The list is always sorted by type, so containers that are equal hash their warnings in
        // the same order.
        return Objects.hash(mWarnings);
    }

    /**
     * Returns whether there are any warnings in the current instance of ValidationWarnings.
     *
     * @return <code>true</code> If there are no warnings in the current instance, else
     * <code>false</code>.
     */
    public boolean isEmpty() {
        return mWarnings.isEmpty();
    }

    @Override
    public Iterator<ValidationWarning> iterator() {
        // Iteration runs in type order over the live list, without a copy.
        return mWarnings.iterator();
    }

    @Override
    public String toString() {
        return "Highest Severity: " + getHighestSeverity().name() + ", Warnings: " + mWarnings;
    }

    @Override
    public ValidationWarnings clone() {
        // The clone is shallow: it shares its ValidationWarning instances with this object.
        return new ValidationWarnings(this);
    }

    /**
     * Adds each of the provided warnings to the current set of validation warnings.
     *
     * @param warnings Warning objects to add to the current set of warnings.
     *
     * @throws NullPointerException Thrown if either the given ValidationWarnings is null or
     *                              one of the ValidationWarning objects in the iterable is null.
     */
    public void add(ValidationWarnings warnings) {
        // Each warning goes through add, so types already present are merged rather than
        // duplicated.
        for (ValidationWarning vw : warnings) {
            add(vw);
        }
    }
}
