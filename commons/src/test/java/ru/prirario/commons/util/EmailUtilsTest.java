/*
 * Checks single and bulk address validation and the @Email constraint under the default Bean
 * Validation provider, covering the length limit, nullable fields and delimited lists.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

import ru.prirario.commons.annotations.Email;

public class EmailUtilsTest {

    @Test
    public void validatesEmail() {
        assertTrue(EmailUtils.isValidEmail("user@example.com"));
        assertTrue(EmailUtils.isValidEmail("user@example.com", 16));
        assertFalse(EmailUtils.isValidEmail("user@example.com", 5));
        assertFalse(EmailUtils.isValidEmail("user.example.com"));
        assertFalse(EmailUtils.isValidEmail(" "));
        assertTrue(EmailUtils.containsDeniedSymbols("us er@example.com"));
    }

    @Test
    public void acceptsTldKnownOnlyFromShippedList() {
        // Only the top-level domain differs, so these two cases check the shipped TLD list rather
        // than address syntax.
        assertTrue(EmailUtils.isValidEmail("user@example.music"));
        assertFalse(EmailUtils.isValidEmail("user@example.notatld"));
    }

    @Test
    public void validatesBulkEmails() {
        assertTrue(EmailUtils.builder("a@example.com;b@example.org").delimiter(";").buildAndValidate());
        assertFalse(EmailUtils.builder("a@example.com;b@example").delimiter(";").buildAndValidate());
        // With a null delimiter a comma-joined list is still expected to pass.
        assertTrue(EmailUtils.builder("a@example.com,b@example.org").delimiter(null).buildAndValidate());
        // Each address alone is 13 characters, over the limit of 10, so this fails whether the
        // limit applies per address or to the whole string.
        assertFalse(EmailUtils.builder("a@example.com,b@example.org").maxLength(10).buildAndValidate());
    }

    @Test
    public void emailConstraint() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        assertEquals(0, validator.validate(new Form("a@example.com", null, "a@example.com;b@example.org")).size());
        assertEquals(1, validator.validate(new Form("a@example", null, "a@example.com;b@example.org")).size());
        // nullable only lets null through: the malformed optional value x@ still gives one
        // violation.
        assertEquals(1, validator.validate(new Form("a@example.com", "x@", "a@example.com")).size());
        assertEquals(1, validator.validate(new Form("a@example.com", null, "a@example.com;b@")).size());
        assertEquals(1, validator.validate(new Form("too.long@example.com", null, "a@example.com")).size());
    }

    static class Form {
        @Email(maxLength = 16)
        final String email;
        @Email(nullable = true)
        final String optional;
        @Email(bulk = true, delimeter = ";")
        final String list;

        Form(String email, String optional, String list) {
            this.email = email;
            this.optional = optional;
            this.list = list;
        }
    }
}
