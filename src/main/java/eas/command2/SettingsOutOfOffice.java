/*
 * Base for the EAS Settings command that reads or sets out-of-office state, with each subclass
 * writing its own request body into a shared outer element. createRequestEntity serializes through
 * serializeRequest, which checks the protocol version, wraps writeRequestBody in the outer tag and
 * finishes the document before it is encoded. onResponse parses the reply, maps server statuses
 * onto the result's status code, and only on status 1 resets the account's out-of-office sync
 * status and calls the onSuccess hook.
 */
package eas.command2;

import android.content.Context;

import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.ServerResponse;
import eas.parser.OutOfOfficeParser;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;

import outofoffice.OutOfOfficeSyncStatus;

import sync.result.SyncResult2;

/**
 * Base class for OutOfOffice settings request
 */
public abstract class SettingsOutOfOffice extends EasCommand {

    public SettingsOutOfOffice(Context c, Account a) {
        super(c, a);
        Logger2.trace("EAS", "SettingsOutOfOffice object created");
    }

    /**
     * Serialize the wbxml in preparation for sending.
     *
     * @return a WbxmlSerializer that has been serialized.
     */
    @SneakyThrows
    public WbxmlSerializer serializeRequest() {
        // Versions at or below 517 are rejected; @SneakyThrows lets the checked IOException escape
        // even though the method declares none.
        final int protocolVersion = this.getProtocolVersion();
        if (protocolVersion <= 517) {
            throw new IOException("Protocol version missmatch during serialize.");
        }

        final WbxmlSerializer s = new WbxmlSerializer();
        // The outer tag must be opened before the subclass body and closed before finish(), or the
        // encoded document would be incomplete.
        s.startTag(1157);
        writeRequestBody(s);
        s.endTag();
        s.finish();

        Logger2.d("EAS", "Serialized OutOfOffice settings request.");
        return s;
    }

    /**
     * Body/state specific serialization.
     *
     * @param s The WbxmlSerializer to write to.
     */
    protected abstract void writeRequestBody(WbxmlSerializer s);

    @Override
    public void perform(SyncResult2 result) {
        executeRequest(result);
    }

    /**
     * Serialize the request and wrap it into an entity for sending.
     */
    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(serializeRequest());
    }

    @Override
    protected void onResponse(ServerResponse resp, SyncResult2 result) {
        final OutOfOfficeParser p = new OutOfOfficeParser(resp.getInputStream());
        p.parse();

        // The code starts as OK and is replaced only by the error branches below.
        result.statusCode = SyncResult2.CODE_OK;

        final int status = p.getStatus();

        // A negative top-level status falls back to the body status, whose mapped code is kept
        // only if positive; body status 1 maps to 0 and leaves OK, while 3 gives 1060.
        if (status < 0) {
          final int bodyStatus = p.getBodyStatus();
          final int s = mapStatusCode(bodyStatus);
          if(s > 0) {
            result.statusCode = s;
          }
          return;
        }

        // Any status other than 1 is an error, and unlisted values such as 7 reach the default
        // branch and give 1000.
        if (status != 1) {
          result.statusCode = mapStatusCode(status);
          return;
        }

        Logger2.d("EAS", "ooo successful.");
        // The sync status is reset before onSuccess runs.
        OutOfOfficeSyncStatus.resetSyncStatus(context, this.accountId);
        onSuccess(p);
    }

    private int mapStatusCode(final int status) {
      switch (status) {
        case 1:
          return 0;
        case 2:
          return 3030;
        case 3:
          return 1060;
        case 4:
          return 2060;
        default:
          return 1000;
      }
    }

    /**
     * Does nothing by default; a subclass overrides it to read the parsed reply.
     */
    void onSuccess(OutOfOfficeParser p) {}

    @Override
    public String getCommandName() {
        return "Settings";
    }
}
