/*
 * Presents the objects on a PKCS#11 token as a KeyStore, using the session of the IBMPKCS11Impl
 * provider. engineLoad logs in when given a password, scans every object the session can see, and
 * fills the entries table with private-key, secret-key and trusted-certificate entries keyed by
 * lower-case alias. For private keys it builds certificate chains with a PKIX path builder.
 * Lookups go through that table, so it stays empty until a load. Writes and deletes first change
 * token objects (copying keys into persistent relabelled objects, writing or walking certificate
 * chains, destroying replaced objects) and update the table last, while storing to a stream is
 * refused because the token itself holds the state.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.callback.CallbackHandler;

/**
 * class PKCS11KeyStore
 * This class implements the KeyStoreSpi abstract methods.
 * All aliases are stored in lower case in the hashtable.
 */
public final class PKCS11KeyStore extends KeyStoreSpi {

    /**
     * Trusted-certificate entry. cert is the parsed certificate handed to callers, and certObject
     * is the token object that is destroyed when the alias is replaced or deleted. label keeps the
     * alias or token label in its original case, while the table key is lower-cased. keyID is the
     * CKA_ID written for or read from the object.
     */
    class TrustedCertEntry {
        Certificate cert;
        PKCS11Object certObject;
        private byte[] keyID;
        private String label;
    }

    /**
     * Key entry for a private key. key wraps keyObject, the token object it was loaded from or
     * copied into. chain is null when no certificate chain is known; otherwise element 0 is the
     * leaf whose public key pairs with key.
     */
    class PrivateKeyEntry {
        Key key;
        PKCS11Object keyObject;
        Certificate chain[];
    }

    /**
     * Key entry for a secret key. keyObject is the token object behind key, and no certificates
     * are tied to it.
     */
    class SecretKeyEntry {
        Key key;
        PKCS11Object keyObject;
    }

    private static Debug debug1 = Debug.getInstance("pkcs11impl");
    private static Debug debug2 = Debug.getInstance("pkcs11keystore");
    /**
     * Tracing goes to the "pkcs11impl" channel when it is enabled and to "pkcs11keystore"
     * otherwise. When neither is enabled, debug is null and every trace call below is skipped by
     * its null check.
     */
    private static Debug debug = (debug1 == null ? debug2 : debug1);
    private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore";
    private PKCS11Session session = null;
    /**
     * Maps a lower-case alias to a TrustedCertEntry, PrivateKeyEntry or SecretKeyEntry. The
     * setters, engineDeleteEntry and engineLoad lock on this table. engineGetEntry and
     * engineSetEntry lock on the keystore object instead.
     */
    private Hashtable entries = new Hashtable();
    private Provider provider;
    /**
     * Name used to ask the provider framework for key and certificate factories, signatures and
     * the login provider. The constructor that takes a provider replaces it with that provider's
     * name.
     */
    private String providerName = "IBMPKCS11Impl";

    /**
     * Takes the session from the provider installed under the default name. If no such provider is
     * installed, Security.getProvider returns null and construction fails. On this path the
     * provider field stays null.
     */
    public PKCS11KeyStore() {
        session = (
            (IBMPKCS11Impl) Security.getProvider(
                providerName)).getSession();
    }

    /**
     * Constructor for PKCS11KeyStore
     */
    public PKCS11KeyStore(Provider provider) {
        // The provider must be an IBMPKCS11Impl, because the session comes from it; any other
        // class fails the cast.
        session = ((IBMPKCS11Impl) provider).getSession();
        this.provider = provider;
        providerName = provider.getName();
    }

