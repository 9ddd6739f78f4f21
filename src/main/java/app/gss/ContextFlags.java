/*
 * Holds settings for a GSS security context. Lifetime and initiator role are set at construction
 * and can be read or changed through accessors. setAll stores the delegation, mutual, replay and
 * confidentiality flags, a credential name and a flags name in one call.
 */
package app.gss;

public class ContextFlags {
    private boolean delegation;
    private boolean mutual;
    private boolean replay;
    private boolean confidentiality;
    private int lifetime;
    private boolean initiator;
    private int credentialName;
    private String flagsName;


    public ContextFlags(int lifetime, boolean initiator) {
        this.lifetime = lifetime;
        this.initiator = initiator;
    }

    //Getter Methods

    public boolean isInitiator() {
        return initiator;
    }

    public int getLifetime() {
        return lifetime;
    }


    //Setter Methods

    public void setInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }


    //Set all
    public void setAll(boolean delegation, boolean mutual, boolean replay,
                       boolean confidentiality, int credentialName,
                       String flagsName) {
        // Overwrites all six fields together and leaves lifetime and initiator untouched.
        this.delegation = delegation;
        this.mutual = mutual;
        this.replay = replay;
        this.confidentiality = confidentiality;
        this.credentialName = credentialName;
        this.flagsName = flagsName;
    }

}
