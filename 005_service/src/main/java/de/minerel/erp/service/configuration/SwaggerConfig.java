package de.minerel.erp.service.configuration;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.springframework.context.annotation.Configuration;

/**
 * OpenAPI description of the REST API: the calls under /api/v1/erp and /api/v2/erp take the JWT
 * from /api/v1/erp/auth/_signin/ as bearer token.
 */
@Configuration
@OpenAPIDefinition(info = @Info(title = "ERP Service API", version = "v1"),
                   security = @SecurityRequirement(name = SwaggerConfig.BEARER))
@SecurityScheme(name = SwaggerConfig.BEARER, type = SecuritySchemeType.HTTP, scheme = "bearer", bearerFormat = "JWT")
public class SwaggerConfig {

    /**
     * Links the security scheme to the global requirement; both annotations must use this same
     * name or the UI sends no token.
     */
    public static final String BEARER = "bearer";
}
