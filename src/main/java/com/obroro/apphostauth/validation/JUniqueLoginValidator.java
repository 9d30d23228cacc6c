/*
 * Backs the UniqueLogin constraint by looking the value up among the usernames, e-mails and phones
 * of stored users.
 */
package com.obroro.apphostauth.validation;

import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.repository.IUserRepository;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Runs while Hibernate saves a JUser. The lookup joins the session being saved without flushing it,
 * so the user being saved comes back as the very object under validation, whose field holds this
 * same String; any other user found holds the value already.
 */
public class JUniqueLoginValidator implements ConstraintValidator<UniqueLogin, String> {

    @Autowired
    private IUserRepository repository;

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null or empty values pass, so whether a field is required is left to other constraints.
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        // One value is matched against all three columns, so an e-mail field holding another
        // user's username is refused, as the create test shows.
        JUser found = repository.findByUsernameOrEmailOrPhone(value, value, value);
        return found == null || found.getUsername() == value || found.getEmail() == value || found.getPhone() == value;
    }
}
