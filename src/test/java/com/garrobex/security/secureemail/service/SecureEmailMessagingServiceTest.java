package com.garrobex.security.secureemail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Parcel;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.processors.ShadowKeyChain;
import com.garrobex.security.secureemail.processors.ShadowSecureEmailProcessor;
import com.garrobex.security.secureemail.processors.TpKeyChainStore;

import contract.EncodedInfoColumns;
import contract.SignatureType;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import provider.AccountContract;
import renlefen.SecureMessagingService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSecureEmailProcessor.class, ShadowKeyChain.class},
        instrumentedPackages = "com.garrobex.security.secureemail.processors")
public class SecureEmailMessagingServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static SecureMessagingService bind(long accountId) {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), SecureEmailMessagingService.class)
                .putExtra("account_id", accountId);
        return (SecureMessagingService) Robolectric.buildService(SecureEmailMessagingService.class, bind).create().get()
                .onBind(bind);
    }

    @Test
    public void aSentMessageIsSignedWithTheSelectedKey() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = application.getContentResolver();
        TpKeyChainStore.requestNewKey(Robolectric.setupActivity(Activity.class), null);
        ContentValues settings = new ContentValues();
        settings.put("smime_signing_key", "mail key");
        settings.put("smime_send_clear_sign", 0);

        long id = send(settings, Encoding.SMIME_SIGN, new ArrayList<>());

        try (Cursor c = resolver.query(EncodedInfoColumns.CONTENT_URI, new String[] {"message_type"}, "message_id=?",
                new String[] {Long.toString(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(SignatureType.SMIME_OPAQUE_SIGNED.getValue(), c.getInt(0));
        }
        CMSSignedData signed = new CMSSignedData(smimeObject(id));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(ShadowKeyChain.CERTIFICATE)));
        assertTrue(new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8)
                .contains("Subject: Quarterly figures"));
    }

    /**
     * Sends "Quarterly figures" from S/MIME account 1 (with these settings and an outbox) with the encoding and
     * the recipients' certificate rows given, through the service's binder as the mail app does; gives the id of
     * the stored message.
     */
    public static long send(ContentValues settings, Encoding encoding,
                            ArrayList<SecureMessageEmailCertificateValue> certificates) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        settings.put("account_id", 1L);
        settings.put("smime_enabled", 1);
        resolver.insert(AccountContract.CONTENT_URI, settings);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues outbox = new ContentValues();
        outbox.put("account_id", 1L);
        outbox.put("name", "Outbox");
        outbox.put("type", 3);
        resolver.insert(FolderContract.FolderColumns.folderUri, outbox);

        MessageValue draft = new MessageValue();
        draft.accountId = 1L;
        draft.subject = "Quarterly figures";
        Parcel parcel = Parcel.obtain();
        draft.writeToParcel(parcel, 0);
        ContentValues values = new ContentValues();
        values.put("encoding", encoding.value());
        values.writeToParcel(parcel, 0);
        parcel.writeList(certificates);
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.setDataPosition(0);
        SecureMessageValue message = new SecureMessageValue(parcel);
        parcel.recycle();

        String stored = bind(1L).encryptMessage(1L, message, new ServiceResult());
        return ContentUris.parseId(Uri.parse(stored));
    }

    /** The DER of the stored message's smime.p7m attachment. */
    public static byte[] smimeObject(long id) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (MessageAttachmentValue attachment : MessageAttachmentValue.getForMessage(application, id)) {
            if ("smime.p7m".equals(attachment.name)) {
                try (InputStream in = application.getContentResolver().openInputStream(Uri.parse(attachment.uri))) {
                    return Base64.getMimeDecoder().decode(in.readAllBytes());
                }
            }
        }
        return null;
    }

    @Test
    public void signingWithoutASelectedCertificateIsReportedInvalid() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues settings = new ContentValues();
        settings.put("account_id", 3L);
        application.getContentResolver().insert(AccountContract.CONTENT_URI, settings);

        SecureMessagingService service = bind(3L);

        SecureMessageResult result = new SecureMessageResult();
        assertFalse(service.checkSignature(3L, Encoding.SMIME_SIGN.value(), result, new ServiceResult()));
        // No signing certificate is selected: status 1, and the send options say why.
        assertEquals(1, result.resultCode);
        assertNotEquals(0, result.encryptResult);
    }
}
