/*
 * Handles user create, read, update and delete, batch edits of tags and roles, paged search scoped
 * by the caller's role, and license usage figures. Single-user writes go through userService.save,
 * and the exception message is scanned for field names to report which unique key clashed.
 * getUsers resolves the caller's effective role either from their per-module role or from their
 * granted authorities. That role chooses between an unrestricted search, a restricted search, or a
 * page holding only the caller. License figures compare the licensed quantity against the stored
 * user count minus one.
 */
package com.obroro.apphostauth.api.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obroro.apphostauth.dto.JAgentUserDTO;
import com.obroro.apphostauth.dto.JBatchCallResponseDTO;
import com.obroro.apphostauth.dto.JLicenseDTO;
import com.obroro.apphostauth.dto.JUserBatchParametersDTO;
import com.obroro.apphostauth.dto.JUserErrorDTO;
import com.obroro.apphostauth.entity.EModule;
import com.obroro.apphostauth.entity.ERole;
import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.JLicenseAuthService;
import com.obroro.apphostauth.service.JUserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/api/v1/users")
public class JUserController {
	private final Logger LOG = LoggerFactory.getLogger(JUserController.class);

	@Autowired
	private JUserService userService;
	
	@Autowired
	private JLicenseAuthService licService;

	/**
	 * Used only by update, which returns the saved user as a pretty-printed JSON string.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	@PostMapping
	@Secured({ "ROLE_ROOT", "ROLE_ADMIN", "ROLE_ADVANCED" })
	public ResponseEntity create(@RequestBody JUser user) {
		try {
			// save is called with true here and in update, and with false in updateMany.
			userService.save(user, true);
			return ResponseEntity.ok(user);
		} catch (Exception e) {
			JUserErrorDTO userError = new JUserErrorDTO();
			userError.setMessage("Duplicate key");
			
			// The lowercased message is checked for "username", then "email", then "phone", and
			// the first match is reported as the field. String.valueOf turns a null message into
			// "null", which matches nothing and falls through to a plain 400.
			if (String.valueOf(e.getMessage()).toLowerCase().contains("username")) {
				userError.setField("username");
				return ResponseEntity.badRequest().body(userError);
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("email")) {
				userError.setField("email");
				return ResponseEntity.badRequest().body(userError);
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("phone")) {
				userError.setField("phone");
				return ResponseEntity.badRequest().body(userError);
			} else {
				return new ResponseEntity(HttpStatus.BAD_REQUEST);
			}
		}
	}

	@GetMapping(value = "/{id}")
	public JUser readById(@PathVariable(value = "id") Long id) {
		// An unknown id becomes 404. readByExtension below has no such mapping and returns
		// whatever the service gives.
		return userService.findOne(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
	}

	@GetMapping("/readByExtension")
	public JUser readByExtension(@RequestParam(value = "extension", required = true) String extension) {
		return userService.findByExtension(extension);
	}

	@GetMapping("/readAllUsername")
	public List<String> readAllUsername(@RequestParam(value = "isAgent", required = false, defaultValue = "true") Boolean isAgent) {
		return userService.findAllUsername(isAgent);
	}
	
	@GetMapping(value = "/readAllAgents")
	public ResponseEntity<List<JAgentUserDTO>> readAllAgents(@RequestParam(value = "isAgent", required = false, defaultValue = "true") Boolean isAgent){
		List<JAgentUserDTO> agentUserList = new ArrayList<>();
		
		// Each agent is copied into a JAgentUserDTO, with a new ModelMapper for every element.
		userService.findAllAgents(isAgent).forEach(user->{
			ModelMapper modelMapper = new ModelMapper();
			agentUserList.add(modelMapper.map(user, JAgentUserDTO.class));
		});
		
		return ResponseEntity.ok(agentUserList);
	}

	@GetMapping("/readAllUsers")
	public ResponseEntity<List<JUser>> readAllUsers() {
		return ResponseEntity.ok(userService.findAll());
	}

	@DeleteMapping
	@Secured({ "ROLE_ROOT", "ROLE_ADMIN" })
	public ResponseEntity delete(@RequestParam Long[] ids) {

		// Ids are deleted one at a time. If one delete throws, the ids after it are not attempted.
		for (Long id : ids)
			userService.delete(id);


		return new ResponseEntity(HttpStatus.NO_CONTENT);
	}

	@PutMapping("/{id}")
	@Secured({ "ROLE_ROOT", "ROLE_ADMIN", "ROLE_ADVANCED" })
	public ResponseEntity update(@PathVariable(value = "id") Long id, @RequestBody JUser user) {
		try {
			// The path id overrides any id sent in the body.
			user.setId(id);
			final JUser save = userService.save(user, true);

			// The body is the Gson string, not Spring's own serialisation of the entity.
			return new ResponseEntity(gson.toJson(save), HttpStatus.OK);
		} catch (Exception e) {
			JUserErrorDTO userError = new JUserErrorDTO();
			userError.setMessage("Duplicate key");
			
			if (String.valueOf(e.getMessage()).toLowerCase().contains("username")) {
				userError.setField("username");
				return ResponseEntity.badRequest().body(userError);
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("email")) {
				userError.setField("email");
				return ResponseEntity.badRequest().body(userError);
			} else if (String.valueOf(e.getMessage()).toLowerCase().contains("phone")) {
				userError.setField("phone");
				return ResponseEntity.badRequest().body(userError);
			} else {
				return new ResponseEntity(HttpStatus.BAD_REQUEST);
			}
		}
	}

	@PatchMapping
	@Secured({ "ROLE_ROOT", "ROLE_ADMIN" })
	public ResponseEntity<JBatchCallResponseDTO> updateMany(@RequestParam Long[] ids, @Valid @RequestBody JUserBatchParametersDTO batchParameters) {
		
		// The response is sized with the number of requested ids, so callers can compare it with
		// totalSuccesses.
		JBatchCallResponseDTO batchResponse = new JBatchCallResponseDTO(ids.length);
		
		for (Long id : ids) {
			// Ids with no stored user are skipped without counting as a success.
			Optional<JUser> optionalUser = userService.findOne(id);
			
			if(optionalUser.isPresent()) {
				JUser user = optionalUser.get();
				
				// Tags are merged and then roles are overwritten on the loaded entity, before it
				// is saved with false.
				user = mergeTags(user, batchParameters);
				user = replacePermissions(user, batchParameters);
				
				try {	
					userService.save(user, false);
					batchResponse.setTotalSuccesses(batchResponse.getTotalSuccesses() + 1);
				}catch (Exception e) {
					// A failed save is printed and skipped, so the remaining ids are still
					// processed.
					System.out.println(e);
				}
			}
		}
		// Partial success still returns 200. For example, 3 ids with 2 saved gives totalSuccesses
		// 2 against a total of 3; only 0 successes gives 400.
		if (batchResponse.getTotalSuccesses() == 0) {
			return new ResponseEntity(HttpStatus.BAD_REQUEST);
		}

		return ResponseEntity.ok(batchResponse);
	}

	/**
	 * Tags are a comma-separated string, and merging keeps a union in order of first appearance,
	 * current tags first. Current "a,b" plus new "b,c" gives "a,b,c". Parts are not trimmed, so "
	 * b" and "b" stay distinct. With no current tags, the new string's parts are used as is,
	 * including duplicates.
	 */
	private JUser mergeTags(JUser user, JUserBatchParametersDTO batchParameters){
		if(batchParameters.getTag() != null){
			String[] mergedTags = new String[]{};

			String[] newTags = batchParameters.getTag().split(",");
			if(user.getTag() == null){
				mergedTags = newTags;
			}else{
				String[] currentTags = user.getTag().split(",");
				Set<String> auxList = new LinkedHashSet<String>();
				auxList.addAll(Arrays.asList(currentTags));
				auxList.addAll(Arrays.asList(newTags));
				mergedTags = auxList.toArray(new String[auxList.size()]);
			}
			user.setTag(String.join(",", mergedTags));
		}
		return user;
	}

