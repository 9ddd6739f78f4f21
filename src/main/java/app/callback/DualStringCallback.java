package app.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Callback pairing a value with a separate response; the two fields are set independently.
 */
public class DualStringCallback implements Callback, Serializable {
    private static final long serialVersionUID = -8064222478852811804L;


    private String value;
    private String response;


    public DualStringCallback() {
    }

    /**
     * Return the value held by this callback.
     *
     * @return the value held by this callback.
     */

    public String getValue() {
        return value;
    }


    /**
     * Stores the response without touching value; null is kept as given.
     */
    public void setResponse(String response) {
        this.response = response;
    }
}
