/*
 * Pushes one user to a remote employee endpoint over HTTPS and returns the raw response. push
 * builds a fresh HttpClient per call from sslContext and sslParameters and fills the configured
 * URL template with the personal number. It then sends a bodyless DELETE for users in the DELETED
 * state, or a POST carrying the mapped user as JSON for every other state. Non-2xx statuses do not
 * raise exceptions, so callers must read the status from the returned response.
 */
package de.minerel.erp.service.service.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.minerel.erp.service.configuration.Q1Config;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.mapper.Q1Mapper;
import de.minerel.q1.common.request.Q1EmployeeSyncRequest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

/**
 * Lombok generates a constructor over the three final fields, and Spring injects them through it.
 */
@Log4j2
@Component
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class Q1Service {

  Q1Config config;
  ObjectMapper objectMapper;
  Q1Mapper q1Mapper;

  /**
   * Blocks until the response arrives, and each request is bounded by the configured timeout in
   * seconds; an expired timeout surfaces as an HttpTimeoutException, which is an IOException.
   */
  public @Nonnull HttpResponse<String> push(@NonNull final User user)
      throws IOException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {

    final HttpClient client = HttpClient.newBuilder()
            .sslContext(sslContext())
            .sslParameters(sslParameters())
            .build();
    final long requestTimeoutInSeconds = this.config.getRequestTimeout();

    final Integer   personalNumber              = user.getPersonalNumber();
    // Formatting to a String first stops MessageFormat from applying locale grouping, so 1234
    // stays "1234" instead of becoming "1,234" in the URL. A null personal number fails here when
    // it is unboxed.
    final String    personalNumberAsString      = Integer.toString(personalNumber);
    final HttpResponse<String> response;
    if (user.getEntityState() == EntityState.DELETED) {
      // Both branches target the same URL; only the HTTP method and the presence of a body differ.
      final String requestUrl = MessageFormat.format(this.config.getEmployeeRequestUrl(), personalNumberAsString);
      final HttpRequest request =
          HttpRequest.newBuilder()
              .uri(URI.create(requestUrl))
              .timeout(Duration.ofSeconds(requestTimeoutInSeconds))
              .header("Accept", "application/json")
              .DELETE()
              .build();
      log.info("Q1 Request: {}", request);
      response = client.send(request, HttpResponse.BodyHandlers.ofString());
    } else {
      final Q1EmployeeSyncRequest syncRequest = this.q1Mapper.mapUser(user);
      final String requestUrl = MessageFormat.format(this.config.getEmployeeRequestUrl(), personalNumberAsString);
      final String body = this.objectMapper.writeValueAsString(syncRequest);
      final HttpRequest request =
          HttpRequest.newBuilder()
              .uri(URI.create(requestUrl))
              .timeout(Duration.ofSeconds(requestTimeoutInSeconds))
              .header("Content-Type", "application/json")
              .header("Accept", "application/json")
              .POST(HttpRequest.BodyPublishers.ofString(body))
              .build();
      log.info("Q1 Request: {}", request);
      log.info("Q1 Body: {}", body);
      response = client.send(request, HttpResponse.BodyHandlers.ofString());
    }
    log.info("Q1 Response: {}", response);

    return response;
  }

  private @Nonnull SSLParameters sslParameters() {
    final SSLParameters sslParams = new SSLParameters();
    // Turns on hostname verification, so the server certificate must match the host in the request
    // URL.
    sslParams.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
    return sslParams;
  }

  /**
   * The JDK's default context, which checks server certificates against the default trust store.
   */
  private @Nonnull SSLContext sslContext() throws NoSuchAlgorithmException {
    return SSLContext.getDefault();
  }
}
