/*
 * Gives the stub a fixed version of 2 and leaves the operations to subclasses.
 */
package renlefen;

public abstract class SecureMessagingServiceImpl extends SecureMessagingService.Stub {

    @Override
    public int getVersion () {
        return 2;
    }

}
