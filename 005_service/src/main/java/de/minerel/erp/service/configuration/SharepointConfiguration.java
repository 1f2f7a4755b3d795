/*
 * Collects SharePoint and app settings from properties, normalises three path values and builds
 * the SharepointConfig behind a SharepointDriveClientService bean. Field injection fills the
 * @Value fields first. afterPropertiesSet then derives the cleaned paths and sharepointConfig, and
 * the bean method reads that config, so it depends on initialisation having finished. Lombok @Data
 * adds the accessors and the toString used in the startup log.
 */
package de.minerel.erp.service.configuration;

import de.lanneria.sharepoint.model.SharepointConfig;
import de.lanneria.sharepoint.service.SharepointClientService;
import de.lanneria.sharepoint.service.SharepointDriveClientService;

import jakarta.annotation.PostConstruct;

import lombok.Data;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Configuration
@PropertySources({
		// Both files are optional, and for a key defined in both, the later /config file overrides
		// the default file.
		@PropertySource(
				value = "classpath:sharepoint-config-default.properties",
				ignoreResourceNotFound = true,
				encoding = "UTF-8"),
		@PropertySource(
				value = "classpath:/config/sharepoint-config.properties",
				ignoreResourceNotFound = true,
				encoding = "UTF-8")
})
@Data
@Log4j2
public class SharepointConfiguration implements InitializingBean {

	@Value("${sharepoint.enabled:false}")
	private boolean enabled;

	@Value("${sharepoint.auth.baseUri:}")
	private String authUri;

	@Value("${sharepoint.auth.port:443}")
	private int authPort;

	@Value("${sharepoint.graph.baseUri:}")
	private String graphUri;

	@Value("${sharepoint.graph.port:443}")
	private int graphPort;

	@Value("${app.clientId:}")
	private String appClientId;

	// kept out of toString, which is logged on startup
	@ToString.Exclude
	@Value("${app.clientSecret:}")
	private String appClientSecret;

	// This key and the redirect, customer root and customer path keys have no default, so some
	// property source must define them or the placeholder cannot be resolved.
	@Value("${app.tenantId}")
	private String appTenantId;

	@Value("${app.redirectUrl}")
	private String appRedirectUrl;

	@Value("${app.redirectUrl.local}")
	private String appRedirectUrlLocal;

	@Value("${sharepoint.siteId:}")
	private String sharepointSiteId;

	@Value("${sharepoint.driveId:}")
	private String sharepointDriveId;

	@Value("${sharepoint.drive.path:}")
	private String sharepointDrivePathString;

	@Value("${sharepoint.customer.root}")
	private String sharepointCustomerRootString;

	@Value("${sharepoint.customer.path}")
	private String sharepointCustomerPathString;

	private String sharepointDrivePath;

	private String sharepointCustomerRoot;

	private String sharepointCustomerPath;
	
	private SharepointConfig sharepointConfig;

	@Override
	public void afterPropertiesSet() {
		// trimToEmpty turns a null into an empty string, which satisfies the non-null parameter of
		// clean.
		sharepointDrivePath = clean(StringUtils.trimToEmpty(sharepointDrivePathString));
		sharepointCustomerRoot = clean(StringUtils.trimToEmpty(sharepointCustomerRootString));
		sharepointCustomerPath = clean(StringUtils.trimToEmpty(sharepointCustomerPathString));

		sharepointConfig = SharepointConfig.of(
				authUri, authPort,
				graphUri, graphPort,
				appClientId, appClientSecret, appTenantId);
	}

	@NonNull
	private static String clean(@NonNull final String input) {
		// Only one slash is removed at each end: ' /Shared/Docs// ' trims to '/Shared/Docs//' and
		// ends as 'Shared/Docs/'.
		String start = StringUtils.removeStart(input, "/");
		final String s = StringUtils.removeEnd(start, "/");

		log.info("Cleaned DriveId: '{}'", s);
		return s;
	}

	@Bean
	public SharepointDriveClientService sharepointDriveClientService() {
		// Both services share the single SharepointConfig, and the inner SharepointClientService
		// is created here rather than taken from the context.
		return new SharepointDriveClientService(this.sharepointConfig, new SharepointClientService(this.sharepointConfig));
	}

	@PostConstruct
	public void postConstruct() {
		log.info("Loaded SharepointConfig: {}", this );
	}
}
