/*
 * Serves history items under /api/v1/erp/history. Each handler forwards its path and query values
 * to HistoryItemRoute and returns the route's result as it is. There are three reads: plain
 * paging, a single item by id, and paging of the items for one entity class and entity id. The
 * final route field is set once in the constructor, and nothing else is shared between requests.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.history.v1.HistoryItemCommon;
import de.minerel.erp.common.response.history.v1.HistoryItemPageCommon;
import de.minerel.erp.service.service.route.HistoryItemRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "History Resource",
     name = "HistoryResource")
@OpenAPIDefinition(tags = @Tag(name = "HistoryResource",
                               description = "All Operations around History"))
@RestController
@RequestMapping("/api/v1/erp/history")
public class HistoryResourceV1 {

  private static final Logger log = LogManager.getLogger(HistoryResourceV1.class);

  private final HistoryItemRoute route;

  /**
   * page defaults to 0 and size to 100 when the query parameters are omitted.
   */
  @Operation(summary = "HistoryItem List / Paging")
  @GetMapping("/")
  public HistoryItemPageCommon list(@RequestParam(value = "page",
                                                  defaultValue = "0") final int page,
                                    @RequestParam(value = "size",
                                                  defaultValue = "100") final int size) {
    return this.route.page(page, size);
  }

  /**
   * One path segment maps here and two segments map to getByClassAndId, so the routes cannot
   * collide. A non-numeric id fails conversion to long and Spring rejects the request.
   */
  @Operation(summary = "HistoryItem for Id")
  @GetMapping("/{id}/")
  public HistoryItemCommon getById(@PathVariable(value = "id") final long id) {
    return this.route.byId(id);
  }

  /**
   * The class is passed on as raw text, such as MEASUREMENT, together with the numeric entity id,
   * page and size. Checking the class name and ordering the items are both left to the route.
   */
  @Operation(summary = "Paged HistoryItems for Class and EntityId, sorted by Creation Date Descending")
  @GetMapping(value = "/{entity_clazz}/{entity_id}/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public HistoryItemPageCommon getByClassAndId(@Parameter(example = "MEASUREMENT",
                                                          description = "The Entity Class of the Required History",
                                                          required = true)
                                               @PathVariable(value = "entity_clazz") final String entityClazzCandidate,
                                               @Parameter(description = "The Entity Id of the Required History",
                                                          required = true)
                                               @PathVariable(value = "entity_id") final long entityId,
                                               @Parameter(description = "The Page index starting at 0",
                                                          example = "0")
                                               @RequestParam(value = "page",
                                                             defaultValue = "0") final int page,
                                               @Parameter(description = "The Page Size",
                                                          example = "100")
                                               @RequestParam(value = "size",
                                                             defaultValue = "100") final int size) {
    return this.route.pageForEntity(entityClazzCandidate,
                                    entityId,
                                    page,
                                    size);
  }

  /**
   * Constructor through which Spring supplies the route.
   */
  public HistoryResourceV1(final HistoryItemRoute route) {
    this.route = route;
  }

}
