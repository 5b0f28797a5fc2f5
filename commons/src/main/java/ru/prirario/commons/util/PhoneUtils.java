/*
 * Wraps libphonenumber parsing and validation. Numbers without an international prefix are read as
 * Russian, using the "RU" region. Parse errors are logged and turned into a default result instead
 * of being thrown.
 */
package ru.prirario.commons.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneUtils {

    private static PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();

    private static final String DEFAULT_COUNTRY_CODE = "RU";

    private static Logger logger = LoggerFactory.getLogger(PhoneUtils.class);

    /**
     * Возвращает двухсимвольный код страны
     */
    public static String getCountryCode(String phoneNumber) {
        try {
            // If the number cannot be parsed, the default "RU" is returned, so a caller cannot
            // tell a parse failure from a real Russian number.
            return phoneUtils.getRegionCodeForNumber(phoneUtils.parse(phoneNumber, DEFAULT_COUNTRY_CODE));
        } catch (NumberParseException e) {
            logger.error("Can't detect country code by phone. Return default code.", e);
            return DEFAULT_COUNTRY_CODE;
        }
    }

    /**
     * Проверяет, что номер телефона является корректным на основе правил определенных [google-i18n-phonenumbers] для страны DEFAULT_COUNTRY_CODE
     */
    public static boolean validatePhoneNumber(String phoneNumber) {
        try {
            // isValidNumber checks the parsed number against its region's numbering rules, not
            // only its length.
            return phoneUtils.isValidNumber(phoneUtils.parse(phoneNumber, DEFAULT_COUNTRY_CODE));
        } catch (NumberParseException e) {
            logger.error("Phone number is not considered to be viable [{}]", phoneNumber);
            return false;
        }
    }

    public static boolean validatePhoneNumberOfdFormat(String phoneNumber) {
        try {
            Phonenumber.PhoneNumber phoneNum = phoneUtils.parse(phoneNumber, DEFAULT_COUNTRY_CODE);
            // Rejects a country-code-7 number written with the leading domestic "8". "89161234567"
            // parses to +7 but is refused, while "+79161234567" still goes through isValidNumber.
            return (!(phoneNum.getCountryCode() == 7 && StringUtils.startsWith(phoneNumber,"8"))) &&
                    phoneUtils.isValidNumber(phoneNum);
        } catch (NumberParseException e) {
            logger.error("Phone number is not considered to be viable [{}]", phoneNumber);
            return false;
        }
    }
}
