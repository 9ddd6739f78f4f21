/*
 * Stand-in for the native S/MIME library ("secureemail") that SecureEmailProcessor and
 * KeyStoreProcessor bind, done in Java on Bouncy Castle's CMS classes (see the class comment).
 */
package secureemail;

import android.content.Context;

import androidtp.AndroidTpLibrary;

import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.ContentCipher;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EntityIdentifierType;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.constants.KeyExchangeAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureStatus;
import com.garrobex.security.secureemail.processors.TpKeyChainStore;
import com.garrobex.security.secureemail.provider.certificate.CertificateTpStore;
import com.garrobex.security.tp.TpStoredObject;
import com.garrobex.security.tp.TpStoredObjectIterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Decodes S/MIME content the way the native engine does for the decoders: an enveloped message is
 * decrypted with the private key of a granted KeyChain alias whose certificate matches a recipient,
 * an opaque signed message is verified and its content returned, and in clear-signed mode a
 * detached signature is checked against the content given to setClearSigned (no output). The
 * results are kept for the getters. Outgoing content is signed with a granted key (opaque, or
 * detached when clear-signed) or encrypted for the recipients' certificates, which the key store
 * lists from the certificate store by address (the user's own from the KeyChain). Result codes: 0
 * success, 1 general failure, 11 no private key, 13 no signing identity.
 */
public final class SecureEmailLibrary {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final Context context;
    private boolean clearSigned;
    private byte[] signedContent;
    private SignatureStatus signatureStatus = SignatureStatus.UNKNOWN;
    private String signerEmail;
    private byte[] signerCertificate;
    private final List<byte[]> cmsCertificates = new ArrayList<>();
    private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.UNKNOWN;
    private HashAlgorithm hashAlgorithm = HashAlgorithm.UNKNOWN;
    private ContentCipher contentCipher = ContentCipher.UNKNOWN;
    private KeyExchangeAlgorithm keyExchange = KeyExchangeAlgorithm.UNKNOWN;
    private EncodingAction encoding = EncodingAction.NONE;
    private final List<byte[]> recipientIssuers = new ArrayList<>();
    private final List<byte[]> recipientSerials = new ArrayList<>();
    private EncodingAction encodeAction = EncodingAction.NONE;
    private HashAlgorithm encodeHash = HashAlgorithm.SHA256;
    private boolean includeCertificates = true;
    private String signingAlias;
    private int cipherPreferences;
    private final List<X509CertificateHolder> recipients = new ArrayList<>();

    public SecureEmailLibrary(Object storeContext) {
        context = storeContext instanceof Context ? (Context) storeContext : null;
    }

    public void setClearSigned(boolean clearSigned, ByteArrayInputStream content) {
        this.clearSigned = clearSigned;
        signedContent = content == null ? null : content.readAllBytes();
    }

    public void setEncoding(EncodingAction action) {
        encodeAction = action;
    }

    public void setHashAlgorithm(HashAlgorithm algorithm) {
        encodeHash = algorithm;
    }

    public void setIncludeCertificates(boolean include) {
        includeCertificates = include;
    }

    /** The signing identity: the alias of a granted KeyChain key. */
    public void setSenderSigningEntry(EntityIdentifierType type, ByteArrayInputStream identifier) {
        signingAlias = new String(identifier.readAllBytes(), StandardCharsets.UTF_8);
    }

    public void setSenderEncryptionEntry(EntityIdentifierType type, ByteArrayInputStream identifier) {
    }

    /** A recipient: a granted alias, or the DER bytes of the recipient's certificate. */
    public void addRecipientEntry(EntityIdentifierType type, ByteArrayInputStream identifier, String email) {
        byte[] id = identifier.readAllBytes();
        try {
            if (type == EntityIdentifierType.ALIAS) {
                TpStoredObject object = granted(id);
                if (object != null) {
                    recipients.add(new X509CertificateHolder(object.getCertificateEncoded()));
                }
            } else {
                recipients.add(new X509CertificateHolder(id));
            }
        } catch (java.io.IOException e) {
            // Not a certificate: the recipient is left out.
        }
    }

    /** Bit flags: AES-256 1, 3DES 2, AES-128 4; the first allowed one is used, AES-256 when none is. */
    public void setCipherPreferences(int preferences) {
        cipherPreferences = preferences;
    }

    private TpStoredObject granted(byte[] alias) {
        return context == null ? null : new TpKeyChainStore(context).findBegin(10, 1, alias).next();
    }

    /**
     * Signs (opaque, or detached when clear-signed) or encrypts the input. 13 means no signing
     * identity, 1 a failure or no recipient.
     */
    public int encodeMessage(ByteArrayInputStream in, ByteArrayOutputStream out) {
        try {
            byte[] content = in.readAllBytes();
            if (encodeAction == EncodingAction.SIGN) {
                TpStoredObject signer = signingAlias == null ? null : granted(signingAlias.getBytes(StandardCharsets.UTF_8));
                PrivateKey key = signer == null ? null : signer.getPrivateKey();
                if (key == null) {
                    return 13;
                }
                X509CertificateHolder certificate = new X509CertificateHolder(signer.getCertificateEncoded());
                String digest = encodeHash == HashAlgorithm.SHA1 ? "SHA1" : encodeHash == HashAlgorithm.SHA384 ? "SHA384"
                        : encodeHash == HashAlgorithm.SHA512 ? "SHA512" : "SHA256";
                String algorithm = digest + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
                        .build(new JcaContentSignerBuilder(algorithm).setProvider(PROVIDER).build(key), certificate));
                if (includeCertificates) {
                    generator.addCertificate(certificate);
                }
                out.write(generator.generate(new CMSProcessableByteArray(content), !clearSigned).getEncoded());
                return 0;
            }
            if (encodeAction == EncodingAction.ENCRYPT && !recipients.isEmpty()) {
                CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
                for (X509CertificateHolder recipient : recipients) {
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                            new JcaX509CertificateConverter().getCertificate(recipient)).setProvider(PROVIDER));
                }
                ASN1ObjectIdentifier cipher = (cipherPreferences & 1) != 0 || cipherPreferences == 0 ? CMSAlgorithm.AES256_CBC
                        : (cipherPreferences & 2) != 0 ? CMSAlgorithm.DES_EDE3_CBC : CMSAlgorithm.AES128_CBC;
                out.write(generator.generate(new CMSProcessableByteArray(content),
                        new JceCMSContentEncryptorBuilder(cipher).setProvider(PROVIDER).build()).getEncoded());
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
        return 1;
    }

    public int decodeMessage(ByteArrayInputStream in, ByteArrayOutputStream out) {
        try {
            byte[] data = in.readAllBytes();
            if (data.length > 0 && data[0] != 0x30) {
                data = Base64.getMimeDecoder().decode(data);
            }
            if (clearSigned) {
                verify(new CMSSignedData(new CMSProcessableByteArray(signedContent), data));
                return 0;
            }
            ContentInfo info = ContentInfo.getInstance(data);
            if (CMSObjectIdentifiers.envelopedData.equals(info.getContentType())) {
                return decrypt(new CMSEnvelopedData(info), out);
            }
            if (CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
                CMSSignedData signed = new CMSSignedData(info);
                verify(signed);
                out.write((byte[]) signed.getSignedContent().getContent());
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
        return 1;
    }

    private int decrypt(CMSEnvelopedData enveloped, ByteArrayOutputStream out) throws Exception {
        encoding = EncodingAction.ENCRYPT;
        contentCipher = cipherOf(enveloped.getEncryptionAlgOID());
        Collection<RecipientInformation> recipients = enveloped.getRecipientInfos().getRecipients();
        for (RecipientInformation recipient : recipients) {
            RecipientId id = recipient.getRID();
            if (id instanceof KeyTransRecipientId && ((KeyTransRecipientId) id).getIssuer() != null) {
                recipientIssuers.add(((KeyTransRecipientId) id).getIssuer().toString().getBytes(StandardCharsets.UTF_8));
                recipientSerials.add(((KeyTransRecipientId) id).getSerialNumber().toByteArray());
            }
        }
        if (context == null) {
            return 11;
        }
        TpStoredObjectIterator objects = new TpKeyChainStore(context).findBegin(0, 0, null);
        for (TpStoredObject object = objects.next(); object != null; object = objects.next()) {
            X509CertificateHolder holder = new X509CertificateHolder(object.getCertificateEncoded());
            for (RecipientInformation recipient : recipients) {
                if (recipient.getRID().match(holder)) {
                    PrivateKey key = object.getPrivateKey();
                    if (key == null) {
                        continue;
                    }
                    keyExchange = KeyExchangeAlgorithm.P1_RSA_ENCRYPTION;
                    out.write(recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(PROVIDER)));
                    return 0;
                }
            }
        }
        return 11;
    }

    private void verify(CMSSignedData signed) throws Exception {
        encoding = EncodingAction.SIGN;
        signatureStatus = SignatureStatus.VERIFY_FAILURE;
        for (X509CertificateHolder holder : signed.getCertificates().getMatches(null)) {
            cmsCertificates.add(holder.getEncoded());
        }
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                continue;
            }
            X509CertificateHolder holder = matches.iterator().next();
            signerCertificate = holder.getEncoded();
            signerEmail = AndroidTpLibrary.emailOf(holder);
            hashAlgorithm = hashOf(signer.getDigestAlgorithmID().getAlgorithm());
            signatureAlgorithm = signatureOf(holder, hashAlgorithm);
            try {
                if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(holder))) {
                    signatureStatus = SignatureStatus.VERIFY_SUCCESS;
                }
            } catch (CMSException e) {
                // A certificate not valid when signing, or a broken signature: the status stays failed.
            }
            return;
        }
    }

    private static HashAlgorithm hashOf(ASN1ObjectIdentifier oid) {
        if (OIWObjectIdentifiers.idSHA1.equals(oid)) return HashAlgorithm.SHA1;
        if (NISTObjectIdentifiers.id_sha224.equals(oid)) return HashAlgorithm.SHA224;
        if (NISTObjectIdentifiers.id_sha256.equals(oid)) return HashAlgorithm.SHA256;
        if (NISTObjectIdentifiers.id_sha384.equals(oid)) return HashAlgorithm.SHA384;
        if (NISTObjectIdentifiers.id_sha512.equals(oid)) return HashAlgorithm.SHA512;
        if (PKCSObjectIdentifiers.md5.equals(oid)) return HashAlgorithm.MD5;
        return HashAlgorithm.UNKNOWN;
    }

    private static SignatureAlgorithm signatureOf(X509CertificateHolder holder, HashAlgorithm hash) {
        boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(holder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
        switch (hash) {
            case SHA1: return rsa ? SignatureAlgorithm.RSA_SHA1 : SignatureAlgorithm.ECDSA_SHA1;
            case SHA224: return rsa ? SignatureAlgorithm.RSA_SHA224 : SignatureAlgorithm.ECDSA_SHA224;
            case SHA256: return rsa ? SignatureAlgorithm.RSA_SHA256 : SignatureAlgorithm.ECDSA_SHA256;
            case SHA384: return rsa ? SignatureAlgorithm.RSA_SHA384 : SignatureAlgorithm.ECDSA_SHA384;
            case SHA512: return rsa ? SignatureAlgorithm.RSA_SHA512 : SignatureAlgorithm.ECDSA_SHA512;
            default: return rsa ? SignatureAlgorithm.RSA : SignatureAlgorithm.ECDSA;
        }
    }

    private static ContentCipher cipherOf(String oid) {
        if (NISTObjectIdentifiers.id_aes128_CBC.getId().equals(oid)) return ContentCipher.AES_128_CBC;
        if (NISTObjectIdentifiers.id_aes192_CBC.getId().equals(oid)) return ContentCipher.AES_192_CBC;
        if (NISTObjectIdentifiers.id_aes256_CBC.getId().equals(oid)) return ContentCipher.AES_256_CBC;
        if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(oid)) return ContentCipher.TRIPLE_DES_CBC;
        return ContentCipher.UNKNOWN;
    }

    public SignatureStatus getSignatureStatus() {
        return signatureStatus;
    }

    public String getSignerEmailAddress() {
        return signerEmail;
    }

    public void getSignerCertificate(ByteArrayOutputStream out) {
        if (signerCertificate != null) {
            out.write(signerCertificate, 0, signerCertificate.length);
        }
    }

    public void getSignerCmsCertificate(List<byte[]> certificates) {
        certificates.addAll(cmsCertificates);
    }

    public SignatureAlgorithm getSignatureAlgorithmType() {
        return signatureAlgorithm;
    }

    public HashAlgorithm getHashType() {
        return hashAlgorithm;
    }

    public ContentCipher getContentCipher() {
        return contentCipher;
    }

    public KeyExchangeAlgorithm getKeyExchangeAlgorithm() {
        return keyExchange;
    }

    public EncodingAction getEncoding() {
        return encoding;
    }

    /** Issuer names and serial numbers of the recipients of the last enveloped message. */
    public void getRecipientInfo(List<byte[]> issuers, List<byte[]> serials, List<byte[]> unused) {
        issuers.addAll(recipientIssuers);
        serials.addAll(recipientSerials);
    }

    public String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case 0: return "success";
            case 11: return "no private key";
            default: return "general failure";
        }
    }

    /** The certificates of the granted KeyChain aliases, as KeyStoreProcessor reports them. */
    public int getPersonalCertificates(List<Certificate> certificates) {
        if (context == null) {
            return 1;
        }
        TpStoredObjectIterator objects = new TpKeyChainStore(context).findBegin(0, 0, null);
        for (TpStoredObject object = objects.next(); object != null; object = objects.next()) {
            try {
                byte[] encoded = object.getCertificateEncoded();
                String alias = new String(object.getAttributeById(1));
                certificates.add(new Certificate(EntityIdentifierType.ALIAS, object.getAttributeById(1),
                        actionOf(encoded), alias, encoded));
            } catch (java.io.IOException e) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The encryption-capable certificates that the certificate store (the certificate provider's
     * rows) holds for the address. The identifier is the certificate itself, as the senders' JSON
     * carries it and addRecipientEntry reads it; no entity type names that form.
     */
    public int getRecipientCertificates(String email, List<Certificate> certificates) {
        if (context == null) {
            return 1;
        }
        TpStoredObjectIterator objects = new CertificateTpStore(context).findBegin(2, 0, email.getBytes());
        try {
            for (TpStoredObject object = objects.next(); object != null; object = objects.next()) {
                byte[] encoded = object.getCertificateEncoded();
                certificates.add(new Certificate(EntityIdentifierType.UNKNOWN_ENTITY_TYPE, encoded, actionOf(encoded),
                        email, encoded));
            }
        } catch (java.io.IOException e) {
            return 1;
        } finally {
            objects.destroy();
        }
        return 0;
    }

    /** What the certificate's key usage allows: all when it has no key usage. */
    private static EncodingAction actionOf(byte[] encoded) throws java.io.IOException {
        KeyUsage usage = KeyUsage.fromExtensions(new X509CertificateHolder(encoded).getExtensions());
        boolean sign = usage == null || usage.hasUsages(KeyUsage.digitalSignature);
        boolean encrypt = usage == null || usage.hasUsages(KeyUsage.keyEncipherment);
        return sign && encrypt ? EncodingAction.SIGN_ENCRYPT
                : sign ? EncodingAction.SIGN : encrypt ? EncodingAction.ENCRYPT : EncodingAction.NONE;
    }
}
