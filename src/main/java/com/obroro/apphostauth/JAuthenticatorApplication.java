/*
 * Boots the Spring application with the settings read from a properties file under the user's
 * home, passed in as default properties, so command-line arguments still take precedence over
 * them. A failed start leaves its innermost cause in a separate error file, and a good start
 * removes that file. Once the context is up, a startup runner seeds the first user and asks a
 * licence client to check the stored key. Either the licence or the refusal is then kept in
 * JLicenseAuthService for later requests. The mail sender bean and the link between Hibernate and
 * Spring's validator are declared here too.
 */
package com.obroro.apphostauth;

import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.JHttpsPropertyFileService;
import com.obroro.apphostauth.service.JLicenseAuthService;
import com.obroro.apphostauth.service.JPropertyService;
import com.obroro.apphostauth.service.JUserService;
import com.obroro.licensesclient.JLicenseClient;
import com.obroro.licensesclient.JLicenseException;

import java.io.File;
import java.util.Properties;

import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@SpringBootApplication
public class JAuthenticatorApplication {

    private static final Logger LOG = LoggerFactory.getLogger(JAuthenticatorApplication.class);

    public static void main(String[] args) throws Exception {
        start(args);
    }

    /**
     * Starts the service with the settings of ~/.obroro/authenticator-api/config.properties:
     * https.enabled turns HTTPS on, server.ssl.* are used as they are, db.addr and db.port are the
     * database's host and port. A failed start is recorded in error.properties; a good one removes it.
     */
    public static ConfigurableApplicationContext start(String... args) throws Exception {
        // The folder must exist before the file service reads or writes in it; mkdirs just returns
        // false when it is already there.
        new File(System.getProperty("user.home"), ".obroro/authenticator-api").mkdirs();
        JHttpsPropertyFileService fileService = new JHttpsPropertyFileService();
        try {
            Properties config = fileService.loadProps();
            // Any server.ssl.enabled written in the file is overwritten by https.enabled, which
            // counts as "false" when absent.
            config.setProperty("server.ssl.enabled", config.getProperty("https.enabled", "false"));

            SpringApplication application = new SpringApplication(JAuthenticatorApplication.class);
            application.setDefaultProperties(config);
            // run throws when, for example, the database cannot be reached, so the error file is
            // deleted only after a complete start.
            ConfigurableApplicationContext context = application.run(args);
            fileService.deleteDatabaseError();
            return context;
        } catch (Exception e) {
            // The innermost cause is recorded rather than the outer Spring bean error, e.g. the
            // connection refusal the start test looks for; rethrowing lets the caller still see
            // the failure.
            fileService.saveDatabaseError(NestedExceptionUtils.getMostSpecificCause(e).toString());
            throw e;
        }
    }

    /**
     * The mail server is set from the stored SMTP settings; JSMTPController changes this same object.
     */
    @Bean
    public JavaMailSender javaMailSender(JPropertyService propertyService) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(propertyService.getSMTPHost());
        mailSender.setPort(propertyService.getSMTPPort());
        mailSender.setUsername(propertyService.getSMTPUsername());
        mailSender.setPassword(propertyService.getSMTPPassword());
        return mailSender;
    }

    /**
     * Hibernate validates entities with Spring's validator, so that constraint validators such as
     * UniqueLogin's get their beans injected.
     */
    @Bean
    public HibernatePropertiesCustomizer validatorFactoryCustomizer(ValidatorFactory validatorFactory) {
        return properties -> properties.put("javax.persistence.validation.factory", validatorFactory);
    }

    /**
     * Creates the root user when there is no user yet, then checks the licence key.
     */
    @Bean
    public CommandLineRunner init(JUserService userService, JPropertyService propertyService, JLicenseAuthService licenseService,
            @Value("${root.name}") String name, @Value("${root.username}") String username,
            @Value("${root.email}") String email, @Value("${root.password}") String password) {
        return args -> {
            // Only a start against an empty user table seeds the root account from the root.*
            // properties; later starts leave existing users alone.
            if (userService.count() == 0) {
                userService.save(new JUser(name, username, email, password), true);
            }

            // The key is stored before the check, so it is kept even when the licence server
            // refuses it.
            licenseService.setSerialKey(propertyService.getLincensesKey());
            try {
                licenseService.setLic(new JLicenseClient().check(licenseService.getSerialKey()));
            } catch (JLicenseException e) {
                LOG.warn("Licença recusada: {}", e.getMessage());
                licenseService.setLicError(e.getErrorResponse());
            }
        };
    }
}
