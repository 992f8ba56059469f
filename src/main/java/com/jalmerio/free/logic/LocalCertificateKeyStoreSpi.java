/*
 * Read-only KeyStoreSpi that loads each file of the app's certificates folder as one X.509
 * certificate. The file's name is the alias and its modification time is the creation date.
 * engineLoad fills the two maps that every lookup reads, and it ignores the stream and password it
 * is given. Every write or delete throws, and no keys or chains are held, so each entry is a
 * certificate entry.
 */
package com.jalmerio.free.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's local certificate store: the X.509 certificates it keeps in its files folder
 * "certificates", one a file, under the file's name. It holds no keys and is not written back.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private final Map<String, Certificate> mCertificates = new HashMap<>();
    private final Map<String, Date> mDates = new HashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // listFiles gives null when the folder does not exist, which leaves the store empty.
        File[] files = new File(JalmeRioApplication.getContext().getFilesDir(), "certificates").listFiles();
        if (files == null)
            return;
        // A file that does not parse as a certificate throws CertificateException out of
        // engineLoad, and the entries loaded before it stay in the maps.
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                mCertificates.put(file.getName(), factory.generateCertificate(in));
                // lastModified gives 0 when the time cannot be read, which makes the date the
                // epoch.
                mDates.put(file.getName(), new Date(file.lastModified()));
            }
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return mCertificates.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return mDates.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Backed by a HashMap, so aliases come in no fixed order.
        return Collections.enumeration(mCertificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return mCertificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return mCertificates.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Every stored alias is a certificate entry, since no keys are held.
        return mCertificates.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // A linear search by equals; when two files hold the same certificate, the alias returned
        // depends on HashMap order.
        for (Map.Entry<String, Certificate> entry : mCertificates.entrySet()) {
            if (entry.getValue().equals(cert))
                return entry.getKey();
        }
        return null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // No chains are held, so every alias, known or not, gives null.
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Every write path throws, so the maps change only through engineLoad.
        throw new KeyStoreException("read-only store");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only store");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("read-only store");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("read-only store");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("read-only store");
    }
}