    /**
     * The password is ignored: the key objects stay on the token and are not unlocked here. Lookup
     * is case-insensitive because the alias is lower-cased. A trusted-certificate entry or an
     * unknown alias gives null.
     */
    public java.security.Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof PrivateKeyEntry) {
                return ((PrivateKeyEntry) entry).key;
            } else if (entry instanceof SecretKeyEntry) {
                return ((SecretKeyEntry) entry).key;
            }
        }
        return null;
    }


    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
        java.security.cert.Certificate[] chain = null;
        Object entry = entries.get(alias.toLowerCase());
        if ((entry != null)
            && (entry instanceof PrivateKeyEntry)
            && (((PrivateKeyEntry) entry).chain != null)) {
            // The array is cloned so callers cannot reorder or replace the stored chain, but the
            // certificate objects inside it are shared.
            chain =
                ((PrivateKeyEntry) entry)
                    .chain
                    .clone();
        }
        return chain;
    }


    /**
     * Returns the certificate of a trusted entry, or the leaf of a key entry's chain. Secret keys
     * and private keys without a chain give null.
     */
    public java.security.cert.Certificate engineGetCertificate(String alias) {
        java.security.cert.Certificate cert = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof TrustedCertEntry) {
                cert = ((TrustedCertEntry) entry).cert;
            } else if (
                (entry instanceof PrivateKeyEntry)
                    && (((PrivateKeyEntry) entry).chain != null)) {
                cert = ((PrivateKeyEntry) entry).chain[0];
                // " In a chain, the 0 element is the leaf cert"
            }
        }
        return cert;
    }

    /**
     * The protection parameter is ignored. A private key without a chain yields a
     * KeyStore.PrivateKeyEntry built with a null chain, and an unknown alias yields null.
     */
    public synchronized KeyStore.Entry engineGetEntry(
            String alias,
            KeyStore.ProtectionParameter protParam)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof PrivateKeyEntry) {
                java.security.PrivateKey privkey = (PrivateKey) ((PrivateKeyEntry) entry).key;
                java.security.cert.Certificate[] chain = null;
                if (((PrivateKeyEntry) entry).chain != null) {
                    chain = ((PrivateKeyEntry) entry).chain.clone();
                }
                return new KeyStore.PrivateKeyEntry(privkey, chain);
            } else if (entry instanceof SecretKeyEntry) {
                SecretKey seckey = (SecretKey) ((SecretKeyEntry) entry).key;
                return new KeyStore.SecretKeyEntry(seckey);
            } else if (entry instanceof TrustedCertEntry) {
                return new KeyStore
                        .TrustedCertificateEntry(((TrustedCertEntry) entry).cert);
            }
        }
        return null;
    }

    /**
     * Delegates to the two setters and passes null passwords, which engineSetKeyEntry does not
     * read. A secret-key entry is stored with a null chain. A null entry matches no branch and
     * fails with NullPointerException when the error message reads its class.
     */
    public synchronized void engineSetEntry(
            String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
    throws KeyStoreException {
        if (entry instanceof KeyStore.TrustedCertificateEntry) {
            java.security.cert.Certificate cert =
                ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            engineSetCertificateEntry(alias, cert);
        } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            PrivateKey key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            java.security.cert.Certificate[] chain =
                ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
            char[] chars = null;
            engineSetKeyEntry(alias, key, chars, chain);
        } else if (entry instanceof KeyStore.SecretKeyEntry) {
            KeyStore.SecretKeyEntry secretKeyEnt = (KeyStore.SecretKeyEntry) entry;
            SecretKey skey = secretKeyEnt.getSecretKey();
            char[] chars = null;
            java.security.cert.Certificate[] chain = null;
            engineSetKeyEntry(alias, skey, chars, chain);
        } else      {
            throw new KeyStoreException(new UnsupportedOperationException("unsupported entry type: " +
                            entry.getClass().getName()));
        }
    }

    /**
     * Return the creation time of the the key/cert/etc pointed to by
     * the the specified alias.
     * 
     * If the entry is a <code>PrivateKeyEntry</code> or <code>SecretKeyEntry</code>, it returns
     * the start date of the key. If the entry is a <code>TrustedCertificateEntry</code>, it returns
     * the start date of the trusted certificate. Otherwise,
     * <code>null</code> is returned.
     */
    public Date engineGetCreationDate(String alias) {
        // Reads the start-date attribute (272) of the entry's token object; a read failure, or a
        // value that is not a Date, counts as unset. For private keys and certificates an unset
        // date falls back to the start date of the matching public key, when that key is a
        // PKCS11PublicKey. Secret keys have no fallback. Whatever is still null is returned as
        // null.
        Object date = null;

        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof PrivateKeyEntry) {
                try {
                    date = ((PrivateKeyEntry) entry).keyObject.getAttributeValue(272);
                } catch (PKCS11Exception pkcs11ex) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex);
                    }
                    date = null;
                }
                if (date == null) {
                    // not found
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the private key");
                    }
                    // The fallback uses the leaf certificate of the chain. A public key built by
                    // another provider is not a PKCS11PublicKey, so the date stays null, and a key
                    // stored without a chain also gives null.
                    Certificate[] chain = ((PrivateKeyEntry) entry).chain;
                    if (chain != null && chain.length > 0) {
                        PublicKey pkey = ((X509Certificate) chain[0]).getPublicKey();
                        if (pkey instanceof PKCS11PublicKey) {
                            date = ((PKCS11PublicKey) pkey).getStartDate();
                        }
                    }
                } else if (date instanceof Date) {
                    // it's ok; the type is as expected
                } else {
                    // the value is not as expected
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + date);
                    }
                    date = null;
                }
            } else if (entry instanceof SecretKeyEntry) {
                try {
                    date = ((SecretKeyEntry) entry).keyObject.getAttributeValue(272);
                } catch (PKCS11Exception pkcs11ex) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex);
                    }
                    date = null;
                }
                // A secret key has no public key or certificate to fall back on, so an unset date
                // simply stays null.
                if (date == null) {
                    // not found
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the secret key");
                    }
                } else if (date instanceof Date) {
                    // it's ok; the type is as expected
                } else {
                    // the value is not as expected
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + date);
                    }
                    date = null;
                }
            } else if (entry instanceof TrustedCertEntry) {
                try {
                    date = ((TrustedCertEntry) entry).certObject.getAttributeValue(272);
                } catch (PKCS11Exception pkcs11ex) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex);
                    }
                    date = null;
                }
                if (date == null) {
                    // not found
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the certificate");
                    }
                    // Assuming that the start date is set on-board for a public key and same as cert, 
                    // get the start date from the public key; if not set, then not found.
                    PublicKey pkey = ((TrustedCertEntry) entry).cert.getPublicKey();
                    if (pkey instanceof PKCS11PublicKey) {
                        date = ((PKCS11PublicKey) pkey).getStartDate();
                    }
                } else if (date instanceof Date) {
                    // it's ok; the type is as expected
                } else {
                    // the value is not as expected
                    if (debug != null) {
                        debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + date);
                    }
                    date = null;
                }
            }
        }
        // Reached both for an unknown alias and for an existing entry whose date could not be
        // found, so callers get null in either case.
        if (date == null) {
            if (debug != null) {
                debug.text(16384L, className, "engineGetCreationDate", "no entry found associated with alias " + alias);
            }
            return null;
        }
        return (Date) date;
    }

    /**
     * Assigns the given key to the alias, and store it in the keystore on the PKCS11 token.
     * The password is not used.
     * 
     * <p> If the given alias already exists, the keystore information
     * associated with it is overridden by the given key.
     * 
     * @param alias the alias name
     * @param key the key to be saved
     * @param password not used
     * @param chain the certificate chain for the key
     * @exception KeyStoreException if the key cannot be stored under the alias
     */
    public void engineSetKeyEntry(
        String alias,
        Key key,
        char[] password,
        java.security.cert.Certificate[] chain)
        throws KeyStoreException
    {
        if (debug != null)
            debug.entry(16384L, className, "engineSetKeyEntry");
        // The table lock is held across the whole replacement. That keeps the existence checks,
        // the token changes and the table update from interleaving with other writers that use the
        // same lock.
        synchronized (entries) {
            Object newEntry = null;
            // A certificate alias cannot be turned into a key; the caller has to delete the
            // certificate entry first.
            if (engineIsCertificateEntry(alias)) {
                if (debug != null) {
                    debug.text(16384L, className, "engineSetKeyEntry", "Alias exists for a certificate entry");
                    debug.exit(16384L, className, "engineSetKeyEntry");
                }
                throw (
                    new KeyStoreException(
                        "Alias exists for a certificate entry"));
            }
            // Replacing an existing key: the old token object is destroyed once the new key is
            // stored, unless the new key is backed by the very same object. In that case
            // destroying it would delete the key that is being stored.
            PKCS11Object destroyIt = null;
            byte[] oldChainID = null;
            if (engineIsKeyEntry(alias)) {
                Object keyobj = entries.get(alias.toLowerCase());
                if (keyobj instanceof PrivateKeyEntry) {
                    PrivateKeyEntry keyentry = (PrivateKeyEntry) keyobj;
                    PKCS11PrivateKey ppkey =
                        (PKCS11PrivateKey) keyentry.key;
                    destroyIt = ppkey.getObject();
                    // The old key's certificate chain is dropped from the token just before the
                    // new chain is written.
                    oldChainID = ppkey.getID();
                    if ((key instanceof PKCS11PrivateKey)
                        && (((PKCS11PrivateKey) key).getObject()
                            == ppkey.getObject()))
                        destroyIt = null;
                } else {
                    SecretKeyEntry keyentry = (SecretKeyEntry) keyobj;
                    PKCS11SecretKey skey =
                        (PKCS11SecretKey) keyentry.key;
                    destroyIt = keyentry.keyObject;
                    if ((key instanceof PKCS11SecretKey)
                        && (((PKCS11SecretKey) key).getObject()
                            == skey.getObject()))
                        destroyIt = null;
                }
            }
            // attribute 1 is CKA_TOKEN, attribute 3 is CKA_LABEL
            if (key instanceof PKCS11PrivateKey) {

                PrivateKeyEntry entry = new PrivateKeyEntry();
                entry.key = key;
                entry.keyObject = ((PKCS11PrivateKey) key).getObject();
                // Attribute 1 false marks a session object. makePrivKeyToken copies it into a
                // persistent, private object labelled with the alias, and convertPrivKeyObj
                // destroys the session source. A persistent key whose label differs from the
                // alias, ignoring case, is copied with the new label instead. For example, storing
                // token key "Old" under "new" leaves one object labelled "new".
                if (((Boolean) getValue(entry.keyObject, 1))
                    .booleanValue() == false) {
                    PKCS11PrivateKey pkey =
                        makePrivKeyToken((PKCS11PrivateKey) key, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                } else if (
                    !((String) getValue(entry.keyObject, 3))
                        .equalsIgnoreCase(
                        alias)) {
                    PKCS11PrivateKey pkey =
                        changePrivKeyLabel((PKCS11PrivateKey) key, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                }
                // A chain whose first element is null is treated as no chain, so
                // addCertificateChain below returns without writing anything.
                if ((chain != null) && (chain[0] != null))
                    entry.chain = chain.clone();
                else
                    entry.chain = null;
                // The old chain is removed before the new one is written. Both can carry the same
                // CKA_ID, and in the reverse order deleteChain could find the new leaf and destroy
                // it.
                if (oldChainID != null)
                    deleteChain(oldChainID);
                // Cleared so the check after the type branches does not try to delete the chain a
                // second time.
                oldChainID = null;
                // The leaf is written with the incoming key's CKA_ID, which is what deleteChain
                // later searches for. Its label is the alias as given, not lower-cased.
                addCertificateChain(alias, ((PKCS11PrivateKey) key).getID(),
                        entry.chain,
                    true);
                newEntry = entry;
            }
            else if (key instanceof PKCS11SecretKey) {
                // Secret keys go through the same token and label steps as private keys, but they
                // have no chain.
                SecretKeyEntry entry = new SecretKeyEntry();
                entry.key = key;
                entry.keyObject = ((PKCS11SecretKey) key).getObject();
                if (((Boolean) getValue(entry.keyObject, 1))
                    .booleanValue() == false) {
                    PKCS11SecretKey pkey =
                        makeSecKeyToken((PKCS11SecretKey) key, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                } else if (
                    !((String) getValue(entry.keyObject, 3))
                        .equalsIgnoreCase(
                        alias)) {
                    PKCS11SecretKey pkey =
                        changeSecKeyLabel((PKCS11SecretKey) key, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                }
                newEntry = entry;
            } else if (key instanceof PrivateKey) {
                // translate key.
                String alg = key.getAlgorithm();
                // Keys from other providers are converted by this provider's KeyFactory into keys
                // backed by token objects. They are then made persistent and relabelled like
                // native keys. Only DSA and RSA private keys are accepted here.
                PKCS11PrivateKey ppkey = null;
                KeyFactory kf = null;
                try {
                    if (alg.equalsIgnoreCase("DSA")) {
                        kf = KeyFactory.getInstance("DSA", providerName);
                        ppkey = (PKCS11PrivateKey) kf.translateKey(key);
                    } else if (alg.equalsIgnoreCase("RSA")) {
                        kf = KeyFactory.getInstance("RSA", providerName);
                        ppkey = (PKCS11PrivateKey) kf.translateKey(key);
                    } else {
                        if (debug != null) {
                            debug.text(16384L, className, "engineSetKeyEntry", "Keystore can not handle this key algorithm: " + alg);
                            debug.exit(16384L, className, "engineSetKeyEntry");
                        }
                        // This is thrown inside the try, so the catch below wraps it again. For an
                        // EC key the caller sees "Keystore can not handle this key: Keystore can
                        // not handle this key algorithm: EC".
                        throw (
                            new KeyStoreException(
                                "Keystore can not handle this key algorithm: "
                                    + alg));
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineSetKeyEntry", e);
                        debug.exit(16384L, className, "engineSetKeyEntry");
                    }
                    throw (
                        new KeyStoreException(
                            "Keystore can not handle this key: " + e.getMessage()));
                }

                PrivateKeyEntry entry = new PrivateKeyEntry();
                // A translated session key is made a persistent token object, as a PKCS11 key is
                // above. A translated key may already carry the alias as its label. In that case it
                // is used as it is, without copying.
                if (((Boolean) getValue(ppkey.getObject(), 1)).booleanValue() == false) {
                    PKCS11PrivateKey pkey = makePrivKeyToken(ppkey, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                } else if (!((String) getValue(ppkey.getObject(), 3))
                    .equalsIgnoreCase(
                    alias)) {
                    PKCS11PrivateKey pkey =
                        changePrivKeyLabel(ppkey, alias);
                    entry.key = pkey;
                    entry.keyObject = pkey.getObject();
                } else {
                    // The translated key is already a persistent object labelled with the alias,
                    // so it is stored as it is, without a copy.
                    entry.key = ppkey;
                    entry.keyObject = ppkey.getObject();
                }

                if ((chain != null) && (chain[0] != null))
                    entry.chain = chain.clone();
                else
                    entry.chain = null;
                if (oldChainID != null)
                    deleteChain(oldChainID);
                oldChainID = null;
                if (((Boolean) getValue(entry.keyObject, 1)).booleanValue()) {
                    addCertificateChain(alias, ppkey.getID(), entry.chain, true);
                } else {
                    addCertificateChain(alias, ppkey.getID(), entry.chain,
                        false);
                }

                newEntry = entry;

            } else if (key instanceof SecretKey) {
                //translate key
                String alg = key.getAlgorithm();
                PKCS11SecretKey skey = null;
                SecretKeyFactory kf = null;
                try {
                    // Secret-key algorithm names are compared ignoring case. The name is passed
                    // unchanged to SecretKeyFactory, so this provider must register a factory
                    // under that spelling.
                    if (alg.equalsIgnoreCase("DES")
                        || alg.equalsIgnoreCase("3DES")
                        || alg.equalsIgnoreCase("DESede")
                        || alg.equalsIgnoreCase("TripleDES")
                        || alg.equalsIgnoreCase("ARCFOUR")
                        || alg.equalsIgnoreCase("RC4")
                        || alg.equalsIgnoreCase("Blowfish")
                        || alg.equalsIgnoreCase("Generic")
                        || alg.equalsIgnoreCase("AES")) {
                        kf = SecretKeyFactory.getInstance(alg, providerName);
                        skey = (PKCS11SecretKey) kf.translateKey((SecretKey) key);
                    } else {
                        if (debug != null) {
                            debug.text(16384L, className, "engineSetKeyEntry", "Keystore can not handle this key algorithm: " + alg);
                            debug.exit(16384L, className, "engineSetKeyEntry");
                        }
                        throw (
                            new KeyStoreException(
                                "Keystore can not handle this key algorithm: "
                                    + alg));
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineSetKeyEntry", e);
                        debug.exit(16384L, className, "engineSetKeyEntry");
                    }
                    throw (
                        new KeyStoreException(
                            "Keystore can not handle this key: " + e.getMessage()));
                }

                SecretKeyEntry entry = new SecretKeyEntry();
                // Same three cases as for the translated private key: copy a session key into a
                // token object, relabel a token key that carries another label, or keep a token
                // key already labelled with the alias.
                if (((Boolean) getValue(skey.getObject(), 1)).booleanValue() == false) {
                    PKCS11SecretKey sskey = makeSecKeyToken(skey, alias);
                    entry.key = sskey;
                    entry.keyObject = sskey.getObject();
                } else if (!((String) getValue(skey.getObject(), 3))
                        .equalsIgnoreCase(
                        alias)) {
                    PKCS11SecretKey sskey = changeSecKeyLabel(skey, alias);
                    entry.key = sskey;
                    entry.keyObject = sskey.getObject();
                } else {
                    entry.key = skey;
                    entry.keyObject = skey.getObject();
                }
                newEntry = entry;
            } else {
                if (debug != null) {
                    debug.text(16384L, className, "engineSetKeyEntry", "Invalid key type");
                    debug.exit(16384L, className, "engineSetKeyEntry");
                }
                // Keys that are neither private nor secret, such as public keys, are refused
                // before any token object of the old entry is touched.
                throw (new KeyStoreException("Invalid key type"));

            }
            // A secret key replacing a private key writes no chain, so the old chain goes here.
            if (oldChainID != null)
                deleteChain(oldChainID);
            // The old key object is destroyed only after the new one exists. If storing the new
            // key fails, the old key therefore remains on the token.
            if (destroyIt != null)
                destroyIt.destroy();
            // Put last, so a failure on any path above leaves the map unchanged. Token objects
            // that were already created are not rolled back.
            entries.put(alias.toLowerCase(), newEntry);
        }
        if (debug != null)
            debug.exit(16384L, className, "engineSetKeyEntry");
    }

    /**
     * Relabels through a copy that changes only attribute 3. The copy keeps the token and private
     * flags of the source, and convertPrivKeyObj then destroys the source.
     */
    private PKCS11PrivateKey changePrivKeyLabel(PKCS11PrivateKey pkey, String alias)
            throws KeyStoreException {
        if (debug != null) {
            String keyString = pkey.toString();
            debug.entry(16384L, className, "changePrivKeyLabel", keyString, alias);
        }       
        int[] chgtypes = { 3 }; // CKA_LABEL
        Object[] chgvalues = { alias };

        return convertPrivKeyObj(chgtypes, chgvalues, pkey, alias);
    }

    private PKCS11PrivateKey makePrivKeyToken(PKCS11PrivateKey pkey, String alias)
            throws KeyStoreException {
        if (debug != null) {
            String keyString = pkey.toString();
            debug.entry(16384L, className, "makePrivKeyToken", keyString, alias);
        }       
        int[] chgtypes =
            {
                1,   // CKA_TOKEN
                2,   // CKA_PRIVATE
                3,   // CKA_LABEL
                257  // CKA_SUBJECT
            };
        // Attribute 1 makes the copy persistent and attribute 2 private. The subject attribute is
        // taken from the key, so the new object keeps it alongside the alias label.
        Object[] chgvalues =
            { Boolean.TRUE, Boolean.TRUE, alias, pkey.getSubject()};
        if (debug != null)
            debug.exit(16384L, className, "makePrivKeyToken");

        return convertPrivKeyObj(chgtypes, chgvalues, pkey, alias);
    }

    /**
     * First tries to copy the object with only the listed attributes changed. If the token
     * refuses, it creates a fresh object from the key's own attribute values; that object is
     * persistent, private and labelled with the alias whatever chgtypes asked for. Either way the
     * result is wrapped in a new RSA or DSA key object labelled with the alias, and the source
     * object is destroyed last.
     */
    private PKCS11PrivateKey convertPrivKeyObj(
        int[] chgtypes,
        Object[] chgvalues,
        PKCS11PrivateKey pkey,
        String alias)
        throws KeyStoreException
    {
        PKCS11PrivateKey key = null;
        PKCS11Object newObj = null;

        if (debug != null)
            debug.entry(16384L, "PKCS11KeyStore", "convertPrivKeyObj");

        try {
            // A copy keeps every attribute not named in chgtypes, including the ID, so chain
            // lookups by CKA_ID still work after relabelling.
            newObj = pkey.getObject().copy(chgtypes, chgvalues);
            if (debug != null)
                debug.text(16384L, className, "convertPrivKeyObj", "make copy of key");
        } catch (Exception ke) {
            if (debug != null)
                debug.text(16384L, className, "convertPrivKeyObj", "Create as a new key not a copy. " + ke.getMessage());
            int[] attrtypes = null;
            Object[] attrvalues = null;
            // The RSA template repeats every CRT component read from the key object, together with
            // fixed class, key type, token and private values and the alias as label.
            if (pkey instanceof PKCS11RSAPrivateKey) {
                PKCS11RSAPrivateKey pRSA = (PKCS11RSAPrivateKey) pkey;
                int[] attrtypesRSA =
                    {
                        0,   // CKA_CLASS
                        1,   // CKA_TOKEN
                        2,   // CKA_PRIVATE
                        3,   // CKA_LABEL
                        256, // CKA_KEY_TYPE
                        257, // CKA_SUBJECT
                        258, // CKA_ID
                        264, // CKA_SIGN
                        265, // CKA_SIGN_RECOVER
                        288, // CKA_MODULUS
                        291, // CKA_PRIVATE_EXPONENT
                        261, // CKA_DECRYPT
                        268, // CKA_DERIVE
                        259, // CKA_SENSITIVE
                        296, // CKA_COEFFICIENT
                        290, // CKA_PUBLIC_EXPONENT
                        292, // CKA_PRIME_1
                        293, // CKA_PRIME_2
                        294, // CKA_EXPONENT_1
                        295  // CKA_EXPONENT_2
                    };
                Object[] attrvaluesRSA =
                    {
                        PKCS11Object.PRIVATE_KEY,
                        Boolean.TRUE,
                        Boolean.TRUE,
                        alias,
                        PKCS11Object.RSA,
                        pRSA.getSubject(),
                        pRSA.getID(),
                        pRSA.getSign(),
                        pRSA.getSignRecover(),
                        pRSA.getModulus(),
                        pRSA.getPrivateExponent(),
                        pRSA.getDecrypt(),
                        pRSA.getDerive(),
                        pRSA.getSensitive(),
                        pRSA.getCoefficient(),
                        pRSA.getPublicExponent(),
                        pRSA.getPrime1(),
                        pRSA.getPrime2(),
                        pRSA.getExponent1(),
                        pRSA.getExponent2()};
                attrtypes = attrtypesRSA;
                attrvalues = attrvaluesRSA;
            } else if (pkey instanceof PKCS11DSAPrivateKey) {
                PKCS11DSAPrivateKey pDSA = (PKCS11DSAPrivateKey) pkey;
                int[] attrtypesDSA =
                    {
                        17,  // CKA_VALUE
                        0,   // CKA_CLASS
                        1,   // CKA_TOKEN
                        2,   // CKA_PRIVATE
                        3,   // CKA_LABEL
                        256, // CKA_KEY_TYPE
                        257, // CKA_SUBJECT
                        258, // CKA_ID
                        264, // CKA_SIGN
                        265, // CKA_SIGN_RECOVER
                        306, // CKA_BASE
                        305, // CKA_SUBPRIME
                        304, // CKA_PRIME
                        261, // CKA_DECRYPT
                        268, // CKA_DERIVE
                        259  // CKA_SENSITIVE
                    };
                // The DSA private value is written as the two's-complement bytes of the
                // BigInteger, which may begin with a zero byte when the top bit is set.
                Object[] attrvaluesDSA =
                    {
                        pDSA.getValue().toByteArray(),
                        PKCS11Object.PRIVATE_KEY,
                        Boolean.TRUE,
                        Boolean.TRUE,
                        alias,
                        PKCS11Object.DSA,
                        pDSA.getSubject(),
                        pDSA.getID(),
                        pDSA.getSign(),
                        pDSA.getSignRecover(),
                        pDSA.getBase(),
                        pDSA.getSubprime(),
                        pDSA.getPrime(),
                        pDSA.getDecrypt(),
                        pDSA.getDerive(),
                        pDSA.getSensitive()};
                attrtypes = attrtypesDSA;
                attrvalues = attrvaluesDSA;
            }
            // If the fallback create fails too, the token's message is reported as a
            // KeyStoreException and the source object is left in place.
            try {
                newObj = session.createObject(attrtypes, attrvalues);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, "convertPrivKeyObj", e);
                    debug.exit(16384L, className, "convertPrivKeyObj");
                }
                throw (new KeyStoreException(e.getMessage()));
            }
        }

        // The wrapper takes the source key's values but points at newObj. The DSA constructor
        // takes the label before the ID, while the RSA one takes ID, subject and then label.
        try {
            if (pkey instanceof PKCS11RSAPrivateKey) {

                PKCS11RSAPrivateKey pRSA = (PKCS11RSAPrivateKey) pkey;
                key =
                    new RSAPrivateKey(
                        session,
                        newObj,
                        pRSA.getID(),
                        pRSA.getSubject(),
                        alias,
                        Boolean.TRUE,
                        pRSA.getSensitive(),
                        pRSA.getSign(),
                        pRSA.getDecrypt(),
                        pRSA.getUnwrap(),
                        pRSA.getExtractable(),
                        pRSA.getModulus(),
                        pRSA.getPublicExponent(),
                        pRSA.getPrivateExponent(),
                        pRSA.getPrime1(),
                        pRSA.getPrime2(),
                        pRSA.getExponent1(),
                        pRSA.getExponent2(),
                        pRSA.getCoefficient());
            } else if (pkey instanceof PKCS11DSAPrivateKey) {
                    PKCS11DSAPrivateKey pDSA = (PKCS11DSAPrivateKey) pkey;
                    key =
                        new DSAPrivateKey(
                            session,
                            newObj,
                            alias,
                            pDSA.getID(),
                            pDSA.getSubject(),
                            Boolean.TRUE,
                            pDSA.getSensitive(),
                            pDSA.getExtractable(),
                            pDSA.getPrime(),
                            pDSA.getSubprime(),
                            pDSA.getBase(),
                            pDSA.getValue());
                }
        } catch (InvalidKeyException ie) {
            if (debug != null) {
                debug.exception(16384L, className, "convertPrivKeyObj", ie);
                debug.exit(16384L, className, "convertPrivKeyObj");
            }
            throw (new KeyStoreException(ie.getMessage()));
        }

        if (debug != null)
            debug.text(16384L, className, "convertPrivKeyObj", "destroy key object");
        // Destroying the source last means it still exists if building the wrapper throws above.
        pkey.getObject().destroy();
        if (debug != null)
            debug.exit(16384L, "PKCS11KeyStore", "convertPrivKeyObj");

        return key;
    }

    /**
     * Relabels a secret key through a copy that changes only attribute 3.
     */
    private PKCS11SecretKey changeSecKeyLabel(PKCS11SecretKey pkey, String alias)
            throws KeyStoreException {
        if (debug != null) {
            String keyString = pkey.toString();
            debug.entry(16384L, className, "changeSecKeyLabel", keyString, alias);
        }       

        int[] chgtypes = { 3 }; // CKA_LABEL
        Object[] chgvalues = { alias };
        if (debug != null)
            debug.exit(16384L, className, "changeSecKeyLabel");
        return convertSecKeyObj(chgtypes, chgvalues, pkey, alias);
    }

    /**
     * Copies a session secret key into a persistent, private object labelled with the alias.
     */
    private PKCS11SecretKey makeSecKeyToken(PKCS11SecretKey pkey, String alias)
            throws KeyStoreException {
        if (debug != null) {
            String keyString = pkey.toString();
            debug.entry(16384L, className, "makeSecKeyToken", keyString, alias);
        }       
        int[] chgtypes = { 1, 2, 3 }; // CKA_TOKEN, CKA_PRIVATE, CKA_LABEL
        Object[] chgvalues = { Boolean.TRUE, Boolean.TRUE, alias };
        if (debug != null)
            debug.exit(16384L, className, "makeSecKeyToken");
        return convertSecKeyObj(chgtypes, chgvalues, pkey, alias);
    }

    /**
     * Copies the object with the changed attributes. If the token refuses, it creates a new
     * persistent, private secret-key object from the key's raw value and usage flags. The result
     * is wrapped in a GeneralKey whose algorithm is DES or DESede for those classes, or the
     * source's own algorithm for a GeneralKey. The source object is destroyed only once the
     * wrapper exists.
     */
    private PKCS11SecretKey convertSecKeyObj(
        int[] chgtypes,
        Object[] chgvalues,
        PKCS11SecretKey pkey,
        String alias)
        throws KeyStoreException
    {
        PKCS11Object newObj = null;

        if (debug != null)
            debug.entry(16384L, className, "convertSecKeyObj");
        try {
            newObj = pkey.getObject().copy(chgtypes, chgvalues);
            if (debug != null)
                debug.text(16384L, className, "convertSecKeyObj", "make copy of secret key");
        } catch (Exception e) {
            if (debug != null)
                debug.text(16384L, className, "convertSecKeyObj", "Copy failed try to create token key");
            try {
                byte[] value = null;
                // Only these three classes expose a raw value. For any other secret-key class,
                // value stays null and the create call gets a null CKA_VALUE.
                if (pkey instanceof GeneralKey) {
                    GeneralKey gk = (GeneralKey) pkey;
                    value = gk.getValue();
                } else if (pkey instanceof PKCS11DESedeKey) {
                    PKCS11DESedeKey gk = (PKCS11DESedeKey) pkey;
                    value = gk.getValue();
                } else if (pkey instanceof PKCS11DESKey) {
                    PKCS11DESKey gk = (PKCS11DESKey) pkey;
                    value = gk.getValue();
                }
                int[] attrTypesGen =
                    {
                        0,   // CKA_CLASS
                        256, // CKA_KEY_TYPE
                        258, // CKA_ID
                        3,   // CKA_LABEL
                        2,   // CKA_PRIVATE
                        1,   // CKA_TOKEN
                        259, // CKA_SENSITIVE
                        268, // CKA_DERIVE
                        260, // CKA_ENCRYPT
                        261, // CKA_DECRYPT
                        262, // CKA_WRAP
                        263, // CKA_UNWRAP
                        17   // CKA_VALUE
                    };
                Object[] attrValuesGen =
                    {
                        PKCS11Object.SECRET_KEY,
                        pkey.getKeyType(),
                        pkey.getID(),
                        alias,
                        Boolean.TRUE,
                        Boolean.TRUE,
                        pkey.getSensitive(),
                        pkey.getDerive(),
                        pkey.getEncrypt(),
                        pkey.getDecrypt(),
                        pkey.getWrap(),
                        pkey.getUnwrap(),
            value };
                newObj = session.createObject(attrTypesGen, attrValuesGen);
            } catch (PKCS11Exception pe) {
                if (newObj != null) {
                    newObj.destroy();
                }
                if (debug != null) {
                    debug.exception(16384L, className, "convertSecKeyObj", pe);
                    debug.exit(16384L, className, "convertSecKeyObj");
                }
                throw (new KeyStoreException(pe.getMessage()));
            }
        }

        GeneralKey key = null;
        try {
            // For example, a PKCS11DESedeKey source yields a GeneralKey named "DESede" over the
            // new object, and its own object is then destroyed.
            if (pkey instanceof GeneralKey) {
                GeneralKey genKey = (GeneralKey) pkey;

                key =
                    new GeneralKey(
                        session,
                        newObj,
                        genKey.mechanismBuilder.getAlgorithm());
                pkey.getObject().destroy();
            } else if (pkey instanceof PKCS11DESKey) {
                key =
                    new GeneralKey(
                        session,
                        newObj,
                        "DES");
                pkey.getObject().destroy();
            } else if (pkey instanceof PKCS11DESedeKey) {
                key =
                    new GeneralKey(
                        session,
                        newObj,
                        "DESede");
                pkey.getObject().destroy();
            }
        } catch (InvalidKeyException ke) {
            if (debug != null) {
                debug.exception(16384L, className, "convertSecKeyObj", ke);
                debug.exit(16384L, className, "convertSecKeyObj");
            }
            throw (new KeyStoreException(ke.getMessage()));
        }
        if (debug != null)
            debug.exit(16384L, className, "convertSecKeyObj");
        return key;
    }
    /**
     * Raw encoded keys cannot be stored on the token; every call throws.
     */
    public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain)
            throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L, className, "engineSetKeyEntry");
            debug.text(16384L, className, "engineSetKeyEntry", "This method is not supported");
            debug.exit(16384L, className, "engineSetKeyEntry");
        }
        throw new KeyStoreException("This method is not supported");
    }

    /**
     * Writes the certificate as a new token object and records it as a trusted entry. It will not
     * replace a key entry. Re-storing an existing certificate alias removes the earlier token
     * object once the new one is written.
     */
    public void engineSetCertificateEntry(
        String alias,
        java.security.cert.Certificate
        cert)
        throws KeyStoreException
    {
        PKCS11Object certObj = null;
        byte[] id = null;
        byte[] subject = null, issuer = null;
        BigInteger serialNumber = null;
        DerOutputStream dos = null;
        if (debug != null)
            debug.entry(16384L, className, "engineSetCertificateEntry", alias, cert);
        synchronized (entries) {
            Object entry = entries.get(alias.toLowerCase());
            if ((entry != null)
                && ((entry instanceof PrivateKeyEntry)
                    || (entry instanceof SecretKeyEntry)))
            {
                if (debug != null) {
                    debug.text(16384L, className, "engineSetCertificateEntry", "Cannot overwrite key entry");
                    debug.exit(16384L, className, "engineSetCertificateEntry");
                }
                throw (new KeyStoreException("Cannot overwrite key entry"));
            }

            // Only X.509 certificates are accepted, because the token object needs the subject,
            // issuer and serial number.
            if (!(cert instanceof X509Certificate)) {
                if (debug != null) {
                    debug.text(16384L, className, "engineSetCertificateEntry", "Unsupported certificate type. Only X509 certificate is supported");
                    debug.exit(16384L, className, "engineSetCertificateEntry");
                }
                throw (
                    new KeyStoreException(
                        "Unsupported certificate type. Only X509 certificate is supported"));
            }
            try {
                // The CKA_ID is the alias as ISO-8859-1 bytes. If that charset name is not known,
                // the platform default charset is used.
                id = alias.getBytes("8859_1");
            } catch (UnsupportedEncodingException e) {
                id = alias.getBytes();
            }
            // the CKA_ID is limited to the first 20 bytes of the alias
            if (id.length > 20) {
                // For example, the 26-character alias "abcdefghijklmnopqrstuvwxyz" keeps the bytes
                // of "a" through "t". Two aliases that share their first 20 characters therefore
                // get the same ID.
                byte[] bytes = new byte[20];
                System.arraycopy(id, 0, bytes, 0, 20);
                id = bytes;
            }
            try {
                CertificateFactory certFactory =
                    CertificateFactory.getInstance("X509", providerName);
                // Subject and issuer are stored DER encoded, as the certificate encodes them. A
                // certificate from another provider is first reparsed with this provider's X.509
                // factory, so its names can be encoded the same way.
                if (cert instanceof X509CertImpl) {
                    X509CertImpl thecert = (X509CertImpl) cert;
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getSubjectDN())).encode(dos);
                    subject = dos.toByteArray();
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getIssuerDN())).encode(dos);
                    issuer = dos.toByteArray();
                    serialNumber = thecert.getSerialNumber();

                    certObj =
                        createCertObject(
                            alias,
                            Boolean.TRUE,
                            thecert.getEncoded(),
                            subject,
                            id,
                            issuer,
                            serialNumber);
                } else {
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(cert.getEncoded());
                    X509CertImpl thecert =
                        (X509CertImpl) certFactory.generateCertificate(bais);
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getSubjectDN())).encode(dos);
                    subject = dos.toByteArray();
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getIssuerDN())).encode(dos);
                    issuer = dos.toByteArray();
                    serialNumber = thecert.getSerialNumber();

                    certObj =
                        createCertObject(
                            alias,
                            Boolean.TRUE,
                            thecert.getEncoded(),
                            subject,
                            id,
                            issuer,
                            serialNumber);
                }
            } catch (Exception ioe) {
                if (debug != null) {
                    debug.exception(16384L, className, "engineSetCertificateEntry", ioe);
                    debug.exit(16384L, className, "engineSetCertificateEntry");
                }
                throw (
                    new KeyStoreException(
                        "Cannot store certificate :" + ioe.getMessage()));
            }

            // The table key is lower-cased, while label keeps the caller's spelling.
            TrustedCertEntry trustedCertEntry = new TrustedCertEntry();
            trustedCertEntry.cert = cert;
            trustedCertEntry.certObject = certObj;
            trustedCertEntry.label = alias;
            trustedCertEntry.keyID = id;
            // The old certificate object goes only after the new one is on the token, so a failure
            // above leaves the previous certificate entry intact.
            if (entry instanceof TrustedCertEntry)
                ((TrustedCertEntry) entry).certObject.destroy();
            entries.put(alias.toLowerCase(), trustedCertEntry);
        }
        if (debug != null)
            debug.exit(16384L, className, "engineSetCertificateEntry");
    }

    /**
     * Writes a key entry's chain to the token. The leaf is always written, with the key's CKA_ID
     * and the alias as label. Each further certificate is written with the same ID and label only
     * when no certificate with its subject and serial number is already there, so a CA shared by
     * several keys is stored once. A null chain writes nothing. Any failure becomes a
     * KeyStoreException, and certificates already written stay on the token.
     */
    private void addCertificateChain(
        String alias,
        byte[] id,
        java.security.cert.Certificate[] cert,
        boolean isToken)
        throws KeyStoreException
    {
        // Template for the duplicate check: token objects of certificate class with the same
        // subject and serial number. The issuer is not compared.
        int attrType[] =
            {
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                257, // CKA_SUBJECT
                130  // CKA_SERIAL_NUMBER
            };
        byte[] subject = null, issuer = null;
        BigInteger serialNumber = null;
        DerOutputStream dos = null;
        X509CertImpl thecert = null;
        if (debug != null)
            debug.entry(16384L, className, "addCertificateChain", alias, Boolean.valueOf(isToken));
        if (cert == null) {
            if (debug != null) {
                debug.text(16384L, className, "addCertificateChain", "cert chain is null");
                debug.exit(16384L, className, "addCertificateChain");
            }
            return;
        }
        try {
            CertificateFactory certFactory =
                CertificateFactory.getInstance("X509", providerName);
            if (cert[0] instanceof X509CertImpl) {
                thecert = (X509CertImpl) cert[0];
                dos = new DerOutputStream();
                ((X500Name) (thecert.getSubjectDN())).encode(dos);
                subject = dos.toByteArray();
                dos = new DerOutputStream();
                ((X500Name) (thecert.getIssuerDN())).encode(dos);
                issuer = dos.toByteArray();
                serialNumber = thecert.getSerialNumber();
            } else {
                ByteArrayInputStream bais =
                    new ByteArrayInputStream(cert[0].getEncoded());
                thecert = (X509CertImpl) certFactory.generateCertificate(bais);
                dos = new DerOutputStream();
                ((X500Name) (thecert.getSubjectDN())).encode(dos);
                subject = dos.toByteArray();
                dos = new DerOutputStream();
                ((X500Name) (thecert.getIssuerDN())).encode(dos);
                issuer = dos.toByteArray();
                serialNumber = thecert.getSerialNumber();
            }
            if (debug != null) {
                debug.text(16384L, className, "addCertificateChain", "Alias = " + alias);
                debug.text(16384L, className, "addCertificateChain", "id = " + new HexDumpEncoder().encode(id));
            }

            // The leaf is written without a duplicate check, so storing the same chain twice adds
            // a second leaf object.
            createCertObject(
                alias,
                Boolean.TRUE,
                thecert.getEncoded(),
                subject,
                id,
                issuer,
                serialNumber);
            // Starts at index 1, because the leaf at index 0 was handled above; a one-element
            // chain writes only the leaf.
            for (int i = 1; i < cert.length; i++) {
                if (cert[i] instanceof X509CertImpl) {
                    thecert = (X509CertImpl) cert[i];
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getSubjectDN())).encode(dos);
                    subject = dos.toByteArray();
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getIssuerDN())).encode(dos);
                    issuer = dos.toByteArray();
                    serialNumber = thecert.getSerialNumber();

                } else {
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(cert[i].getEncoded());
                    thecert = (X509CertImpl) certFactory.generateCertificate(bais);
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getSubjectDN())).encode(dos);
                    subject = dos.toByteArray();
                    dos = new DerOutputStream();
                    ((X500Name) (thecert.getIssuerDN())).encode(dos);
                    issuer = dos.toByteArray();
                    serialNumber = thecert.getSerialNumber();

                }
                // The serial number is matched in the same two's-complement byte form that
                // createCertObject stores.
                Object attrVal[] =
                    {
                        Boolean.TRUE,
                        PKCS11Object.CERTIFICATE,
                        subject,
                        serialNumber.toByteArray()};

                // Only the first match matters. findObjectsFinal ends the search so that the next
                // search can start.
                session.findObjectsInit(attrType, attrVal);
                PKCS11Object pkcs11obj = session.findObject();
                session.findObjectsFinal();
                if (debug != null)
                    debug.text(16384L, className, "addCertificateChain", "pkcs11obj = " + pkcs11obj);
                if (pkcs11obj == null) {
                    //Add the certificate to the token if not found.
                    createCertObject(
                        alias,
                        Boolean.TRUE,
                        thecert.getEncoded(),
                        subject,
                        id,
                        issuer,
                        serialNumber);
                }
            }
        }
        catch (Exception ex) {
            if (debug != null) {
                debug.exception(16384L, className, "addCertificateChain", ex);
                debug.exit(16384L, className, "addCertificateChain");
            }
            throw (new KeyStoreException(ex.getMessage()));
        }
        if (debug != null)
            debug.exit(16384L, className, "addCertificateChain");
    }

    /**
     * Creates one X.509 certificate object with the given label and ID. Attribute 2 is always
     * false, so the certificate is stored as a public object, unlike the private key objects.
     */
    private PKCS11Object createCertObject(
        String label,
        Boolean isToken,
        byte[] value,
        byte[] subject,
        byte[] id,
        byte[] issuer,
        BigInteger serialNumber)
        throws KeyStoreException
    {
        if (debug != null)
            debug.entry(16384L, className, "createCertObject", label, isToken);
        int[] attrtypes =
            {
                0,   // CKA_CLASS
                1,   // CKA_TOKEN
                2,   // CKA_PRIVATE
                3,   // CKA_LABEL
                128, // CKA_CERTIFICATE_TYPE
                258, // CKA_ID
                257, // CKA_SUBJECT
                130, // CKA_SERIAL_NUMBER
                17,  // CKA_VALUE
                129  // CKA_ISSUER
            };
        // The serial number is stored as BigInteger.toByteArray, the form the lookups in
        // addCertificateChain rebuild. For example, serial 128 is stored as the two bytes 00 80.
        Object[] attrvalues =
            {
                PKCS11Object.CERTIFICATE,
                isToken,
                Boolean.FALSE,
                label,
                PKCS11Object.X_509,
                id,
                subject,
                serialNumber.toByteArray(),
                value,
        issuer};
        PKCS11Object newobj = null;
        try {
            // Any creation failure is reported as a KeyStoreException starting with "Cannot store
            // certificate:".
            newobj = session.createObject(attrtypes, attrvalues);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "createCertObject", e);
                debug.exit(16384L, className, "createCertObject");
            }
            throw (
                new KeyStoreException("Cannot store certificate: " + e.getMessage()));
        }
        if (debug != null)
            debug.exit(16384L, className, "createCertObject");
        return newobj;
    }

    /**
     * Removes the token objects first and the table entry last. An unknown alias changes nothing.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null)
            debug.entry(16384L, className, "engineDeleteEntry", alias);

        synchronized (entries) {
            Object keyentry = null;
            if (engineIsKeyEntry(alias)) {
                Object entry = entries.get(alias.toLowerCase());
                if (entry instanceof PrivateKeyEntry) {
                    keyentry = entry;
                    // deleteKey works from the key's label and ID, and deleteChain uses the ID
                    // read from the same key. Both run before the entry leaves the table.
                    deleteKey(((PKCS11Key) ((PrivateKeyEntry) keyentry).key), PKCS11Object.PRIVATE_KEY);
                    // After the key, deleteChain removes the leaf and walks up the issuers that are
                    // on the token.
                    deleteChain(((PKCS11Key) ((PrivateKeyEntry) keyentry).key).getID());
                } else {
                    keyentry = entry;
                    // Secret keys have no certificates on the token, so only the key is removed.
                    deleteKey(((PKCS11Key) ((SecretKeyEntry) keyentry).key), PKCS11Object.SECRET_KEY);
                }
            } else if (engineIsCertificateEntry(alias)) {
                TrustedCertEntry certentry =
                    (TrustedCertEntry) entries.get(alias.toLowerCase());
                // The entry's own certificate object, since other certificates may share its ID.
                certentry.certObject.destroy();
            }
            // Hashtable.remove is harmless for an alias that maps to nothing.
            entries.remove(alias.toLowerCase());
        }
        if (debug != null)
            debug.exit(16384L, className, "engineDeleteEntry");
    }

    /**
     * Calls rm on the key, then searches for one object of the given class with attributes 1 and 2
     * both false and the key's label and ID, and destroys the first match. The template shrinks to
     * fit what the key has. cnt starts at 5 and drops by one for a null label and by one for a
     * missing or empty ID, so a key with neither is matched on class, token and private only.
     */
    private void deleteKey(PKCS11Key key, int classNum) {
        if (debug != null) {
            String keyString = key.toString();
            debug.entry(16384L, className, "deleteKey", keyString, Integer.valueOf(classNum));
        }       
        PKCS11Object pkcs11obj = null;
        key.rm();
        int[] attrTypeID = null;
        Object[] val = null;
        int cnt = 5;
        String label = key.getLabel();
        byte[] id = key.getID();
        if (label == null)
            cnt--;
        if (id == null || id.length == 0)
            cnt--;
        attrTypeID = new int[cnt];
        val = new Object[cnt];
        int x = 0;
        attrTypeID[x] = 1; // CKA_TOKEN
        val[x++] = Boolean.FALSE;
        attrTypeID[x] = 0; // CKA_CLASS
        val[x++] = Integer.valueOf(classNum);
        attrTypeID[x] = 2; // CKA_PRIVATE
        val[x++] = Boolean.FALSE;
        if (label != null) {
            attrTypeID[x] = 3; // CKA_LABEL
            val[x++] = label;
        }
        if (id != null && id.length > 0) {
            attrTypeID[x] = 258; // CKA_ID
            // The ID always takes the last slot, so x needs no further increment.
            val[x] = id;
        }
        session.findObjectsInit(attrTypeID, val);
        pkcs11obj = session.findObject();
        session.findObjectsFinal();
        if (pkcs11obj != null) {
            pkcs11obj.destroy();
            if (debug != null)
                debug.exit(16384L, className, "deleteKey", "Session object found.");
        } else {
            if (debug != null)
                debug.exit(16384L, className, "deleteKey", "No Session object found.");
        }
    }

    private void deletePublicKey(
        java.security.cert.Certificate[] cert,
        PKCS11Key key)
    {
        if (debug != null) {
            String keyString = key.toString();
            debug.entry(16384L, className, "deletePublicKey", cert, keyString);
        }       
        PKCS11Object pkcs11obj = null;
        int[] attrTypeID = null;
        Object[] val = null;
        if (cert == null || cert[0] == null) {
            if (debug != null)
                debug.text(16384L, className, "deletePublicKey", "No cert associated with private key.");
            int[] attrTypeIDN =
                {
                    1,   // CKA_TOKEN
                    256, // CKA_KEY_TYPE
                    0,   // CKA_CLASS
                    3,   // CKA_LABEL
                    258  // CKA_ID
                };
            Object[] valN =
                {
                    Boolean.TRUE,
                    key.getKeyType(),
                    PKCS11Object.PUBLIC_KEY,
                    key.getLabel(),
                    key.getID()};
            session.findObjectsInit(attrTypeIDN, valN);
            pkcs11obj = session.findObject();
            session.findObjectsFinal();
            if (pkcs11obj != null) {
                if (debug != null)
                    debug.exit(16384L, className, "deletePublicKey", "Object = " + pkcs11obj);
                pkcs11obj.destroy();
                if (debug != null)
                    debug.exit(16384L, className, "deletePublicKey", "Object found.");
            } else {
                if (debug != null)
                    debug.exit(16384L, className, "deletePublicKey", "No object found.");
            }
            return;
        }
        PKCS11PublicKey pub =
            (PKCS11PublicKey) ((X509Certificate) cert[0]).getPublicKey();
        if (pub.getKeyType() == PKCS11Object.RSA) {
            PKCS11RSAPublicKey pubRSA = (PKCS11RSAPublicKey) pub;
            int[] attrTypeIDRSA =
                {
                    1,   // CKA_TOKEN
                    256, // CKA_KEY_TYPE
                    0,   // CKA_CLASS
                    288, // CKA_MODULUS
                    290, // CKA_PUBLIC_EXPONENT
                    3,   // CKA_LABEL
                    258  // CKA_ID
                };
            Object[] valRSA =
                {
                    Boolean.TRUE,
                    PKCS11Object.RSA,
                    PKCS11Object.PUBLIC_KEY,
                    pubRSA.getModulus(),
                    pubRSA.getPublicExponent(),
                    key.getLabel(),
                    key.getID()};
            attrTypeID = attrTypeIDRSA;
            val = valRSA;
        } else if (pub.getKeyType() == PKCS11Object.DSA) {
            PKCS11DSAPublicKey pubDSA = (PKCS11DSAPublicKey) pub;
            int[] attrTypeIDDSA =
                {
                    1,   // CKA_TOKEN
                    256, // CKA_KEY_TYPE
                    0,   // CKA_CLASS
                    304, // CKA_PRIME
                    305, // CKA_SUBPRIME
                    306, // CKA_BASE
                    17,  // CKA_VALUE
                    3,   // CKA_LABEL
                    258  // CKA_ID
                };
            Object[] valDSA =
                {
                    Boolean.TRUE,
                    PKCS11Object.DSA,
                    PKCS11Object.PUBLIC_KEY,
                    pubDSA.getPrime(),
                    pubDSA.getSubprime(),
                    pubDSA.getBase(),
                    pubDSA.getValue().toByteArray(),
                    key.getLabel(),
                    key.getID()};
            attrTypeID = attrTypeIDDSA;
            val = valDSA;
        } else {
            if (debug != null)
                debug.exit(16384L, className, "deletePublicKey", "Key type not RSA or DSA");
            return;
        }
        try {
            session.findObjectsInit(attrTypeID, val);
            pkcs11obj = session.findObject();
            session.findObjectsFinal();
            if (pkcs11obj == null) {
                if (debug != null)
                    debug.exit(16384L, className, "deletePublicKey", "No object found.");
                return;
            }
            pkcs11obj.destroy();
        } catch (PKCS11Exception ex) {
            if (debug != null)
                debug.exception(16384L, className, "deletePublicKey", ex);
        }
        if (debug != null)
            debug.exit(16384L, className, "deletePublicKey", "Object found.");
    }

    private void deleteCert(byte[] id) {
        int[] attrTypeID =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                258  // CKA_ID
            };
        int[] attrTypeSub =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                257  // CKA_SUBJECT
            };
        int attrTypeIss[] =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                129  // CKA_ISSUER
            };
        byte[] subject = null, issuer = null;
        PKCS11Object pkcs11obj = null;
        if (debug != null) {
            debug.entry(16384L, className, "deleteChain", new HexDumpEncoder().encode(id));
        }
        Object val[] =
            { Boolean.TRUE, PKCS11Object.CERTIFICATE, id };
        session.findObjectsInit(attrTypeID, val);
        pkcs11obj = session.findObject();
        session.findObjectsFinal();
        if (pkcs11obj == null) {
            if (debug != null) {
                debug.exit(16384L, className, "deleteChain", "Delete Cert not found.");
            }
            return;
        }
        if (debug != null) {
            debug.text(16384L, className, "deleteChain", "Delete Cert found.");
        }
        subject = (byte[]) getValue(pkcs11obj, 257);
        issuer = (byte[]) getValue(pkcs11obj, 129);
        pkcs11obj.destroy();
        if (bytesEquals(issuer, subject)) {
            if (debug != null) {
                debug.exit(16384L, className, "deleteChain", "Deleted Cert self-signed.");
            }
            return;
        }
        if (debug != null)
            debug.exit(16384L, className, "deleteChain");
    }

    /**
     * Destroys the leaf certificate found by CKA_ID, then walks up the issuers by subject. Each
     * issuer is destroyed only when no remaining certificate names it as issuer, so CAs shared
     * with other chains survive. The walk stops at a self-signed certificate or at an issuer that
     * is not on the token.
     */
    private void deleteChain(byte[] id) {
        int[] attrTypeID =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                258  // CKA_ID
            };
        int[] attrTypeSub =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                257  // CKA_SUBJECT
            };
        int attrTypeIss[] =
            { 
                1,   // CKA_TOKEN
                0,   // CKA_CLASS
                129  // CKA_ISSUER
            };
        byte[] subject = null, issuer = null;
        PKCS11Object pkcs11obj = null;
        if (debug != null) {
            debug.entry(16384L, className, "deleteChain", new HexDumpEncoder().encode(id));
        }
        Object val[] =
            { Boolean.TRUE, PKCS11Object.CERTIFICATE, id };
        // The leaf is found by CKA_ID alone, and the first matching certificate object is taken.
        session.findObjectsInit(attrTypeID, val);
        pkcs11obj = session.findObject();
        session.findObjectsFinal();
        if (pkcs11obj == null) {
            if (debug != null) {
                debug.exit(16384L, className, "deleteChain", "Delete Cert not found.");
            }
            return;
        }
        if (debug != null) {
            debug.text(16384L, className, "deleteChain", "Delete Cert found.");
        }
        subject = (byte[]) getValue(pkcs11obj, 257);
        issuer = (byte[]) getValue(pkcs11obj, 129);
        // Subject and issuer are read before the destroy, since the object cannot be queried
        // afterwards.
        pkcs11obj.destroy();
        // A self-signed leaf has no issuer to walk to, so the walk ends here. bytesEquals treats
        // two unreadable values (both null) as equal, so such a leaf also ends the walk.
        if (bytesEquals(issuer, subject)) {
            if (debug != null) {
                debug.exit(16384L, className, "deleteChain", "Deleted Cert self-signed.");
            }
            return;
        }
        subject = issuer;
        while (true) {
            // Looks up the next certificate up: the one whose subject equals the current issuer.
            Object attrVal[] =
                {
                    Boolean.TRUE,
                    PKCS11Object.CERTIFICATE,
                    issuer};
            // find cert by subject
            session.findObjectsInit(attrTypeSub, attrVal);
            pkcs11obj = session.findObject();
            session.findObjectsFinal();
            if (debug != null)
                debug.text(16384L, className, "deleteChain", "Delete Chain Cert pkcs11obj = " + pkcs11obj);
            // The stored chain may end without its root, for example a chain of the leaf alone.
            if (pkcs11obj == null) {
                if (debug != null) {
                    debug.text(16384L, className, "deleteChain", "Certificate chain ends without its root.");
                    debug.exit(16384L, className, "deleteChain");
                }
                return;
            }
            subject = (byte[]) getValue(pkcs11obj, 257);
            issuer = (byte[]) getValue(pkcs11obj, 129);
            // look for another certificate issued by this one
            Object valIss[] =
                {
                    Boolean.TRUE,
                    PKCS11Object.CERTIFICATE,
                    subject};
            // Searches for any remaining certificate that names this one as issuer. The leaf below
            // is already gone, so a match means another chain still relies on this certificate.
            session.findObjectsInit(attrTypeIss, valIss);
            PKCS11Object dependent = session.findObject();
            session.findObjectsFinal();
            // The self-signed test comes before the destroy, so the root the walk reaches is left
            // on the token.
            if (bytesEquals(issuer, subject)) {
                if (debug != null)
                    debug.text(16384L, className, "deleteChain", "Delete Chain Cert is self-signed.");
                if (debug != null)
                    debug.exit(16384L, className, "deleteChain");
                return;
            }
            subject = issuer;
            if (debug != null)
                debug.text(16384L, className, "deleteChain", "Delete Chain Cert delete = " + dependent);
            // only destroy a certificate that no other certificate depends on
            if (dependent == null)
                pkcs11obj.destroy();
        }
    }

    /**
     * Returns the lower-cased aliases in Hashtable order, enumerating the live table.
     */
    public Enumeration engineAliases() {
        return (entries.keys());
    }

    /**
     * Case-insensitive, like every lookup, because table keys are lower-cased.
     */
    public boolean engineContainsAlias(String alias) {
        return (entries.containsKey(alias.toLowerCase()));
    }

    /**
     * Counts entries, including those under aliases that engineLoad generated.
     */
    public int engineSize() {
        return entries.size();
    }

    /**
     * True only for private-key and secret-key entries.
     */
    public boolean engineIsKeyEntry(String alias) {
        boolean isKey = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if ((entry instanceof PrivateKeyEntry)
                || (entry instanceof SecretKeyEntry)) {
                isKey = true;
            }
        }
        return isKey;
    }

    /**
     * True only for trusted-certificate entries. Leaf certificates of key chains do not count.
     */
    public boolean engineIsCertificateEntry(String alias) {
        boolean isCert = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof TrustedCertEntry) {
                isCert = true;
            }
        }
        return isCert;
    }

    /**
     * Scans the table in Hashtable order and returns the first alias whose trusted certificate or
     * chain leaf equals cert. When two entries hold the same certificate, which alias comes back
     * depends on that order. The returned alias is lower-cased.
     */
    public String engineGetCertificateAlias(java.security.cert.Certificate
    cert) {
        String alias;
        java.security.cert.Certificate certElem;

        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            alias = (String) e.nextElement();
            Object entry = entries.get(alias);
            if (entry instanceof TrustedCertEntry) {
                certElem = ((TrustedCertEntry) entry).cert;
            } else if (
                (entry instanceof PrivateKeyEntry)
                    && (((PrivateKeyEntry) entry).chain != null)) {
                certElem = ((PrivateKeyEntry) entry).chain[0];
                // " In a chain, the 0 element is the leaf cert"
            } else {
                continue;
            }
            if (certElem.equals(cert)) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Nothing is written anywhere. Entries already live on the token, and every call throws
     * IOException.
     */
    public void engineStore(java.io.OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException
    {
        throw new IOException("This method is not supported");
    }

    /**
     * With password protection, the load logs in through the session. With callback protection,
     * the provider logs in using the handler, an existing login is accepted, and the load then
     * runs with a null password so no second login is tried. A null parameter or any other
     * protection type is refused with IllegalArgumentException.
     */
    public void engineLoad(KeyStore.LoadStoreParameter param)
    throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
        if (param == null) {
            throw new IllegalArgumentException("LoadStoreParameter must not be null");
        }
        KeyStore.ProtectionParameter protectionParam = param.getProtectionParameter();
        char[] pwd;
        if (protectionParam instanceof KeyStore.PasswordProtection) {
            pwd = ((KeyStore.PasswordProtection) protectionParam).getPassword();
            engineLoad(null, pwd);
        }
        else if (protectionParam instanceof KeyStore.CallbackHandlerProtection) {
            CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) protectionParam).getCallbackHandler();
            // The login provider is looked up by name, so it must be an IBMPKCS11Impl registered
            // under providerName.
            Provider loginProvider = Security.getProvider(providerName);
            try {
                ((IBMPKCS11Impl) loginProvider).login(null, handler);
            }
            catch (PKCS11Exception pex) {
                // 256 is CKR_USER_ALREADY_LOGGED_IN
                if (pex.getCode() != 256) {
                    throw new IOException(pex.getMessage());
                }
            }
            catch (Exception ex) {
                // Any other login failure is reported as an IOException carrying the same message.
                throw new IOException(ex.getMessage());
            }
            engineLoad(null, null);
        }
        else {
            throw new IllegalArgumentException("ProtectionParameter must be a" +
                    "PasswordProtection or CallbackHandlerProtection");
        }
    }

    public void engineLoad(java.io.InputStream input, char[] password)
        throws IOException, NoSuchAlgorithmException, java.security.cert.CertificateException
    {

        //  Note on how we name trusted certs and key entries:  We do
        //	it by label.  In a file-based keystore, we ignore labels
        //	because each cert and key entries has an associated "alias"
        //	so the "alias" is used to name entries.
        if (debug != null)
            debug.entry(16384L, className, "engineLoad");
        synchronized (entries) {
            // A login failure other than already-logged-in ends the load before the table is
            // cleared, so the previous entries survive.
            if (password != null) {
                try {
                    session.login(false, new String(password));
                }
                catch (PKCS11Exception pex) {
                    // 256 is CKR_USER_ALREADY_LOGGED_IN
                    if (pex.getCode() != 256) {
                        throw new IOException (pex.getMessage());
                    }
                }
                // Only the local reference is cleared; the caller's array is left unchanged.
                password = null;
            }
            // From here on, the previous entries are gone. An exception later in the load leaves a
            // partly rebuilt table.
            entries.clear();
            PKCS11Object pkcs11obj = null;

            Object obj = null;
            CertificateFactory certFactory = null;
            try {
                certFactory =
                    CertificateFactory.getInstance("X509", providerName);
            } catch (Exception ee) {
                if (debug != null) {
                    ee.printStackTrace();
                    if (debug != null)
                        debug.exit(16384L, className, "engineLoad");
                }
                // Without the certificate factory no certificate can be read, so the load fails.
                throw new java.security.cert.CertificateException(
                    "Cannot get the X509 certificate factory: " + ee.getMessage());
            }

            Vector privKeys = new Vector(), secretKeys = new Vector(), certs = new Vector();
            // A null template matches every object the session can see. Objects are sorted by
            // class into three lists, and other classes, such as public keys, are ignored.
            session.findObjectsInit(null, null);
            while ((pkcs11obj = session.findObject()) != null) {
                // An object whose class cannot be read gives null here and is skipped.
                obj = getValue(pkcs11obj, 0); // CKA_CLASS
                if ((obj != null)
                    && ((Integer) obj).equals(PKCS11Object.PRIVATE_KEY)) {
                    if (debug != null)
                        debug.text(16384L, className, "engineLoad", "found PRIVATE KEY");
                    privKeys.add(pkcs11obj);
                } else if (
                    (obj != null)
                        && ((Integer) obj).equals(PKCS11Object.CERTIFICATE)) {
                    if (debug != null)
                        debug.text(16384L, className, "engineLoad", "found CERTIFICATE");
                    certs.add(pkcs11obj);
                } else if (
                    (obj != null)
                        && ((Integer) obj).equals(PKCS11Object.SECRET_KEY)) {

                    if (debug != null)
                        debug.text(16384L, className, "engineLoad", "found SECRET_KEY");
                    secretKeys.add(pkcs11obj);
                }
            }
            session.findObjectsFinal();
            if (debug != null)
                debug.text(
                    16384L,
                    className,
                    "engineLoad",
                    "# privkeys="
                        + privKeys.size()
                        + " # certs="
                        + certs.size()
                        + " # secret keys="
                        + secretKeys.size());

            // construct privkeys fill in cert field
            String tmpKeyName = "privateKey";
            int nameNum = 0;
            int num = 0;
            int keytype;

            // Private keys are registered first, so they claim their labels before secret keys and
            // certificates with the same label.
            if (privKeys.size() > 0) {
                Enumeration en = privKeys.elements();
                if (debug != null)
                    debug.text(16384L, className, "engineLoad", "now find key and certs");
                while (en.hasMoreElements()) {
                    PKCS11Object pobj = (PKCS11Object) en.nextElement();
                    String label = (String) getValue(pobj, 3); // CKA_LABEL
                    byte[] id = (byte[]) getValue(pobj, 258); // CKA_ID
                    byte[] sub = (byte[]) getValue(pobj, 257); // CKA_SUBJECT
                    if (debug != null)
                        debug.text(16384L, className, "engineLoad", "within the private key loop");
                    // A private key without an ID gets no entry.
                    if (id != null) {
                        PrivateKey key = null;
                        Integer keyTypeAttr =
                            (Integer) getValue(pobj, 256); // CKA_KEY_TYPE
                        keytype = keyTypeAttr.intValue();
                        if (debug != null)
                            debug.text(
                                16384L,
                                className,
                                "engineLoad",
                                "Key Type=" + keyTypeAttr.toString());

                        if (keytype == PKCS11Object.RSA) {

                            // The full constructor needs every private RSA component. If any read
                            // or construction fails, the second attempt uses only the modulus and
                            // public exponent.
                            try {
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "Constructure RSA(...) clear");
                                key =
                                    new RSAPrivateKey(
                                        session,
                                        pobj,
                                        (byte[]) getValue(pobj, 258),      // CKA_ID
                                        (byte[]) getValue(pobj, 257),      // CKA_SUBJECT
                                        (String) getValue(pobj, 3),        // CKA_LABEL
                                        (Boolean) getValue(pobj, 1),       // CKA_TOKEN
                                        (Boolean) getValue(pobj, 259),     // CKA_SENSITIVE
                                        (Boolean) getValue(pobj, 264),     // CKA_SIGN
                                        (Boolean) getValue(pobj, 261),     // CKA_DECRYPT
                                        (Boolean) getValue(pobj, 263),     // CKA_UNWRAP
                                        (Boolean) getValue(pobj, 354),     // CKA_EXTRACTABLE
                                        (BigInteger) getValue(pobj, 288),  // CKA_MODULUS
                                        (BigInteger) getValue(pobj, 290),  // CKA_PUBLIC_EXPONENT
                                        (BigInteger) getValue(pobj, 291),  // CKA_PRIVATE_EXPONENT
                                        (BigInteger) getValue(pobj, 292),  // CKA_PRIME_1
                                        (BigInteger) getValue(pobj, 293),  // CKA_PRIME_2
                                        (BigInteger) getValue(pobj, 294),  // CKA_EXPONENT_1
                                        (BigInteger) getValue(pobj, 295),  // CKA_EXPONENT_2
                                        (BigInteger) getValue(pobj, 296)); // CKA_COEFFICIENT
                            }
                            catch (Exception ike) {

                                try {
                                    if (debug != null)
                                        debug.text(16384L, className, "engineLoad", "Constructure RSA() hardware");
                                    key =
                                        new RSAPrivateKey(
                                            session,
                                            pobj,
                                            (byte[]) getValue(pobj, 258),
                                            (byte[]) getValue(pobj, 257),
                                            (String) getValue(pobj, 3),
                                            (Boolean) getValue(pobj, 1),
                                            (Boolean) getValue(pobj, 259),
                                            (Boolean) getValue(pobj, 264),
                                            (Boolean) getValue(pobj, 261),
                                            (Boolean) getValue(pobj, 263),
                                            (Boolean) getValue(pobj, 354),
                                            (BigInteger) getValue(pobj, 288),
                                            (BigInteger) getValue(pobj, 290));
                                }
                                catch (InvalidKeyException ikee) {
                                    if (debug != null)
                                        debug.exception(16384L, className, "engineLoad_2", ikee);
                                }
                            }
                        } else if (keytype == PKCS11Object.DSA) {
                            try {
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "Constructure DSA(...) clear");
                                // The DSA constructor takes the label before the ID. CKA_VALUE is
                                // read as an unsigned magnitude; if it cannot be read, the null
                                // array makes this throw, and the fallback passes no domain
                                // parameters or value.
                                key =
                                    new DSAPrivateKey(
                                        session,
                                        pobj,
                                        (String) getValue(pobj, 3),        // CKA_LABEL
                                        (byte[]) getValue(pobj, 258),      // CKA_ID
                                        (byte[]) getValue(pobj, 257),      // CKA_SUBJECT
                                        (Boolean) getValue(pobj, 1),       // CKA_TOKEN
                                        (Boolean) getValue(pobj, 259),     // CKA_SENSITIVE
                                        (Boolean) getValue(pobj, 354),     // CKA_EXTRACTABLE
                                        (BigInteger) getValue(pobj, 304),  // CKA_PRIME
                                        (BigInteger) getValue(pobj, 305),  // CKA_SUBPRIME
                                        (BigInteger) getValue(pobj, 306),  // CKA_BASE
                                        new BigInteger(
                                            1,
                                            (byte[]) getValue(pobj, 17))); // CKA_VALUE
                            }
                            catch (Exception ike) {
                                try {
                                    if (debug != null)
                                        debug.text(16384L, className, "engineLoad", "Constructure DSA() hardware");
                                    key =
                                        new DSAPrivateKey(
                                            session,
                                            pobj,
                                            (String) getValue(pobj, 3),
                                            (byte[]) getValue(pobj, 258),
                                            (byte[]) getValue(pobj, 257),
                                            (Boolean) getValue(pobj, 1),
                                            (Boolean) getValue(pobj, 259),
                                            (Boolean) getValue(pobj, 354));
                                }
                                catch (InvalidKeyException ikee) {
                                    if (debug != null)
                                        debug.exception(16384L, className, "engineLoad_3", ikee);
                                }
                            }
                        } else
                            continue;
                        // A key that could not be built gets no entry.
                        if (key == null)
                            continue;

                        // For each key, every certificate object is parsed again. Each one becomes
                        // both a trust anchor and a candidate for the path. The one whose ID
                        // equals the key's and whose public key verifies a test signature is taken
                        // as the leaf.
                        int j = certs.size();
                        Enumeration e = certs.elements();

                        PKCS11Object cobj = null;
                        ArrayList certsArray = new ArrayList();
                        HashSet trustAnchors = new HashSet();
                        X509Certificate keyCert = null;
                        X509Certificate cert = null;
                        Certificate[] chain = null;
                        int k = 0;                        
                        // Only the agreement of sign and verify on this fixed message matters, not
                        // its content.
                        byte[] origMsg =
                            ("testmessage_a very long test message").getBytes();
                                                        
                        while (k < j) {
                            if (debug != null)
                                debug.text(16384L, className, "engineLoad", "going through cert objects");
                            cobj = (PKCS11Object) e.nextElement();
                            byte[] certId = (byte[]) getValue(cobj, 258); // CKA_ID
                            byte[] certSubject = (byte[]) getValue(cobj, 257); // CKA_SUBJECT
                            byte[] certBytes = (byte[]) getValue(cobj, 17); // CKA_VALUE
                            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
                            // A certificate value that does not parse throws CertificateException
                            // out of engineLoad.
                            cert = (X509Certificate) certFactory.generateCertificate(bais);
                            // A matching ID alone is not enough, because addCertificateChain gives
                            // the key's ID to every certificate it writes for the chain. The
                            // signature test picks the leaf out of them. If several pass, the last
                            // one wins.
                            if (certId != null && bytesEquals(id, certId)) {

                                // get public key off certId
                                // use public key to perform sign-verify steps
                                // with private key to see if it matches.
                                PublicKey pubkey = cert.getPublicKey();
                                java.security.Signature sig = null;
                                try {
                                    // The signature is named by the key's algorithm and taken from
                                    // this provider first. If that fails, any installed provider
                                    // is tried, and a failure there ends the load with
                                    // NoSuchAlgorithmException.
                                    sig = java.security.Signature.getInstance(key.getAlgorithm(), providerName);                                
                                } catch (Exception ex) {
                                    sig = java.security.Signature.getInstance(key.getAlgorithm());
                                    if (debug != null)
                                        debug.text(16384L, className, "engineLoad", "Error creating signature: " + ex.getMessage());        
                                }
                                
                                // An error while signing or verifying only leaves this candidate
                                // unmatched.
                                try {
                                    sig.initSign(key);
                                    sig.update(origMsg);                                    
                                    byte[] signature = sig.sign();                                    
                                    sig.initVerify(pubkey);
                                    sig.update(origMsg);                                    
                                    if (sig.verify(signature)) {
                                        keyCert = cert;
                                    }
                                } catch (Exception ex) {
                                    if (debug != null)
                                        debug.text(16384L, className, "engineLoad", "Error checking signature: " + ex.getMessage());
                                }
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "found cert at pos" + k + " # of certs now = " + certsArray.size());
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "found cert = " + keyCert);
                           }
                            certsArray.add(cert);
                            trustAnchors.add(new TrustAnchor(cert, null));
                            k++;
                        }
                        
                        if (keyCert == null) {
                            // no matching certificate; the entry is stored without a chain
                        } else {
                            try {
                                CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX", "IBMCertPath");
                                X509CertSelector targetConstraints = new X509CertSelector();
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "building certpath");
                                targetConstraints.setCertificate(keyCert);
                                if (debug != null)
                                    debug.text(16384L, className, "engineLoad", "Subject = " + keyCert.getSubjectDN().toString());
                                // Every token certificate is a trust anchor, so the path ends at
                                // whichever one the builder reaches first. Revocation checking is
                                // off, and -1 removes the limit on path length.
                                PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors,targetConstraints);
                                params.setRevocationEnabled(false);
                                params.setMaxPathLength(-1);
                                CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(certsArray);
                                // If the "IBMCertPath" provider is missing, the outer catch logs
                                // the error and the key is stored without a chain.
                                CertStore store = CertStore.getInstance("Collection", ccsp, "IBMCertPath");
                                params.addCertStore(store);
                                try {
                                    PKIXCertPathBuilderResult cpresult = (PKIXCertPathBuilderResult) cpb.build(params);
                                    CertPath cp = cpresult.getCertPath();
                                    if (cp != null) {
                                        List cpcerts = cp.getCertificates();
                                        Iterator cpIterator = cpcerts.iterator();
                                        // The built path leaves out the anchor, so one extra slot
                                        // holds it. For example, a path [leaf, CA] anchored at
                                        // root gives the chain leaf, CA, root.
                                        chain = new X509Certificate[cpcerts.size() + 1];
                                        int i = 0;
                                        while (cpIterator.hasNext()) {
                                            chain[i++] = (X509Certificate)cpIterator.next();
                                        }
                                        chain[i] = cpresult.getTrustAnchor().getTrustedCert();
                                    }
                                } catch (CertPathBuilderException cpbe) {
                                    if (debug != null)
                                        debug.text(16384L, className, "engineLoad_0", "could not build CertPath for certificate " + cpbe.getMessage());
                                    chain = null;
                                }
                            } catch (Exception ex) {
                                if (debug != null)
                                    debug.exception(16384L, className, "engineLoad_1", ex);
                            }
                        }

                        // keyObject is the scanned object itself; loading makes no copies.
                        PrivateKeyEntry keyEntry = new PrivateKeyEntry();

                        keyEntry.key = key;
                        keyEntry.keyObject = pobj;
                        keyEntry.chain = chain;
                        if (debug != null) {
                            debug.text(16384L, className,"engineLoad", "Entry: \n key =" + key.toString()+ 
                                    "\nkeyObject =" + pobj + "\nchain = "+ chain +  "\nLabel = " + label);
                        }

                        // Aliases are stored in lower case, so lookups are case insensitive.
                        if ((label == null) || label.length() == 0) {
                            // if label is null or empty generate a name as "privateKey" + number
                            boolean foundName = false;
                            // Unlabelled keys become "privatekey0", "privatekey1" and so on,
                            // skipping names already in use.
                            while (foundName == false) {
                                String keyName = tmpKeyName + nameNum;
                                if (!entries.containsKey(keyName.toLowerCase())) {
                                    entries.put(keyName.toLowerCase(), keyEntry);
                                    if (debug != null)
                                        debug.text(16384L, className,"engineLoad", "PKCS11IMPLKS: put key entry[" + keyName.toLowerCase() + "] to entries");
                                    foundName = true;
                                } else
                                    nameNum++;
                            }
                        } else {

                            // find a different label if the current one is not unique
                            if (debug != null) debug.text(16384L, className,"engineLoad", "label != null");
                            if (!entries.containsKey(label.toLowerCase())) {                               
                                if (debug != null) debug.text(16384L, className,"engineLoad", "label empty");
                                entries.put(label.toLowerCase(), keyEntry);
                                if (debug != null) debug.text(16384L, className,"engineLoad", "PKCS11IMPLKS: put key entry[" + label.toLowerCase() + "] to entries");
                            } else {
                                if (debug != null) debug.text(16384L, className,"engineLoad", "label not empty");
                                boolean foundLabel = false;
                                while (foundLabel == false) {
                                    // num is shared by every private key in this pass and grows
                                    // only on a clash. For example, two keys labelled "Signer"
                                    // become "signer" and "signerkey0".
                                    String newLabel = label + "key" + num;
                                    if (debug != null) debug.text(16384L, className,"engineLoad", "finding label: " + newLabel);
                                    if (entries.get(newLabel.toLowerCase()) == null) {
                                        entries.put(newLabel.toLowerCase(), keyEntry);
                                        if (debug != null) debug.text(16384L, className,"engineLoad", "PKCS11IMPLKS: put key entry[" + newLabel.toLowerCase() + "] to entries");
                                        foundLabel = true;
                                    } else
                                        num++;
                                }
                            }
                        }
                    }
                }
                privKeys.removeAllElements();
            }

            //construct secret keys.

            tmpKeyName = "secretKey";
            // The counters restart for secret keys. Unlabelled ones become "secretkey0" and so on,
            // and a clash adds "sec" and a number. A secret key labelled "Signer" after the keys
            // above becomes "signersec0".
            nameNum = 0;
            num = 0;
            if (secretKeys.size() > 0) {
                int j = secretKeys.size();
                Enumeration e = secretKeys.elements();
                for (int k = 0; k < j; k++) {
                    PKCS11Object sobj = null;
                    String label = null;
                    try {
                        sobj = (PKCS11Object) e.nextElement();
                        label = (String) getValue(sobj, 3); // CKA_LABEL
                        if (debug != null)
                            debug.text(16384L, className, "engineLoad", "sobj: " + sobj);
                    } catch (NoSuchElementException nsee) {
                        // Setting k to j ends the loop after this continue.
                        k = j; // exit condition
                        continue;
                    }

                    keytype = ((Integer) getValue(sobj, 256)).intValue(); // CKA_KEY_TYPE

                    javax.crypto.SecretKey key = null;

                    try {
                        switch (keytype) {

                            case 19: // CKK_DES
                                key =
                                    new GeneralKey(
                                        session,
                                        sobj,
                                        "DES");
                                break;

                            case 21: // CKK_DES3
                                key =
                                    new GeneralKey(
                                        session,
                                        sobj,
                                        "DESede");
                                break;

                            case 32: // CKK_BLOWFISH
                                key =  
                                    new GeneralKey(
                                        session, 
                                        sobj, 
                                        "BLOWFISH");
                                break;
                            case 18: // CKK_RC4
                                key =  
                                    new GeneralKey(
                                        session,
                                        sobj, 
                                        "RC4");
                                break;
                            case 16: // CKK_GENERIC_SECRET
                                key =
                                    new GeneralKey(
                                        session,
                                        sobj,
                                        "Generic");
                                break;
                            case 31: // CKK_AES
                                key =  
                                    new GeneralKey(
                                        session,
                                        sobj,  
                                        "AES");
                            break;
                            
                            // Key types not listed, and keys whose GeneralKey construction throws,
                            // are skipped without an entry.
                            default :
                                if (debug != null) debug.text(16384L, className,"engineLoad_4", "Key Type not supported. " + keytype);
                                continue;
                        }
                    }  catch (Exception ikee) {
                        if (debug != null)
                            debug.exception(16384L, className, "engineLoad_4.1", ikee);
                        continue;
                    }
                    
                    SecretKeyEntry keyEntry = new SecretKeyEntry();
                    keyEntry.key = key;
                    keyEntry.keyObject = sobj;
                    if (debug != null) debug.text(16384L, className,"engineLoad", "Secret Entry: \n key =" + key.toString() +
                            "\nkeyObject =" + sobj + "\nLabel = " + label);

                    if (label == null || label.length() == 0) {
                        boolean foundName = false;
                        while (foundName == false) {
                            String keyName = tmpKeyName + nameNum;
                            if (!entries.containsKey(keyName.toLowerCase())) {
                                entries.put(keyName.toLowerCase(), keyEntry);
                                if (debug != null) debug.text(16384L, className,"engineLoad", "PKCS11IMPLKS: put secret key entry[" + keyName.toLowerCase() + "] to entries");
                                foundName = true;
                            } else
                                nameNum++;
                        }
                    } else {
                        if (debug != null) debug.text(16384L, className, "engineLoad", "label != null");
                        if (entries.get(label.toLowerCase()) == null) {
                            if (debug != null) debug.text(16384L, className, "engineLoad", "label empty");
                            entries.put(label.toLowerCase(), keyEntry);
                            if (debug != null) debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry[" + label.toLowerCase() + "] to entries");
                        } else {
                            if (debug != null) debug.text(16384L, className, "engineLoad", "label not empty");
                            boolean foundLabel = false;
                            while (foundLabel == false) {
                                if (debug != null) debug.text(16384L, className, "engineLoad", "finding label");
                                String newLabel = label + "sec" + num;
                                if (entries.get(newLabel.toLowerCase()) == null) {
                                    entries.put(newLabel.toLowerCase(), keyEntry);
                                    if (debug != null) debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry[" + newLabel.toLowerCase() + "] to entries");
                                    foundLabel = true;
                                } else
                                    num++; 
                            }
                        }
                    }
                }
                secretKeys.removeAllElements();
            }

            // construct certs.
            String tmpCertName = "cert";
            // nameNum restarts at 0, but num keeps the value the secret-key pass left. If no
            // secret key clashed, a certificate labelled "Signer" becomes "signercert0".
            nameNum = 0;
            if (certs.size() > 0) {
                int j = certs.size();
                Enumeration e = certs.elements();
                for (int k = 0; k < j; k++) {
                    PKCS11Object cobj = null;
                    try {
                        cobj = (PKCS11Object) e.nextElement();
                        if (debug != null) debug.text(16384L, className, "engineLoad", "cobj: " + cobj);
                    } catch (NoSuchElementException nsee) {
                        k = j; // exit condition
                        continue;
                    }
                    // Every certificate object becomes its own trusted entry, including the leaf
                    // and CA certificates already used in key chains. A leaf that shares its key's
                    // label therefore appears under a suffixed alias.
                    String label = (String) getValue(cobj, 3); // CKA_LABEL
                    byte[] id = (byte[]) getValue(cobj, 258); // CKA_ID
                    ByteArrayInputStream bais = null;

                    byte[] certBytes = null;
                    try {
                        certBytes = (byte[]) getValue(cobj, 17); // CKA_VALUE
                    } catch (Exception ex) {
                        if (debug != null) {
                            debug.text(16384L, className, "engineLoad", "tries to get cert value2");
                            ex.printStackTrace();
                        }
                    }
                    // If the value could not be read, certBytes is null and the
                    // ByteArrayInputStream constructor throws a NullPointerException, which aborts
                    // the load.
                    bais = new ByteArrayInputStream(certBytes);

                    // Unlike in the key pass, the raw Certificate from the factory is stored, and
                    // a parse failure ends the load with CertificateException.
                    java.security.cert.Certificate
                        cert =
                            certFactory.generateCertificate(bais);
                   
                    TrustedCertEntry ce = new TrustedCertEntry();
                    ce.cert = cert;
                    ce.certObject = cobj;
                    ce.label = label;
                    ce.keyID = id;
                    if (debug != null) debug.text(16384L, className, "engineLoad", "Trusted Cert Entry: \n cert =" + ce.cert.toString() +
                            "\n CertObject =" + cobj + "\nLabel = " + label);
                    if (label == null || label.length() == 0) {
                        // if label is null or empty generate a name as "cert" + number
                        boolean foundName = false;
                        while (foundName == false) {
                            String keyName = tmpCertName + nameNum;
                            if (!entries.containsKey(keyName.toLowerCase())) {
                                entries.put(keyName.toLowerCase(), ce);
                                if (debug != null) debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + keyName.toLowerCase() + "] to entries");
                                foundName = true;
                            } else
                                nameNum++; 
                        }
                    } else {
                        if (debug != null) debug.text(16384L, className, "engineLoad", "label != null");
                        if (entries.get(label.toLowerCase()) == null) {
                            if (debug != null) debug.text(16384L, className, "engineLoad", "label empty");
                            entries.put(label.toLowerCase(), ce);
                            if (debug != null) debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + label.toLowerCase() + "] to entries");
                        } else {
                            if (debug != null) debug.text(16384L, className, "engineLoad", "label not empty");
                            boolean foundLabel = false;
                            while (foundLabel == false) {
                                if (debug != null) debug.text(16384L, className, "engineLoad", "finding label");
                                String newLabel = label + "cert" + num;
                                if (entries.get(newLabel.toLowerCase()) == null) {
                                    entries.put(newLabel.toLowerCase(), ce);
                                    if (debug != null) debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + newLabel.toLowerCase() + "] to entries");
                                    foundLabel = true;
                                }
                                else
                                    num++; 
                            }
                        }
                    }
                }
                certs.removeAllElements();
            }
        }

        if (debug != null)
            debug.exit(16384L, className, "engineLoad");

    }

    /**
     * Returns the attribute value, or null when reading it throws for any reason. Callers cannot
     * tell an unreadable attribute from an unset one.
     */
    private Object getValue(PKCS11Object pkcs11obj, int attr) {
        Object obj = null;
        try {
            obj = pkcs11obj.getAttributeValue(attr);
            return obj;
        }
        catch (Exception e) {
            // attribute not available
        }

        return null;
    }

    private Object[] getAttributes(PKCS11Object pkcs11obj) {
        return null;
    }

    /**
     * Compares byte by byte, and two nulls count as equal. deleteChain relies on this to recognise
     * self-signed certificates from their encoded issuer and subject. engineLoad checks certId for
     * null first, so a key ID never matches a missing certificate ID.
     */
    private boolean bytesEquals(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
    protected void finalize() { 
    }
}
