/*
 * Declares a cloneable GSS credential element that exposes its source and its name.
 */
package app.gss;

public interface GssCredentialElement extends Cloneable {

    int getSource ( );

    GssName getName ( );
}