	/**
	 * Each non-null role in the batch overwrites the user's role, and null fields leave the
	 * current value. Role fields not listed here are never changed by a batch.
	 */
	private JUser replacePermissions(JUser user, JUserBatchParametersDTO batchParameters){
		if(batchParameters.getUserRole() != null)
			user.setUserRole(batchParameters.getUserRole());

		if(batchParameters.getGeneralRole() != null)
			user.setGeneralRole(batchParameters.getGeneralRole());

		if(batchParameters.getUltraRecRole() != null)
			user.setUltraRecRole(batchParameters.getUltraRecRole());

		if(batchParameters.getVoiceMailRole() != null)
			user.setVoiceMailRole(batchParameters.getVoiceMailRole());

		if(batchParameters.getUserManagerRole() != null)
			user.setUserManagerRole(batchParameters.getUserManagerRole());

		if(batchParameters.getPhoneReportRole() != null)
			user.setPhoneReportRole(batchParameters.getPhoneReportRole());

		if(batchParameters.getPhoneAnalyticsRole() != null)
			user.setPhoneAnalyticsRole(batchParameters.getPhoneAnalyticsRole());

		if(batchParameters.getGuestCenterRole() != null)
			user.setGuestCenterRole(batchParameters.getGuestCenterRole());

		if(batchParameters.getPhonebookRole() != null)
			user.setPhonebookRole(batchParameters.getPhonebookRole());

		if(batchParameters.getContactMessageRole() != null)
			user.setContactMessageRole(batchParameters.getContactMessageRole());

		if(batchParameters.getFluxManagerRole() != null)
			user.setFluxManagerRole(batchParameters.getFluxManagerRole());

		if(batchParameters.getCallCenterAgentRole() != null)
			user.setCallCenterAgentRole(batchParameters.getCallCenterAgentRole());

		if(batchParameters.getCallCenterSupervisorRole() != null)
			user.setCallCenterSupervisorRole(batchParameters.getCallCenterSupervisorRole());

		return user;
	}

