/*
 * Checks phone country detection, phone validation in two formats and the @Phone constraint with
 * its default and a custom pattern.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

import ru.prirario.commons.annotations.Phone;

public class PhoneUtilsTest {

    @Test
    public void detectsCountryCode() {
        assertEquals("RU", PhoneUtils.getCountryCode("+79161234567"));
        assertEquals("US", PhoneUtils.getCountryCode("+12015550123"));
        // Input that cannot be parsed is expected to fall back to RU rather than fail.
        assertEquals("RU", PhoneUtils.getCountryCode("not a phone"));
    }

    @Test
    public void validatesPhone() {
        assertTrue(PhoneUtils.validatePhoneNumber("+79161234567"));
        // validatePhoneNumber accepts both +7 and the domestic 8 prefix, while
        // validatePhoneNumberOfdFormat accepts only the + form.
        assertTrue(PhoneUtils.validatePhoneNumber("89161234567"));
        assertFalse(PhoneUtils.validatePhoneNumber("12345"));
        assertFalse(PhoneUtils.validatePhoneNumber("not a phone"));
        assertTrue(PhoneUtils.validatePhoneNumberOfdFormat("+79161234567"));
        assertFalse(PhoneUtils.validatePhoneNumberOfdFormat("89161234567"));
    }

    @Test
    public void phoneConstraint() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        assertEquals(0, validator.validate(new Form("+79161234567", null)).size());
        // @Phone without nullable rejects null, and the form with spaces and dashes is rejected
        // too.
        assertEquals(1, validator.validate(new Form(null, null)).size());
        assertEquals(1, validator.validate(new Form("+7 916 123-45-67", null)).size());
        // +7916 has three digits after +7 where the pattern needs ten; russianPhone left null
        // passes because it is nullable.
        assertEquals(1, validator.validate(new Form("+79161234567", "+7916")).size());
    }

    static class Form {
        @Phone
        final String phone;
        @Phone(nullable = true, pattern = "^\\+7\\d{10}$")
        final String russianPhone;

        Form(String phone, String russianPhone) {
            this.phone = phone;
            this.russianPhone = russianPhone;
        }
    }
}
