/*
 * Declares a Bean Validation constraint for String fields and parameters. Its validator checks
 * either one email address or, in bulk mode, a delimited list of addresses, and leaves the format
 * checks to EmailUtils. initialize copies the annotation attributes into fields that isValid then
 * reads for each value.
 */
package ru.prirario.commons.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.commons.lang3.StringUtils;

import ru.prirario.commons.util.EmailUtils;

@Documented
@Constraint(validatedBy = { Email.EmailValidator.class })
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Email {
    String message() default "ru.prirario.commons.annotations.Email: email is invalid";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

    // A negative value, including the default -1, makes single-address mode call the overload that
    // takes no length limit.
    int maxLength() default -1;
    boolean nullable() default false;
    boolean bulk() default false;
    // The attribute is spelled "delimeter" and is read into the validator's delimiter field, so
    // users must write it with that spelling.
    String delimeter() default ",";

    class EmailValidator implements ConstraintValidator<Email, String> {
        int maxLength;
        boolean nullable;
        boolean bulk;
        String delimiter;

        @Override
        public void initialize(Email arg) {
            maxLength = arg.maxLength();
            nullable = arg.nullable();
            bulk = arg.bulk();
            delimiter = arg.delimeter();
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // A blank value passes only when nullable is set; otherwise it falls through to the
            // EmailUtils checks below.
            if (StringUtils.isBlank(value) && nullable) return true;

            // Bulk mode passes maxLength and the delimiter to the builder unchanged, even when
            // maxLength is -1.
            if (bulk) {
                return EmailUtils.builder(value)
                        .maxLength(maxLength)
                        .delimiter(delimiter)
                        .buildAndValidate();
            } else {
                // For example, maxLength 0 still takes the length-checked overload, while -1 takes
                // the unlimited one.
                return (maxLength >= 0) ?
                        EmailUtils.isValidEmail(value, maxLength) :
                        EmailUtils.isValidEmail(value);
            }
        }
    }
}
