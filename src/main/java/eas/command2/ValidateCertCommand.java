/*
 * Sends a certificate, its chain and an optional online-check flag from the supplied options to
 * the server as a WBXML ValidateCert request, and turns the server's answer into the sync result.
 * perform only calls executeRequest, which builds the body through createRequestEntity and passes
 * a successful response to onResponse. The parsed status is copied into the result's collectionId;
 * status 1 gives success, 2 a protocol error and any other value an unknown error, and
 * onRequestFailed logs each failure.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;

import app.common.Logger2;
import eas.ServerResponse;
import eas.parser.CertValidationParser;
import sync.result.SyncResult2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * A Validate Cert command asks the server to validate a certificate
 * and records whether it is valid.
 */
public class ValidateCertCommand extends EasCommand {
    /**
     * Public fields copied from the options in the constructor; the request builder reads them
     * when it runs, so a change made before the send is reflected in the request.
     */
    public String certificate;
    public ArrayList<String> certificateChain;
    public boolean checkOnline;

    public ValidateCertCommand(Context context, Account account,
            app.eas.command.CertValidationParser.CertOptions certConfig) {
        super(context, account);
        this.certificate = certConfig.certificate;
        this.certificateChain = certConfig.certificateChain;
        // The option's checkCrl value only decides whether the online-check element is written.
        this.checkOnline = certConfig.checkCrl;
    }

    /**
     * The chain is written only when it is non-null and non-empty, one string element per entry
     * inside a wrapping tag, and the single certificate goes in its own wrapper using the same
     * element tag. finish is called before the serializer is returned to encodeWbxml.
     */
    public WbxmlSerializer buildValidateCertRequest() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(709);
        if (certificateChain != null && certificateChain.size() > 0) {
            s.startTag(712);
            for (String cert : certificateChain) {
                s.writeStringElement(711, cert);
            }
            s.endTag();
        }
        if (certificate != null) {
            s.startTag(710);
            s.writeStringElement(711, certificate);
            s.endTag();
        }
        // The flag is written as the string 1 and left out entirely when false.
        if (checkOnline) {
            s.writeStringElement(713, "1");
        }
        s.endTag();
        s.finish();
        return s;
    }

    @Override
    public void perform(SyncResult2 syncResult) {
        executeRequest(syncResult);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildValidateCertRequest());
    }

    @Override
    public String getCommandName() {
        return "ValidateCert";
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 syncResult) throws IOException {
        // The stream is closed here, and executeRequest also closes the response afterwards.
        try (InputStream ins = response.getInputStream()) {
            CertValidationParser parser = new CertValidationParser(ins);
            parser.validateCertificate();
            // The raw status is kept in collectionId on success and failure alike, so it can be
            // read from the result.
            syncResult.collectionId = parser.certStatus;
            if (syncResult.collectionId == 1) {
                syncResult.statusCode = SyncResult2.CODE_OK;
                Logger2.w("EAS", "Valid Certifcate returned with success!");
            } else {
                syncResult.collectionId = parser.certStatus;
                if (parser.certStatus == 2) {
                    syncResult.statusCode = SyncResult2.CODE_PROTOCOL_ERROR;
                } else {
                    syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                }
                // Called directly because executeRequest only calls onRequestFailed after the send
                // phase, never after response handling.
                onRequestFailed(syncResult);
            }
        } catch (Exception iex) {
            Logger2.e("EAS", iex, "Error occured while parsing validate cert server response");
            // Parse failures are logged through onRequestFailed here before the exception is
            // rethrown.
            onRequestFailed(syncResult);
            // Rethrowing is allowed because the only checked exception thrown in the try is
            // IOException. executeRequest then sets 2110.
            throw iex;
        }
    }

    @Override
    protected void onRequestFailed(SyncResult2 syncResult) {
        Logger2.w("EAS", "Valid Certifciate returned with failure: %s", syncResult.getStatusMessage());
    }
}
