/*
 * Extracts the domain part of an email address, and uses a dnsjava MX lookup to check whether that
 * domain lists mail exchangers.
 */
package ru.prirario.commons.util;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class EmailDomainUtils {

    private static final Logger logger = LoggerFactory.getLogger(EmailUtils.class);

    /**
     * Получить домен email
     */
    public static String parseDomain(String email) {
        // Returns an empty string for blank input, input without '@', or input ending in '@'.
        if (StringUtils.isBlank(email) || !email.contains("@") || email.endsWith("@")) {
            return "";
        }
        return email.substring(email.lastIndexOf("@") + 1);
    }

    /**
     * Проверить домен на возможность принимать почту
     */
    public static boolean checkDomainMx(String domain) {
        try {
            // A malformed domain name throws TextParseException here, which yields false.
            Lookup lookup = new Lookup(domain, Type.MX);
            Record[] records = lookup.run();
            // dnsjava's run() returns null when the lookup fails or finds nothing, so both null
            // and an empty array mean "no MX".
            if (records == null) {
                logger.debug("Email MX checking failed: records == null");
                return false;
            } else if (records.length == 0) {
                logger.debug("Email MX checking failed: records.length == 0");
                return false;
            }
        } catch (TextParseException ex) {
            logger.debug("Email MX checking failed: " + ex.getMessage());
            return false;
        }

        return true;
    }
}
