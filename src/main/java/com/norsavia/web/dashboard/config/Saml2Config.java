/*
 * Builds a single SAML2 relying-party registration with the id "griffin" and exposes it as an
 * in-memory repository bean; the whole class is loaded only when griffin.auth.saml2.enable is
 * "true". The asserting party's metadata is read from a URL or a local file, then optional
 * settings are layered on top: an entity id, a signing key pair from a PKCS12 keystore, and an
 * extra verification certificate. The keystore is opened twice, once for the certificate and once
 * for the private key, with the same password used for both the store and the key entry.
 */
package com.norsavia.web.dashboard.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.InMemoryRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;

@Configuration
@ConditionalOnProperty(value = "griffin.auth.saml2.enable", havingValue = "true", matchIfMissing = false)
public class Saml2Config {

    /**
     * Each setting falls back to null through the #{null} expression, so a missing property leaves
     * the field null and the matching step in the bean method is skipped.
     */
    @Value("${griffin.auth.saml2.sp.entityid:#{null}}")
    String spEntityId;
    @Value("${griffin.auth.saml2.idp.metadata:#{null}}")
    String idpMetadata;
    @Value("${griffin.auth.saml2.idp.certificate:#{null}}")
    String idpCertificate;
    @Value("${griffin.auth.saml2.sp.keystore:#{null}}")
    String spKeystore;
    @Value("${griffin.auth.saml2.sp.keyalias:#{null}}")
    String spKeyAlias;
    @Value("${griffin.auth.saml2.sp.keystorepassword:#{null}}")
    String spKeystorePass;

    @Bean
    @ConditionalOnProperty(value = "griffin.auth.saml2.enable", havingValue = "true", matchIfMissing = false)
    RelyingPartyRegistrationRepository relyingPartyRegistrationRepository() throws Exception {
      
      // The metadata is fetched while the bean is created. If idpMetadata is null, toURI throws a
      // NullPointerException and startup fails.
      RelyingPartyRegistration.Builder regBuilder = RelyingPartyRegistrations
      .fromMetadataLocation(toURI(idpMetadata))
          .registrationId("griffin");
      
      // The entity id is overridden only when one is configured; otherwise the builder keeps the
      // value it already holds.
      if (spEntityId != null) {
        regBuilder.entityId(spEntityId);
      }

      // Signing is enabled only when all three keystore settings are present. The same three-way
      // test drives wantAuthnRequestsSigned below, so the two always agree.
      if (spKeystore != null && spKeyAlias != null && spKeystorePass  != null) { 
        X509Certificate certificate = loadCertificate(spKeystore, spKeyAlias, spKeystorePass);
        PrivateKey privateKey = loadPrivateKey(spKeystore, spKeyAlias, spKeystorePass);
        Saml2X509Credential signingCredential = Saml2X509Credential.signing(privateKey, certificate);
        regBuilder.signingX509Credentials(c -> c.add(signingCredential));
      }
  
      // The certificate read here is appended to the verification credentials that the metadata
      // already supplied. It does not replace them.
      if (idpCertificate != null) { 
        X509Certificate cert = Saml2Config.loadCertificate(idpCertificate);
        Saml2X509Credential verificationCredential = new Saml2X509Credential(cert, Saml2X509Credential.Saml2X509CredentialType.VERIFICATION);
        regBuilder.assertingPartyDetails(party -> party
             .wantAuthnRequestsSigned(spKeystore != null && spKeyAlias != null && spKeystorePass != null)
            .verificationX509Credentials(c -> c.add(verificationCredential))
        );        
      } else {
        regBuilder.assertingPartyDetails(party -> party
         .wantAuthnRequestsSigned(spKeystore != null && spKeyAlias != null && spKeystorePass != null)
        );
      }

      return new InMemoryRelyingPartyRegistrationRepository(regBuilder.build());
    }

    /**
     * Values beginning with "http" (which includes "https") pass through unchanged. Anything else
     * is treated as a file path, so "idp.xml" becomes an absolute file: URI resolved against the
     * working directory.
     */
    private static String toURI(String file) {
      if (file.startsWith("http"))
       return file;
     return new File(file).toURI().toASCIIString();
    }

    /**
     * Reads the first X.509 certificate in the file. The X.509 factory accepts either DER or PEM
     * encoding, and try-with-resources closes the stream.
     */
    private static X509Certificate loadCertificate(String filePath) throws Exception {
      try (InputStream inputStream = new FileInputStream(filePath)) {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(inputStream);
      } 
    }

    /**
     * Opens the file as PKCS12, using the keystore password as the store password. It throws if
     * the alias is missing or holds something other than an X.509 certificate.
     */
    private static X509Certificate loadCertificate(String p12FilePath, String alias, String keystorePassword) throws Exception {
        FileInputStream fis = new FileInputStream(p12FilePath);
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(fis, keystorePassword.toCharArray());
        fis.close();

        Certificate cert = keystore.getCertificate(alias);
        if (cert != null && cert instanceof X509Certificate) {
            return (X509Certificate) cert;
        }
        throw new Exception("Certificate not found or is not an X509Certificate");
    }

    public static PrivateKey loadPrivateKey(String p12FilePath, String alias, String keystorePassword) throws Exception {
        FileInputStream fis = new FileInputStream(p12FilePath);
        
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(fis, keystorePassword.toCharArray());
        fis.close();

        // If the alias has no entry, getEntry returns null and the next line throws a
        // NullPointerException. If the entry is not a private-key entry, this cast throws a
        // ClassCastException.
        KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(
                alias,
                new KeyStore.PasswordProtection(keystorePassword.toCharArray()));

        return pkEntry.getPrivateKey();
    }
}
