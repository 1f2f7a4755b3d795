/*
 * Mirrors the v1 history endpoints under /api/v2/erp/history: the same three reads delegate to the
 * same HistoryItemRoute methods and return the same response types. It documents itself with the
 * io.swagger.annotations set (Api, ApiOperation, ApiParam) instead of the OpenAPI v3 annotations
 * that the other resources here use. The route is final and is injected through the @Autowired
 * constructor.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.history.v1.HistoryItemCommon;
import de.minerel.erp.common.response.history.v1.HistoryItemPageCommon;
import de.minerel.erp.service.service.route.HistoryItemRoute;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "History Resource",
     tags = "HistoryResource")
@SwaggerDefinition(tags = @Tag(name = "HistoryResource",
                               description = "All Operations around History"))
@RestController
@RequestMapping("/api/v2/erp/history")
public class HistoryResourceV2 {

  private static final Logger log = LogManager.getLogger(HistoryResourceV2.class);

  private final HistoryItemRoute route;

  /**
   * Plain paging where page defaults to 0 and size to 100, identical to the v1 list.
   */
  @ApiOperation("HistoryItem List / Paging")
  @GetMapping("/")
  public HistoryItemPageCommon list(@RequestParam(value = "page",
                                                  defaultValue = "0") final int page,
                                    @RequestParam(value = "size",
                                                  defaultValue = "100") final int size) {
    return this.route.page(page, size);
  }

  /**
   * Single item by id; a value that cannot be converted to long is rejected by Spring before the
   * route is called.
   */
  @ApiOperation("HistoryItem for Id")
  @GetMapping("/{id}/")
  public HistoryItemCommon getById(@PathVariable(value = "id") final long id) {
    return this.route.byId(id);
  }

  /**
   * allowableValues names only MEASUREMENT in the documentation, but no pattern restricts the path
   * variable, so any text reaches the route. The ApiParam defaultValue entries only document the
   * defaults; the values actually applied come from the RequestParam declarations.
   */
  @ApiOperation("Paged HistoryItems for Class and EntityId, sorted by Creation Date Descending")
  @GetMapping(value = "/{entity_clazz}/{entity_id}/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public HistoryItemPageCommon getByClassAndId(@ApiParam(value = "The Entity Class of the Required History",
                                                         required = true,
                                                         allowableValues = "MEASUREMENT")
                                               @PathVariable(value = "entity_clazz") final String entityClazzCandidate,
                                               @ApiParam(value = "The Entity Id of the Required History",
                                                         required = true)
                                               @PathVariable(value = "entity_id") final long entityId,
                                               @ApiParam(value = "The Page index starting at 0",
                                                         defaultValue = "0")
                                               @RequestParam(value = "page",
                                                             defaultValue = "0") final int page,
                                               @ApiParam(value = "The Page Size",
                                                         defaultValue = "100")
                                               @RequestParam(value = "size",
                                                             defaultValue = "100") final int size) {
    return this.route.pageForEntity(entityClazzCandidate,
                                    entityId,
                                    page,
                                    size);
  }

  @Autowired
  public HistoryResourceV2(final HistoryItemRoute route) {
    this.route = route;
  }

}
