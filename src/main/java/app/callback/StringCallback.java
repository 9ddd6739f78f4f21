/*
 * Serializable authentication callback that holds a single string value, which callers assign
 * through setValue.
 */
package app.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

public class StringCallback implements Callback, Serializable {

    private static final long serialVersionUID = 3770938795909392253L;


    private String value;

    public StringCallback() {
    }

    public void setValue(String value) {
        this.value = value;
    }


}
