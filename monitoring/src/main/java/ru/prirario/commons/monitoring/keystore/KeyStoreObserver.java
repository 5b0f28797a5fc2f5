/*
 * Scans each configured keystore and reports the X.509 certificates that expire within a window of
 * days or that expired recently. observe walks the configs in order and collects the results of
 * procCertData. procCertData loads the keystore, compares each certificate's notAfter date with
 * today in whole calendar days in the system time zone, filters by the thresholds, and builds an
 * ExpireCertData for each entry it keeps. A failure on one keystore is logged and skipped, so the
 * result can cover only some of the keystores.
 */
package ru.prirario.commons.monitoring.keystore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreObserver {
    private static final Logger logger = LoggerFactory.getLogger(KeyStoreObserver.class);

    private final List<KeyStoreConfig> keyStoreConfigs;
    /**
     * By default, expired certificates are reported for up to 30 days after expiry, and valid ones
     * are reported once 120 or fewer days remain.
     */
    private boolean includeExpired = true;
    private int includeExpiredDays = 30;
    private int daysToExpire = 120;

    public KeyStoreObserver(List<KeyStoreConfig> keyStoreConfigs) {
        this.keyStoreConfigs = keyStoreConfigs;
    }


    public KeyStoreObserver(List<KeyStoreConfig> keyStoreConfigs, boolean includeExpired) {
        this.keyStoreConfigs = keyStoreConfigs;
        this.includeExpired = includeExpired;
    }

    public KeyStoreObserver(List<KeyStoreConfig> keyStoreConfigs, int daysToExpire) {
        this.validateDaysToExpire(daysToExpire);
        this.daysToExpire = daysToExpire;
        this.keyStoreConfigs = keyStoreConfigs;
    }

    /**
     * Both day thresholds are validated before any field is set, so a negative value fails
     * construction.
     */
    public KeyStoreObserver(List<KeyStoreConfig> keyStoreConfigs, int daysToExpire, boolean includeExpired, int includeExpiredDays) {
        this.validateDaysToExpire(daysToExpire);
        this.validateIncludeExpiredDays(includeExpiredDays);
        this.keyStoreConfigs = keyStoreConfigs;
        this.includeExpired = includeExpired;
        this.includeExpiredDays = includeExpiredDays;
        this.daysToExpire = daysToExpire;
    }

    public List<ExpireCertData> observe() {
        List<ExpireCertData> data = new ArrayList<>();
        for (KeyStoreConfig keyStoreConfig : keyStoreConfigs) {
            // Any exception from loading or reading one keystore is caught here, so one unreadable
            // store does not stop the rest.
            try {
                data.addAll(procCertData(keyStoreConfig));
            } catch (Exception e) {
                logger.warn("Error observe [{}]", keyStoreConfig, e);
            }
        }
        return data;
    }

    private List<ExpireCertData> procCertData(KeyStoreConfig keyStoreConfig) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {
        List<ExpireCertData> data = new ArrayList<>();
        KeyStore keyStore = keyStoreConfig.createKeyStore();
        Enumeration<String> aliases = keyStore.aliases();

        // Taken once, so every alias in this keystore is measured against the same moment.
        LocalDateTime now = LocalDateTime.now();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(alias);
            if (!(certificate instanceof X509Certificate)) {
                logger.trace("the certificate with alias {} is not X509Certificate", alias);
                continue;
            }

            Date notAfter = ((X509Certificate)certificate).getNotAfter();
            LocalDateTime notAfterLocalDateTime = notAfter.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();

            // Both sides are cut to midnight before subtracting, so the count is in whole calendar
            // days. With today on 10 March and notAfter on 12 March 08:00 the result is 2; with
            // notAfter on 9 March 23:00 it is -1.
            int daysBetween = (int) Duration.between(now.truncatedTo(ChronoUnit.DAYS), notAfterLocalDateTime.truncatedTo(ChronoUnit.DAYS)).toDays();
            if (logger.isTraceEnabled()) logger.trace("notAfter from certificate: {}, now: {}", notAfterLocalDateTime, now);

            boolean certificateExpired = daysBetween < 0;
            // An expired certificate is dropped if expired ones are excluded, or if it expired
            // more than includeExpiredDays ago. With the default of 30, a daysBetween of -30 is
            // kept and -31 is skipped.
            if (certificateExpired && (!includeExpired || Math.abs(daysBetween) > includeExpiredDays)) {
                if (logger.isTraceEnabled()) logger.trace("skipping certificate as already expired. includeExpired = {}, daysBetween = {}, includeExpiredDays = {}", includeExpired, daysBetween, includeExpiredDays);
                continue;
            }

            // The bound is inclusive: with daysToExpire at 120, a certificate 120 days out is
            // reported and one 121 days out is not. Expired entries that passed the check above
            // always pass this one, because daysToExpire is never negative.
            if (daysBetween > daysToExpire) {
                if (logger.isTraceEnabled()) logger.trace("skipping certificate as not expiring nearly. daysBetween = {}, daysToExpire = {}", daysBetween, daysToExpire);
                continue;
            }

            // The source is the keystore file's absolute path, and the hash is taken over the
            // certificate's encoded bytes.
            String location = keyStoreConfig.getKeystoreFile().getAbsolutePath();
            String hash = DigestUtils.sha256Hex(certificate.getEncoded());
            ExpireCertData expireCertData = new ExpireCertData(alias, daysBetween, hash, location);
            data.add(expireCertData);
        }

        return data;
    }

    /**
     * Zero is allowed; it means only certificates that expire today or have already expired are
     * reported.
     */
    private void validateDaysToExpire(int daysToExpire) {
        if (daysToExpire < 0) {
            throw new IllegalArgumentException("daysToExpire must be greater or equals 0");
        }
    }

    /**
     * Zero is accepted, and then no expired certificate is reported, since any negative
     * daysBetween exceeds it in absolute value.
     */
    private void validateIncludeExpiredDays(int includeExpiredDays) {
        if (includeExpiredDays < 0) {
            throw new IllegalArgumentException("includeExpiredDays must be greater then 0");
        }
    }
}
