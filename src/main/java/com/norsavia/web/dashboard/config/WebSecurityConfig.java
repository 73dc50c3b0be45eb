/*
 * Sets up web security in one of two modes chosen by griffin.auth.saml2.enable. Both modes share
 * the CORS source, disabled CSRF, same-origin framing, an optional CSP header, the public path
 * list and the logout handler. In SAML2 mode the chain adds SAML login and logout, a filter
 * exposing service-provider metadata, and the unauthorized handler for /api paths only. Otherwise
 * sessions are stateless: a JWT filter runs before the username/password filter, and an
 * authentication manager wraps GriffinAuthenticationProvider, with Active Directory optionally
 * enabled.
 */
package com.norsavia.web.dashboard.config;

import com.norsavia.web.dashboard.auth.security.jwt.AuthTokenFilter;
import com.norsavia.web.dashboard.auth.security.services.GriffinAuthenticationProvider;
import com.norsavia.web.dashboard.auth.security.services.GriffinLogoutSuccessHandler;
import com.norsavia.web.dashboard.auth.security.services.GriffinSaml2AuthenticationSuccessHandler;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsServiceImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.saml2.provider.service.metadata.OpenSamlMetadataResolver;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.DefaultRelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig {


  /**
   * UnauthorizedRequestHandler sends this path as its location header. The trailing "griffin"
   * matches the registration id built in Saml2Config.
   */
  public static final String SAML_LOGIN_INIT_URL = "/saml2/authenticate/griffin";

  Logger logger = LoggerFactory.getLogger(WebSecurityConfig.class);

  @Autowired
  UserDetailsServiceImpl userDetailsService;

  @Autowired
  GroupManagerService groupManager;

  // SAML2.0 repository - this will be null unless enabled via griffin.auth.saml2.enable=true
  @Autowired(required=false)
  RelyingPartyRegistrationRepository saml2Repository;

  /**
   * This is a required injection, so a bean of this type must exist even when SAML2 is disabled.
   */
  @Autowired
  GriffinSaml2AuthenticationSuccessHandler saml2SuccessHandler;

  @Autowired
  private UnauthorizedRequestHandler unauthorizedHandler; 

  @Autowired
  private GriffinLogoutSuccessHandler logoutSuccessHandler; 

  @Value("${griffin.auth.activedirectory.enable:false}")
  private boolean enableAD;

  /**
   * The SpEL split on commas turns a value such as A,B into two origin patterns. Entries are not
   * trimmed, so a space after a comma becomes part of the next pattern.
   */
  @Value("#{'${griffin.cors.allowedorigins:http://localhost}'.split(',')}")
  private List<String> corsAllowedOrigins;

  /**
   * The Active Directory settings default to empty strings and are passed to the provider
   * unchanged, whether or not enableAD is set.
   */
  @Value("${griffin.auth.activedirectory.domain:}")
  private String adDomain;

  @Value("${griffin.auth.activedirectory.ldapurl:}")
  private String adUrl;
  
  @Value("${griffin.auth.activedirectory.rootdn:}")
  private String adRootDn;
  
  @Value("${griffin.auth.activedirectory.searchfilter:}")
  private String adSearchFilter;

  @Value("${griffin.auth.saml2.enable:false}")
  private boolean enableSaml2;

  @Value("${griffin.security.csp.enabled:true}")
  private boolean cspEnabled;

  /**
   * The whole policy string is replaced when the property is set; nothing is merged with this
   * default.
   */
  @Value("${griffin.security.csp.policy:default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; connect-src 'self' ws: wss:; frame-ancestors 'self'; base-uri 'self'; form-action 'self'}")
  private String cspPolicy;

  @Bean
  public PasswordEncoder passwordEncoder() {
    // New hashes are written with bcrypt and carry a {bcrypt} prefix. Stored hashes prefixed
    // {pbkdf2} are checked with PBKDF2. Hashes with no prefix are matched with bcrypt because of
    // the default set below.
    String encodingId = "bcrypt";
    Map<String, PasswordEncoder> encoders = new HashMap<>();
    encoders.put("bcrypt", new BCryptPasswordEncoder());
    encoders.put("pbkdf2", Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8());

    DelegatingPasswordEncoder retval = new DelegatingPasswordEncoder(encodingId, encoders);
    retval.setDefaultPasswordEncoderForMatches(encoders.get(encodingId));
    return retval;
  }

  /**
   * Registered only when SAML2 is off or unset. The inner check reads the same property, so the
   * null return is reached only if the two readings disagree.
   */
  @Bean
  @ConditionalOnProperty(value = "griffin.auth.saml2.enable", havingValue = "false", matchIfMissing = true)
  public AuthenticationManager authenticationManager(HttpSecurity http)
          throws Exception {

    if (!enableSaml2) {
      logger.info("Seting up Griffin Authentication Provider");
      if (enableAD)
        logger.info("Enabling Active Directory Integration for domain " + adDomain);

      // Inside a @Configuration class, calling passwordEncoder() returns the container's singleton
      // rather than a new encoder.
      AuthenticationProvider adAuthProvider = new GriffinAuthenticationProvider(userDetailsService, groupManager, passwordEncoder(), enableAD, adDomain, adUrl, adRootDn, adSearchFilter);
      
      // Uses the builder shared by this HttpSecurity, so the built manager holds this single
      // provider.
      AuthenticationManagerBuilder authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder.class);

      authenticationManagerBuilder.authenticationProvider(adAuthProvider);

      return authenticationManagerBuilder.build();

    }
        
    return null;
  }

  @Bean
  public AuthTokenFilter authenticationJwtTokenFilter() {
    return new AuthTokenFilter();
  }  

  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
  
    // The listed paths are reachable without authentication. Every other request must be
    // authenticated.
    http
      .cors(cors -> cors
      .configurationSource(corsConfigurationSource()))
      .csrf(csrf -> csrf.disable()) // Disable CSRF protection
      .headers(headers -> {
        // Allow frames from same origin
        headers.frameOptions(frameOptions -> frameOptions.sameOrigin());
        // Apply CSP if enabled
        if (cspEnabled) {
          // The Content-Security-Policy header is sent only when griffin.security.csp.enabled is
          // true.
          headers.contentSecurityPolicy(csp -> csp.policyDirectives(cspPolicy));
        }
      })
      .authorizeHttpRequests(authorize -> authorize
        .requestMatchers("/api/auth/login", "/api/auth/refreshtoken", "/api/auth/samluser", "/", "/error", "/index.html", "/favicon.ico", "/*.png", "/css/*", "/js/*", "/fonts/*", "/assets/*", "/icons/*", "/img/*", "/public/**", "/api/filetransfer/download", "/api/filetransfer/downloadzip", "/api/filetransfer/open", "/proxy/**", "/stomp/**", "/ws/**", "/h2/**").permitAll()
        .anyRequest().authenticated());
    
    // Logout completion goes through the same handler in both modes.
    http.logout( logout ->  logout
      .logoutSuccessHandler(logoutSuccessHandler)
    );
    
    if (enableSaml2) { 
      logger.info("Seting up SAML2.0 Authentication");

      // Expose the service provider metadata endpoint
      RelyingPartyRegistrationResolver resolver = new DefaultRelyingPartyRegistrationResolver(saml2Repository);
      // Serves service-provider metadata for registrations resolved from saml2Repository. It is
      // placed before the SSO filter so the metadata request is answered before SAML processing.
      Saml2MetadataFilter filter = new Saml2MetadataFilter(resolver, new OpenSamlMetadataResolver());

      // The unauthorized handler applies only to URIs starting with /api, compared in lower case,
      // so "/API/x" also matches. Other paths fall to the entry point that saml2Login sets up.
      http
        .saml2Login(saml -> saml
        .successHandler(saml2SuccessHandler)
      )
      .saml2Logout(Customizer.withDefaults())
      .exceptionHandling(ex -> ex
        .defaultAuthenticationEntryPointFor(unauthorizedHandler, req -> req.getRequestURI().toLowerCase().startsWith("/api") )
      )
      .addFilterBefore(filter, Saml2WebSsoAuthenticationFilter.class);
    } else {
      // No HTTP session is kept, so every request must carry its own credentials for
      // AuthTokenFilter. That filter runs before UsernamePasswordAuthenticationFilter, and the
      // unauthorized handler answers every authentication failure.
      http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .exceptionHandling(ex -> ex
              .authenticationEntryPoint(unauthorizedHandler)
        )
        .addFilterBefore(authenticationJwtTokenFilter(),
                UsernamePasswordAuthenticationFilter.class);
    } 
    return http.build();
    }

  /**
   * Origin patterns are used because they accept wildcards alongside allowCredentials(true). Every
   * method and header is allowed, and the configuration is registered for all paths.
   */
  @Bean
  CorsConfigurationSource corsConfigurationSource() {
      UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
      CorsConfiguration config = new CorsConfiguration();
      config.setAllowedOriginPatterns(corsAllowedOrigins);
      config.setAllowCredentials(true);
      config.setAllowedMethods(Arrays.asList("*"));
      config.setAllowedHeaders(Arrays.asList("*"));
      source.registerCorsConfiguration("/**", config);
      return source;
  }

}
