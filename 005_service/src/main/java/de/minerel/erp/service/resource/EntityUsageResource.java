/*
 * Serves read-only entity usage data under /api/v1/erp/entityusages by passing page, id and
 * entity-class requests straight to EntityUsageRoute. The path patterns keep the single-segment
 * routes apart. A purely numeric segment such as /42/ matches getById, and a segment of letters
 * and underscores such as /QUOTATION/ matches getByClassAndId; no segment can satisfy both
 * patterns. The route field is final and set only by the constructor.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.entityusage.EntityUsageCommon;
import de.minerel.erp.common.response.entityusage.EntityUsagePageCommon;
import de.minerel.erp.service.service.route.EntityUsageRoute;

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

@Tag(description = "Entity Usage Resource", name = "Resource")
@OpenAPIDefinition(tags = @Tag(name = "Resource", description = "All Operations around Entity Usages"))
@RestController
@RequestMapping("/api/v1/erp/entityusages")
public class EntityUsageResource
{

  private static final Logger         log = LogManager.getLogger(EntityUsageResource.class);
  private final        EntityUsageRoute route;

  /**
   * Unfiltered paging over all usages, with page 0 and size 100 used when the parameters are
   * omitted.
   */
  @Operation(summary = "EntityUsage List / Paging")
  @GetMapping("/")
  public EntityUsagePageCommon page(@RequestParam(value = "page",
                                                  defaultValue = "0") final int page,
                                    @RequestParam(value = "size",
                                                  defaultValue = "100") final int size)
  {
    return this.route.page(page,
                           size);
  }

  /**
   * The [0-9]+ pattern admits only unsigned digits, so a signed or negative id never reaches this
   * method and such a path finds no handler here.
   */
  @Operation(summary = "HistoryItem for Id")
  @GetMapping("/{id:[0-9]+}/")
  public EntityUsageCommon getById(@PathVariable(value = "id") final long id)
  {
    return this.route.byId(id);
  }

  /**
   * The entity class arrives as raw text and is handed to the route unconverted, together with
   * page and size, and the route decides how to interpret it. Despite the method name, no entity
   * id is taken here.
   */
  @Operation(summary = "Paged EntityUse Page for Use Type and Entity Type, sorted by Creation Date Descending")
  @GetMapping(value = "/{entity_class:[A-Za-z_]+}/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public EntityUsagePageCommon getByClassAndId(@Parameter(example = "QUOTATION, MEASUREMENT",
                                                          description = "The Entity Class of the Required History",
                                                          required = true)
                                               @PathVariable(value = "entity_class") final String entityClazzCandidate,
                                               @Parameter(description = "The Page index starting at 0",
                                                          example = "0")
                                               @RequestParam(value = "page",
                                                             defaultValue = "0") final int page,
                                               @Parameter(description = "The Page Size",
                                                          example = "100")
                                               @RequestParam(value = "size",
                                                             defaultValue = "100") final int size)
  {
    return this.route.page(entityClazzCandidate,
                           page,
                           size);
  }

  /**
   * Constructor through which Spring supplies the route.
   */
  public EntityUsageResource(final EntityUsageRoute route)
  {
    this.route = route;
  }

}
