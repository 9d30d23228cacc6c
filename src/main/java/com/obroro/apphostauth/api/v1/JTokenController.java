/*
 * Checks a JWT posted in the request body and returns a reduced view of its user, whose userRole
 * is narrowed to the one role held for the requested module. jwtService.checkToken turns the
 * secret into a JUser. The module name then selects which per-module role getter fills the role
 * set, and ModelMapper copies the result into JSimpleUserDTO. An expired token yields 401; any
 * other exception from checkToken propagates.
 */
package com.obroro.apphostauth.api.v1;

import com.obroro.apphostauth.dto.JSimpleUserDTO;
import com.obroro.apphostauth.entity.EModule;
import com.obroro.apphostauth.entity.ERole;
import com.obroro.apphostauth.entity.JToken;
import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.JwtService;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.Arrays;
import java.util.HashSet;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/token/valid")
public class JTokenController {
	private Logger log = LoggerFactory.getLogger(JTokenController.class);

	@Autowired
    private JwtService jwtService;

	@SuppressWarnings("unchecked")
	@PostMapping
	public ResponseEntity<JSimpleUserDTO> checkToken(@RequestBody JToken token,
			@RequestParam(value = "nameModule", required = false, defaultValue = "GENERAL") String nameModule) {
		
		try {
			JUser user = jwtService.checkToken(token.getSecret());
			try {
				// nameModule defaults to GENERAL. An unknown name makes valueOf throw, and the
				// empty catch below then leaves the roles exactly as checkToken returned them.
				final EModule module = EModule.valueOf(nameModule.toUpperCase());

				switch (module) {
				// Although default is written first, it only runs for constants not listed below;
				// GENERAL, for example, gets the general role.
				default:
					// Each branch replaces the whole set with a one-element set. For VOICE_MAIL
					// with voice mail role R, userRole becomes {R}.
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getGeneralRole())));
					break;
				
				// All seven Flux sub-modules share the single Flux general role.
				case FLUX_GENERAL:
				case FLUX_ANALYZER:
				case FLUX_ALARM:
				case FLUX_LICENSE:
				case FLUX_UPDATE:
				case FLUX_FIREWALL:
				case FLUX_DASHBOARD:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getFluxGeneralRole())));
					break;
				case FLUX_LCDR:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getFluxLcdrRole())));
					break;
				case FLUX_LREC:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getFluxLrecRole())));
					break;
				case FLUX_MANAGER:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getFluxManagerRole())));
					break;
				case CALL_CENTER_AGENT:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getCallCenterAgentRole())));
					break;
				case CALL_CENTER_SUPERVISOR:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getCallCenterSupervisorRole())));
					break;
				case ULTRA_REC:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getUltraRecRole())));
					break;
				case VOICE_MAIL:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getVoiceMailRole())));
					break;
				case USER_MANAGER:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getUserManagerRole())));
					break;
				case PHONE_REPORT:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getPhoneReportRole())));
					break;
				case PHONE_ANALYTICS:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getPhoneAnalyticsRole())));
					break;
				case GUEST_CENTER:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getGuestCenterRole())));
					break;
				case PHONE_BOOK:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getPhonebookRole())));
					break;
				case CONTACT_MESSAGE:
					user.setUserRole(new HashSet<ERole>(Arrays.asList(user.getContactMessageRole())));
					break;
				}

			} catch (Exception ex) {
				// n deu pra encontrar o módulo, entao, deixa os roles atuais mesmo...
			}

			// The mapping runs after the role replacement, so the DTO carries the module-specific
			// role rather than the stored set.
			ModelMapper modelMapper = new ModelMapper();
			JSimpleUserDTO simpleUser = modelMapper.map(user, JSimpleUserDTO.class);

			return ResponseEntity.ok(simpleUser);
		} catch (ExpiredJwtException ex) {
			// Only ExpiredJwtException becomes 401 here.
			log.error("", ex);
			return new ResponseEntity(HttpStatus.UNAUTHORIZED);
		}

	}

}
