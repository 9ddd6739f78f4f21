package com.garrobex.security.secureemail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.security.secureemail.constants.ContentCipher;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureStatus;
import com.garrobex.security.secureemail.processors.ShadowKeyChain;
import com.garrobex.security.secureemail.processors.ShadowSecureEmailProcessor;
import com.garrobex.security.secureemail.processors.TpKeyChainStore;

import contract.DecodedInfoColumns;
import contract.MessageBodyColumns;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import renlefen.SecureEmailResultCode;
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSecureEmailProcessor.class, ShadowKeyChain.class},
        instrumentedPackages = "com.garrobex.security.secureemail.processors")
public class SecureMessageDecodeTest {
    private static final KeyPair KEYS = ShadowKeyChain.KEYS;
    private static final X509Certificate CERTIFICATE = ShadowKeyChain.CERTIFICATE;

    private static final byte[] INNER = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes(StandardCharsets.US_ASCII);

    private final Application application = RuntimeEnvironment.getApplication();
    private long messageId;

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static Uri write(File dir, String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** Stores a message whose p7m attachment holds the given CMS, decodes it and returns its decoded info. */
    private ContentValues decode(String smimeType, byte[] p7m) throws Exception {
        String mime = "Content-Type: application/pkcs7-mime; smime-type=" + smimeType + "; name=smime.p7m\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(p7m) + "\r\n";
        return decode(20, mime, p7m);
    }

    /** Stores a message of the given class with its MIME (and a p7m attachment when given), decodes it. */
    private ContentValues decode(int messageClass, String mime, byte[] p7m) throws Exception {
        ContentResolver resolver = application.getContentResolver();
        File dir = application.getCacheDir();
        ContentValues message = new ContentValues();
        message.put("subject", "Sealed");
        message.put("remote_id", "r1");
        message.put("message_class", messageClass);
        message.put("state", 0L);
        message.put("message_mime_uri", write(dir, "message.eml", mime.getBytes(StandardCharsets.US_ASCII)).toString());
        messageId = ContentUris.parseId(TestMessages.insert(1L, "Inbox", message));
        if (p7m != null) {
            ContentValues attachment = new ContentValues();
            attachment.put("message_id", messageId);
            attachment.put("account_id", 1L);
            attachment.put("name", "smime.p7m");
            attachment.put("mime_type", "application/pkcs7-mime");
            attachment.put("uri", write(dir, "smime.p7m", p7m).toString());
            attachment.put("size", (long) p7m.length);
            attachment.put("state", 3);
            resolver.insert(MessageContract.AttachmentTable.CONTENT_URI, attachment);
        }

        // A reader asking for the decoding result starts the decoding.
        resolver.query(DecodedInfoColumns.CONTENT_URI, DecodedInfoColumns.PROJECTION, "message_id=?",
                new String[] {Long.toString(messageId)}, null).close();
        for (int i = 0; i < 100; i++) {
            try (Cursor c = resolver.query(DecodedInfoColumns.CONTENT_URI, DecodedInfoColumns.PROJECTION, "account_id=?",
                    new String[] {"1"}, null)) {
                if (c.moveToFirst()) {
                    ContentValues decoded = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, decoded);
                    return decoded;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no decoding result");
    }

    private String decodedBody() throws Exception {
        ContentResolver resolver = application.getContentResolver();
        try (Cursor c = resolver.query(MessageBodyColumns.CONTENT_URI, new String[] {"message_body_uri"}, "message_id=?",
                new String[] {Long.toString(messageId)}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = resolver.openInputStream(Uri.parse(c.getString(0)))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    public void anEncryptedMessageIsDecryptedWithTheGrantedKey() throws Exception {
        // The user grants the mail key from the settings' key chooser.
        TpKeyChainStore.requestNewKey(Robolectric.setupActivity(Activity.class), null);
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CERTIFICATE));
        byte[] p7m = generator.generate(new CMSProcessableByteArray(INNER),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        ContentValues decoded = decode("enveloped-data", p7m);
        assertEquals(0, (int) decoded.getAsInteger("decode_error"));
        assertEquals(Encoding.SMIME_ENCRYPT.value(), (int) decoded.getAsInteger("encoding"));
        assertEquals(ContentCipher.AES_128_CBC.value(), (int) decoded.getAsInteger("content_cipher"));
        assertTrue(decodedBody().contains("Meet at noon."));
    }

    @Test
    public void withoutAGrantedKeyTheDecodingReportsTheMissingKeyAndItsRecipient() throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CERTIFICATE));
        byte[] p7m = generator.generate(new CMSProcessableByteArray(INNER),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        ContentValues decoded = decode("enveloped-data", p7m);
        assertEquals(SecureEmailResultCode.NO_PRIVATE_KEY.getCode(), (int) decoded.getAsInteger("decode_error"));
        assertTrue(decoded.getAsString("decode_error_description").contains("CN=Alice"));
    }

    @Test
    public void anOpaqueSignedMessageIsVerifiedAndItsSignerKept() throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                KEYS.getPrivate(), CERTIFICATE));
        generator.addCertificate(new JcaX509CertificateHolder(CERTIFICATE));
        byte[] p7m = generator.generate(new CMSProcessableByteArray(INNER), true).getEncoded();

        ContentValues decoded = decode("signed-data", p7m);
        assertEquals(0, (int) decoded.getAsInteger("decode_error"));
        assertEquals(SignatureStatus.VERIFY_SUCCESS.value(), (int) decoded.getAsInteger("signature_status"));
        assertEquals("alice@example.com", decoded.getAsString("signed_by"));
        assertEquals(HashAlgorithm.SHA256.value(), (int) decoded.getAsInteger("hash_alg"));
        assertTrue(decodedBody().contains("Meet at noon."));
    }

    @Test
    public void aClearSignedMessageIsVerifiedAgainstItsSignedPart() throws Exception {
        byte[] content = "Content-Type: text/plain\r\n\r\nMeet at noon.".getBytes(StandardCharsets.US_ASCII);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                KEYS.getPrivate(), CERTIFICATE));
        generator.addCertificate(new JcaX509CertificateHolder(CERTIFICATE));
        byte[] p7s = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        String mime = "Content-Type: multipart/signed; protocol=\"application/x-pkcs7-signature\"; micalg=sha-256;\r\n"
                + " boundary=\"b1\"\r\n\r\n--b1\r\n" + new String(content, StandardCharsets.US_ASCII) + "\r\n--b1\r\n"
                + "Content-Type: application/x-pkcs7-signature; name=smime.p7s\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(p7s) + "\r\n--b1--\r\n";

        ContentValues decoded = decode(30, mime, null);
        assertEquals(0, (int) decoded.getAsInteger("decode_error"));
        assertEquals(SignatureStatus.VERIFY_SUCCESS.value(), (int) decoded.getAsInteger("signature_status"));
        assertEquals(Encoding.SMIME_SIGN.value(), (int) decoded.getAsInteger("encoding"));
        assertEquals("alice@example.com", decoded.getAsString("signed_by"));
    }
}
