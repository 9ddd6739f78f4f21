package methods;

import java.io.UnsupportedEncodingException;

import net.fortuna.ical4j.model.Calendar;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * PUT of a resource with its conditions: If-Match on the etag, or If-None-Match on the etag, or on
 * any etag ("*") for a resource that is new.
 */
public class PutMethod extends org.apache.commons.httpclient.methods.PutMethod {
    private String etag;
    private boolean ifMatch;
    private boolean ifNoneMatch;
    private boolean allEtags;
    private boolean create;

    public void setRequestPath(String path) {
        setPath(path);
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setIfMatch(boolean ifMatch) {
        this.ifMatch = ifMatch;
    }

    public void setIfNoneMatch(boolean ifNoneMatch) {
        this.ifNoneMatch = ifNoneMatch;
    }

    public void setAllEtags(boolean allEtags) {
        this.allEtags = allEtags;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setCalendarBody(Calendar calendar) {
        try {
            setRequestEntity(new StringRequestEntity(calendar.toString(), "text/calendar", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void addRequestHeaders(HttpState state, HttpConnection conn) throws java.io.IOException, HttpException {
        super.addRequestHeaders(state, conn);
        String tag = (allEtags || create || etag == null) ? "*" : etag;
        if (ifMatch) {
            setRequestHeader("If-Match", tag);
        }
        if (ifNoneMatch) {
            setRequestHeader("If-None-Match", tag);
        }
    }
}
