/*
 * Holds the status fields that service responses share: result class, code, message text and XML,
 * link key, error index, timestamp and a validity flag. Each subclass must supply appendXml to
 * write itself out.
 */
package exchange.ews;

import java.util.Date;

public abstract class ServiceResponseBase {
	protected ResponseClass2 responseClass;
	protected String responseCode;
	protected String messageText;
	protected String messageXml;
	protected String descriptiveLinkKey;
	protected int errorIndex;
	protected Date timestamp;
	protected boolean valid;

	public ResponseClass2 getResponseClass() {
		return responseClass;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	abstract void appendXml(StringBuilder s);
}
