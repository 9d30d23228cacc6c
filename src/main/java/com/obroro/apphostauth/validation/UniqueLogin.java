/*
 * Marks a String field for JUniqueLoginValidator, whose repository gets injected because Hibernate
 * uses Spring's validator factory.
 */
package com.obroro.apphostauth.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A login may be a username, an e-mail or a phone, so the value must not be any of these for
 * another user.
 */
@Documented
@Constraint(validatedBy = JUniqueLoginValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UniqueLogin {

    /**
     * Looked up by this key in the validation message bundle.
     */
    String message() default "{validation.UniqueLogin.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
