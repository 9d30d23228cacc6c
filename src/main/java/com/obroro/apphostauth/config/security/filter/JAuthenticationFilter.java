/*
 * Authenticates login requests posted to /api/v1/token and answers with the user's data plus a
 * token. attemptAuthentication gets the raw body from getDataBodyInRequest and
 * extractPostRequestBody, parses it with Gson, and passes a username/password token to the
 * authentication manager, with an optional upper-cased module name as its details. On success,
 * successfulAuthentication reloads the user, replaces its role set with the role of the requested
 * module, and writes a JSON JLoginResponse that holds a DTO of the user and a token from
 * JwtService. The module name reaches the second step only through the authentication's details.
 */
package com.obroro.apphostauth.config.security.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.obroro.apphostauth.dto.JSimpleUserDTO;
import com.obroro.apphostauth.entity.EModule;
import com.obroro.apphostauth.entity.ERole;
import com.obroro.apphostauth.entity.JLoginResponse;
import com.obroro.apphostauth.entity.JUser;
import com.obroro.apphostauth.service.JUserService;
import com.obroro.apphostauth.service.JwtService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Scanner;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class JAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    private final Logger LOG = LoggerFactory.getLogger(JAuthorizationFilter.class);
    private final AuthenticationManager authenticationManager;
    private final JwtService jwtService;
    private final JUserService service;

    public JAuthenticationFilter(AuthenticationManager authenticationManager, final JwtService jwtService, final JUserService service) {
        this.jwtService = jwtService;
        this.authenticationManager = authenticationManager;
        this.service = service;
        // Only requests to this path reach attemptAuthentication; the base filter passes every
        // other request on down the chain.
        setFilterProcessesUrl("/api/v1/token");
    }

    /**
     * Realiza a autenticação do usuário via PATH /api/v1/token
     */
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        JsonObject jsonObject = new Gson().fromJson(getDataBodyInRequest(request), JsonObject.class);
        // An empty body (or any method but POST) parses to null; a missing login or password fails
        // the authentication like a wrong one.
        if (jsonObject == null || !(jsonObject.get("login") instanceof JsonPrimitive) || !(jsonObject.get("password") instanceof JsonPrimitive)) {
            throw new BadCredentialsException("Login e senha são obrigatórios");
        }
        JsonElement login = jsonObject.get("login");
        JsonElement passwordElement = jsonObject.get("password");

        // getAsString turns any primitive into text, so a numeric login such as 123 becomes "123".
        String username = login.getAsString();
        String password = passwordElement.getAsString();

        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(username, password);

        String nameModule;
        try {
            JsonElement nameModuleElement = jsonObject.get("nameModule");

            // nameModule is optional: if it is absent or JSON null, the token keeps no details and
            // login still proceeds.
            if (nameModuleElement!=null && !nameModuleElement.isJsonNull()) {
                // Upper-casing lets "ultra_rec" match EModule.ULTRA_REC later, because valueOf
                // compares names exactly.
                nameModule = nameModuleElement.getAsString().toUpperCase();
                if (!nameModule.isEmpty()) {
                    authenticationToken.setDetails(nameModule);
                }
            }

        } catch (Exception e) { /* Ignorar erros de "não informado". */ }

        // A failed check throws AuthenticationException, which the base filter handles. On
        // success, successfulAuthentication relies on the returned authentication still carrying
        // the module name in its details.
        return authenticationManager.authenticate(authenticationToken);
    }

    /**
     * Realiza o processamento da autenticação realizado no método acima.
     */
    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                            FilterChain filterChain, Authentication authentication) throws IOException, ServletException {

        // The principal must be a Spring Security User; another principal type makes this cast
        // throw.
        User userDetails= (User) authentication.getPrincipal();
        // The full JUser is loaded again because the per-module role getters used below exist on
        // it, not on the principal.
        JUser user= service.findByUsername(userDetails.getUsername());

        try {
            // When no module was sent the details are null, so toString throws and the catch below
            // keeps the stored roles.
            String nameModule = authentication.getDetails().toString();
            // An unknown name makes valueOf throw IllegalArgumentException, which also keeps the
            // stored roles; "VOICE_MAIL" selects VOICE_MAIL.
            EModule module = EModule.valueOf(nameModule);

            // Each branch replaces the whole role set with a one-element set holding that module's
            // role, so the response and token carry only that role.
            switch (module) {
                case ULTRA_REC:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getUltraRecRole())));
                    break;

                case VOICE_MAIL:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getVoiceMailRole())));
                    break;

                case USER_MANAGER:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getUserManagerRole())));
                    break;

                case PHONE_REPORT:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getPhoneReportRole())));
                    break;

                case PHONE_ANALYTICS:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getPhoneAnalyticsRole())));
                    break;

                case GUEST_CENTER:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getGuestCenterRole())));
                    break;

                case PHONE_BOOK:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getPhonebookRole())));
                    break;

                case CONTACT_MESSAGE:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getContactMessageRole())));
                    break;

                case FLUX_MANAGER:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getFluxManagerRole())));
                    break;

                case FLUX_LCDR:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getFluxLcdrRole())));
                    break;

                case FLUX_LREC:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getFluxLrecRole())));
                    break;

                // Todos os outros módulos do FLUX devem utilizar o mesmo role geral para cadastro de nivel de acesso
                case FLUX_GENERAL:
                // These cases fall through to the shared FLUX_GENERAL branch and all get
                // getFluxGeneralRole.
                case FLUX_ALARM:
                case FLUX_ANALYZER:
                case FLUX_DASHBOARD:
                case FLUX_FIREWALL:
                case FLUX_LICENSE:
                case FLUX_UPDATE:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getFluxGeneralRole())));
                    break;

                case CALL_CENTER_AGENT:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getCallCenterAgentRole())));
                    break;

                case CALL_CENTER_SUPERVISOR:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getCallCenterSupervisorRole())));
                    break;

                // Of the current EModule constants only GENERAL is not listed above, so it is the
                // one that reaches this branch.
                default:
                    user.setUserRole(new HashSet<>(Arrays.asList(user.getGeneralRole())));
                    break;

            }
        } catch(Exception ignored){
            // manter as roles atuais caso nenhum modulo tenha sido passado ou nao for encontrado
        }

        // The DTO is built after the role replacement, so the client sees the narrowed role set.
        ModelMapper modelMapper = new ModelMapper();
        JSimpleUserDTO simpleUser = modelMapper.map(user, JSimpleUserDTO.class);

        response.setContentType("application/json");
        // generateToken receives the same modified user, so the token is built from the module's
        // role as well.
        new ObjectMapper().writeValue(response.getWriter(), new JLoginResponse(simpleUser, jwtService.generateToken(user)));
    }

    /**
     * Pega os dados do que foi enviado na requisição. Isso vai servir para fazer a autenticação.
     */
    private String getDataBodyInRequest(HttpServletRequest httpRequest) {
        // Headers and parameters are logged only at debug level; the body is read once, below, and
        // returned to the caller.
        LOG.debug("=========== Headers ============");
        for (Enumeration<String> headerNames = httpRequest.getHeaderNames(); headerNames.hasMoreElements();) {
            String headerName = headerNames.nextElement();
            LOG.debug(headerName + " = " + httpRequest.getHeader(headerName));
        }
        LOG.debug("=========== Parameters ============");
        for (Enumeration<String> params = httpRequest.getParameterNames(); params.hasMoreElements();) {
            String paramName = params.nextElement();
            LOG.debug(paramName + " = " + httpRequest.getParameter(paramName));
        }
        LOG.debug("=========== Row data (BODY) ============");
        // The body is read from the input stream, so this must be the only read of it in the
        // request.
        String body = extractPostRequestBody(httpRequest);
        // O corpo contém a senha; registrar apenas o tamanho
        LOG.debug("length = " + body.length());

        return body;
    }

    /**
     * Extrai o corpo da requisição
     */
    static String extractPostRequestBody(HttpServletRequest request) {
        // Only POST bodies are read; any other method yields an empty string, which parses to null
        // and makes attemptAuthentication reject the login.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            Scanner s = null;
            try {
                // The \A delimiter matches only at the start of input, so the one token returned
                // by next() is the whole stream.
                s = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty stream has no token, so hasNext is false and an empty string is returned.
            return s.hasNext() ? s.next() : "";
        }
        return "";
    }
}
