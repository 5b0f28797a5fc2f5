/*
 * Declares a Bean Validation constraint for phone strings. A value must first fully match a
 * configurable regex, then be parsed by libphonenumber with "RU" as the default region and pass
 * its validity check. initialize sets the compiled pattern and the nullable flag, so it must run
 * before isValid.
 */
package ru.prirario.commons.annotations;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.commons.lang.StringUtils;

@Documented
@Constraint(validatedBy = { Phone.PhoneValidator.class })
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Phone {
    String message() default "ru.prirario.commons.annotations.phone: phone is invalid";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
    // The default pattern allows an optional leading plus followed by up to 15 digits, so spaces,
    // dashes and brackets are rejected before parsing.
    String pattern() default defaultPattern;
    boolean nullable() default false;

    // Fields declared in an annotation are implicitly static and final, so every validator shares
    // this one parser instance.
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    // This region is used to read numbers written without a leading plus and country code.
    String DEFAULT_COUNTRY_CODE = "RU";
    String defaultPattern = "^\\+?[0-9]{0,15}$";

    class PhoneValidator implements ConstraintValidator<Phone, String> {
        boolean nullable;
        Pattern pattern;

        @Override
        public void initialize(Phone arg) {
            nullable = arg.nullable();
            pattern = Pattern.compile(arg.pattern());
        }

        @Override
        public boolean isValid(String phone, ConstraintValidatorContext c) {
            // Blank input returns true or false purely from nullable, before the regex is ever
            // applied.
            if (nullable && StringUtils.isBlank(phone)) return true;
            if (!nullable && StringUtils.isBlank(phone)) return false;

            // This recompiles the pattern from its source string on each call instead of reusing
            // the compiled field, and it requires the whole string to match, so "+7 916" fails on
            // the space.
            if (!Pattern.matches(pattern.pattern(), phone)) return false;

            try {
                // A number such as "+79161234567" passes the regex, is parsed, and is then
                // accepted only if libphonenumber considers it a valid number.
                return phoneUtil.isValidNumber(
                        phoneUtil.parse(phone, DEFAULT_COUNTRY_CODE));
            } catch (NumberParseException e) {
                // Input that libphonenumber cannot parse counts as invalid rather than being
                // thrown to the caller.
                return false;
            }
        }
    }
}
