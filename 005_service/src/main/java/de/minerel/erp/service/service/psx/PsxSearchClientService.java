/*
 * Queries the PSX autocomplete search endpoint and maps the JSON body to a PsxSearchResponse.
 * search builds an authorized RestAssured request from the inherited auth context, adds the
 * current locale and the chosen entity types, and has RestAssured enforce a 200 status before
 * deserializing.
 */
package de.minerel.erp.service.service.psx;

import com.google.common.collect.Streams;

import de.minerel.erp.service.model.external.psx.ExtPsxEntityType;
import de.minerel.erp.service.model.external.psx.search.PsxSearchResponse;

import io.restassured.http.ContentType;
import io.restassured.response.Response;

import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PsxSearchClientService
    extends PsxBaseClientService
    implements PsxPaths
{

    @Autowired
    public PsxSearchClientService(final PsxClientService clientService)
    {
        super(clientService);
    }

    @Nonnull
    public PsxSearchResponse search(
        @NonNull final String query, @NonNull final Iterable<ExtPsxEntityType> entityTypes, final int size)
    {

        // The locale comes from Spring's per-thread LocaleContextHolder, so it reflects the
        // calling thread; Locale.toString yields forms such as de_DE.
        final Locale     locale              = LocaleContextHolder.getLocale();
        final String     localeString        = locale.toString();
        // Entity types are sent as one comma-separated parameter of enum names, so two types A and
        // B become "A,B".
        final String     entityTypesAsString = Streams.stream(entityTypes)
                .map(ExtPsxEntityType::name)
                .collect(Collectors.joining(","));
        // The first log().all() logs the outgoing request and the one after expect() logs the
        // response; any status other than 200 makes RestAssured throw an assertion error instead
        // of returning a response.
        final Response   response            = this.authContext()
                .authorizedRequest()
                .urlEncodingEnabled(true)
                .accept(ContentType.JSON)
                .header("Accept-Language", localeString)
                .queryParam("q", query)
                .queryParam("size", size)
                .queryParam("entity_types", entityTypesAsString)
                .log().all()
                .expect().statusCode(200)
                .log().all()
                .when().get("/api/v1/psx/search/_autocomplete/");
        final PsxSearchResponse searchResponse = response.as(PsxSearchResponse.class);

        return searchResponse;
    }

}
