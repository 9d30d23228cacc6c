/*
 * Serves the SMTP settings over REST. It reads all stored properties, and it writes updates both
 * to the property service and to the running mail sender, so later sends use the new host, port
 * and credentials. It also sends a test message. Every endpoint requires the root, admin or
 * advanced role.
 */
package com.obroro.apphostauth.api.v1;

import com.obroro.apphostauth.entity.EPropertyName;
import com.obroro.apphostauth.entity.JProperty;
import com.obroro.apphostauth.service.JEmailService;
import com.obroro.apphostauth.service.JPropertyService;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/smtp")
public class JSMTPController {

	private Logger log = LoggerFactory.getLogger(JSMTPController.class);

	@Autowired
	private JPropertyService propertyService;

	@Autowired
	private JEmailService emailService;
	
	@Autowired
	private JavaMailSender emailSender;

	@GetMapping
	@Secured({"ROLE_ROOT","ROLE_ADMIN","ROLE_ADVANCED"})
	public ResponseEntity<Map<String, String>> getSmtpSettings() {
		
		return ResponseEntity.ok(propertyService.getAllProperties());
	}

	@PutMapping
	@Secured({"ROLE_ROOT","ROLE_ADMIN","ROLE_ADVANCED"})
	public ResponseEntity<Map<String, String>> updateSmtpSettings(@RequestBody(required = true) Map<String, String> properties) {
		
		// The cast requires the injected sender to be a JavaMailSenderImpl. With any other
		// implementation the request fails here, before any property is stored.
		JavaMailSenderImpl ms = (JavaMailSenderImpl) emailSender;
		
		properties.forEach((key,value)->{
			// Keys are matched after upper-casing, so "smtp_host" and "SMTP_HOST" are the same
			// key. When getEnum returns null for a key, that entry is neither stored nor applied.
			EPropertyName name = EPropertyName.getEnum(key.toUpperCase());
			
			if(name != null){
				
				// A null or empty value is stored as an empty string, but the setters below
				// receive the raw value.
				String settingsValue = (value == null || value.isEmpty())? "" : value;
				propertyService.upsert(JProperty.of(name, settingsValue));
				
				// Only these four keys reach the live sender; any other recognised property is
				// only persisted.
				switch (key.toUpperCase()) {
					case "SMTP_HOST":
						if (ms.getHost() == null || !ms.getHost().equals(value))
							ms.setHost(value);
						
						break;
					case "SMTP_PORT":
						// The port is read back from the property service after the upsert instead
						// of being parsed from value. The sender therefore gets the int that the
						// service derives from the stored text.
						int port = propertyService.getSMTPPort();
						if (ms.getPort() != port)
							ms.setPort(port);
						
						break;
					case "SMTP_USERNAME":
						if (ms.getUsername() == null || !ms.getUsername().equals(value))
							ms.setUsername(value);
						
						break;
					case "SMTP_PASSWORD":
						if (ms.getPassword() == null || !ms.getPassword().equals(value))
							ms.setPassword(value);
						
						break;

					default:
						break;
				}
			}
		});
		
		
		// The response is the full property map, re-read after every upsert has run.
		return ResponseEntity.ok(propertyService.getAllProperties());
	}
	
	@PostMapping("/test-email")
	@Secured({"ROLE_ROOT","ROLE_ADMIN","ROLE_ADVANCED"})
	public ResponseEntity sendTestMail(@RequestBody(required = true) String email) {

		// Any failure while sending is logged and answered with 400 and no body.
		try {
			emailService.sendSimpleMessage(email, "Teste", "Essa é uma mensagem de teste. " + new Date());
			return new ResponseEntity(HttpStatus.OK);
		} catch (Exception e) {
			log.error("", e);
			return new ResponseEntity(HttpStatus.BAD_REQUEST);
		}
	}
	
}