	/**
	 * pageSize 0 means a single page sized to the total user count.
	 */
	@GetMapping
	@SuppressWarnings("rawtypes")
	public ResponseEntity<Page<JUser>> getUsers(@RequestParam(value = "page", required = false, defaultValue = "0") Integer pageNumber,
			@RequestParam(value = "pageSize", required = false, defaultValue = "20") int pageSize,
			@RequestParam(value = "dir", required = false, defaultValue = "ASC") String dir,
			@RequestParam(value = "field", required = false, defaultValue = "name") String field,
			@RequestParam(value = "query", required = false, defaultValue = "") String query,
			@RequestParam(value = "roles", required = false, defaultValue = "") List<String> roles,
			@RequestParam(value = "isAgent", required = false) Boolean isAgent,
			@RequestParam(value = "nameModule", required = false, defaultValue = "GENERAL") String nameModule) {

		// Role names must match ERole constants exactly. An unknown name throws here, outside the
		// try below.
		EnumSet<ERole> rolesFilter = roles.isEmpty() ? null : EnumSet.copyOf(roles.stream().map(role -> ERole.valueOf(role)).collect(Collectors.toList()));
		Authentication loggedUser = SecurityContextHolder.getContext().getAuthentication();
		// The principal must be the caller's Long id, and .get() requires that user to exist.
		Long userId = (Long) loggedUser.getPrincipal();
		JUser user = userService.findOne(userId).get();

		// caso o filtro(roles) venha populado, deve usar o role do usuário logado, do contrario, deve usar o role do módulo passado como parametro.
		final String userRole = (rolesFilter == null || rolesFilter.isEmpty()) ? extractModuleRole(user, nameModule) : extractUserRole(loggedUser);

		// With no stored users the size stays 0, which PageRequest.of rejects.
		if (pageSize == 0)
			pageSize = (int) userService.count();

		// dir is matched case-sensitively against the Sort.Direction constants, so "asc" throws.
		// Field is passed through as the sort property.
		PageRequest pageRequest = PageRequest.of(pageNumber, pageSize, Sort.Direction.valueOf(dir), field);
		Page<JUser> result = null;

		try {
			// Root and admin search with the last flag false, advanced with true. Any other role,
			// including null, sees a one-element page containing only themselves.
			if ("ROLE_ROOT".equals(userRole) || "ROLE_ADMIN".equals(userRole))
				result = userService.findAllUsers(query, nameModule, rolesFilter, isAgent, pageRequest, false);
			else if ("ROLE_ADVANCED".equals(userRole))
				result = userService.findAllUsers(query, nameModule, rolesFilter, isAgent, pageRequest, true);
			else
				result = new PageImpl(Arrays.asList(user));

			return ResponseEntity.ok(result);
		} catch (Exception ex) {
			LOG.error("", ex);
			return new ResponseEntity(HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns the first ERole constant, in declaration order, that appears among the caller's
	 * authorities, or null if none does. A caller holding several roles therefore gets the
	 * earliest declared one.
	 */
	private String extractUserRole(Authentication loggedUser) {
		Collection<? extends GrantedAuthority> authorities = loggedUser.getAuthorities();
		List<String> roles = Arrays.asList(ERole.values()).stream().map(role -> role.toString()).collect(Collectors.toList());

		for (String role : roles)
			if (authorities.contains(new SimpleGrantedAuthority(role)))
				return role;

		return null;
	}

	/**
	 * Uses the same module-to-role mapping as the token check. An unknown module name throws from
	 * valueOf, and a null role for the chosen module throws from toString; both happen before
	 * getUsers enters its try.
	 */
	private String extractModuleRole(JUser user, String nameModule) {
		final EModule module = EModule.valueOf(nameModule.toUpperCase());
		String userRole = null;

		switch (module) {
		default:
			userRole = user.getGeneralRole().toString();
			break;
		case FLUX_GENERAL:
		case FLUX_ANALYZER:
		case FLUX_ALARM:
		case FLUX_LICENSE:
		case FLUX_UPDATE:
		case FLUX_FIREWALL:
		case FLUX_DASHBOARD:
			userRole = user.getFluxGeneralRole().toString();
			break;
		case FLUX_LCDR:
			userRole = user.getFluxLcdrRole().toString();
			break;
		case FLUX_LREC:
			userRole = user.getFluxLrecRole().toString();
			break;
		case ULTRA_REC:
			userRole = user.getUltraRecRole().toString();
			break;
		case VOICE_MAIL:
			userRole = user.getVoiceMailRole().toString();
			break;
		case USER_MANAGER:
			userRole = user.getUserManagerRole().toString();
			break;
		case PHONE_REPORT:
			userRole = user.getPhoneReportRole().toString();
			break;
		case PHONE_ANALYTICS:
			userRole = user.getPhoneAnalyticsRole().toString();
			break;
		case GUEST_CENTER:
			userRole = user.getGuestCenterRole().toString();
			break;
		case PHONE_BOOK:
			userRole = user.getPhonebookRole().toString();
			break;
		case CONTACT_MESSAGE:
			userRole = user.getContactMessageRole().toString();
			break;
		case FLUX_MANAGER:
			userRole = user.getFluxManagerRole().toString();
			break;
		case CALL_CENTER_AGENT:
			userRole = user.getCallCenterAgentRole().toString();
			break;
		case CALL_CENTER_SUPERVISOR:
			userRole = user.getCallCenterSupervisorRole().toString();
			break;
		}

		return userRole;
	}
	
	@GetMapping("/licenses/info")
	@Secured({"ROLE_ROOT","ROLE_ADMIN","ROLE_ADVANCED"})
	public ResponseEntity<JLicenseDTO> getInfoLicenses(){
		// Any recorded license error yields 400 with no body.
		if(licService.getLicError() != null)
			return new ResponseEntity(HttpStatus.BAD_REQUEST);
		
		
		JLicenseDTO licenseDto = new JLicenseDTO();
		
		// Total licenses is the licensed quantity, or 0 when there is no license.
		licenseDto.setTotalLicenses(licService.getLic() != null? (long) licService.getLic().getQuantity().intValue(): 0L);
		
		//agora, pegar a qtd de usuarios cadastrados: (desconsiderar o root);
		licenseDto.setUsedLicenses(userService.count()-1);
		
		// With quantity 10 and 4 stored users, used is 3 and available is 7. Without a license the
		// result is 0 − 3 = −3, so the value can be negative.
		licenseDto.setAvailableLicenses((licService.getLic() != null? licService.getLic().getQuantity().intValue() : 0L)-(userService.count()-1));
		
		return ResponseEntity.ok(licenseDto);
	}
	
}
