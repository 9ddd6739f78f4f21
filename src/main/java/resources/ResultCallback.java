package resources;

/**
 * The definition of a callback implementing the method that receives the results of performing a certain action.
 */
public interface ResultCallback {
    /**
     *
     * @param resultCode The result code of the action
     * @param result The actual result of the action
     */
    public void onResult(int resultCode, Object result);
}
