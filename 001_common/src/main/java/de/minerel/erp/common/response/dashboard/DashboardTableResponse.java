/*
 * Carries one dashboard table to the client: a key naming the report, typed columns in
 * left-to-right order, rows top to bottom, and a flag saying more results exist. Every class here
 * has private constructors, so callers build instances only through the static of factories, which
 * store the given arguments without copying them. Rows reach their cells through a map keyed by
 * string, and each cell pairs an ECellType with a value that may be null. Only the outer class has
 * setters, so Row, Cell and Column cannot change after creation, though the lists and map they
 * hold can.
 */
package de.minerel.erp.common.response.dashboard;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@ToString
public class DashboardTableResponse {

  /**
   * Row has no setters, and two rows are equal when entityId, entityClass and the cells map are
   * all equal.
   */
  @Getter
  @ToString
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @FieldDefaults(level = AccessLevel.PRIVATE)
  @Schema(description = "Rows of the Dashboard Table")
  public static class Row {

    @Schema(accessMode = READ_ONLY, required = true, description = "The Entity Id of the referring Class")
    Long        entityId;

    @Schema(accessMode = READ_ONLY, required = true, description = "The Entity Class")
    @Size(max = 50)
    String      entityClass;

    @Schema(accessMode = READ_ONLY, required = true, description = "All LTR Cells of the Row")
    @NotNull
    Map<String, Cell> cells;

    /**
     * The map is kept by reference, so later changes the caller makes to it show up in this row.
     */
    public static Row of(final Long entityId, final String entityClass, final Map<String, Cell> cells) {
      return new Row(entityId, entityClass, cells);
    }
  }

  /**
   * This is the public way to build a response; each argument is assigned as given, and nothing
   * checks for null or for rows whose cells fit the columns.
   */
  public static DashboardTableResponse of(
      final EDashboardKey dashboardKey,
      final List<Column> columns,
      final List<Row> rows,
      final Boolean moreResults

  ) {
    return new DashboardTableResponse(dashboardKey, columns, rows, moreResults);
  }

  /**
   * The cell type and the value are not checked against each other, so a LONG cell may hold any
   * Object.
   */
  @Getter
  @ToString
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @FieldDefaults(level = AccessLevel.PRIVATE)
  @Schema(description = "Cells of the Dashboard Table, Identifyable via ID")
  public static class Cell {
    @Schema(accessMode = READ_ONLY, required = true, allowableValues = "STRING,DATE,DATE_TIME,LONG,DECIMAL,CURRENCY,PERCENTAGE", description = "The value / format of the cell")
    @NotBlank
    ECellType cellType;

    @Schema(accessMode = READ_ONLY, required = true, description = "Value of the Cell")
    @Nullable
    @Size(min = 0, max = 500)
    Object    value;

    /**
     * A null value is accepted and kept, for example Cell.of(ECellType.DATE, null) for an empty
     * date.
     */
    public static Cell of(final ECellType cellType, @Nullable final Object value) {
      return new Cell(cellType, value);
    }
  }


  @Getter
  @ToString
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @FieldDefaults(level = AccessLevel.PRIVATE)
  @Schema(description = "A Column of the Dashboard Table")
  public static class Column {
    @Schema(accessMode = READ_ONLY, required = true, description = "The Column Id")
    @NotBlank
    String      id;
    @Schema(accessMode = READ_ONLY, required = true, example = "a column name")
    @Size(max = 250)
    String      name;
    @Schema(accessMode = READ_ONLY, required = true, allowableValues = "STRING,DATE,DATE_TIME,LONG,DECIMAL,CURRENCY,PERCENTAGE", description = "The value / format of the cell")
    @NotBlank
    ECellType   cellType;

    /**
     * The id, name and type are stored as passed; nothing enforces unique ids across the columns
     * of one table.
     */
    public static Column of(final String id, final String name, final ECellType cellType) {
      return new Column(id, name, cellType);
    }

  }

  /**
   * Both lists are stored by reference, so the response shares them with the caller.
   */
  private DashboardTableResponse(final EDashboardKey dashboardKey, final List<Column> columns, final List<Row> rows, final Boolean moreResults) {
    this.dashboardKey = dashboardKey;
    this.columns = columns;
    this.rows = rows;
    this.moreResults = moreResults;
  }

  @Schema(accessMode = READ_ONLY, required = true, description = "The Name (Translation-Key) of the report")
  @NotNull
  private EDashboardKey    dashboardKey;

  @Schema(accessMode = READ_ONLY, required = true, description = "All Columns of the Table - in Left-to-Right Order")
  @NotNull
  private List<Column>   columns;

  @Schema(accessMode = READ_ONLY, required = true, description = "All Rows of the Table - Top-to-Bottom Order")
  @NotNull
  private List<Row>      rows;

  @Schema(accessMode = READ_ONLY, required = true, description = "flag: more results available if true")
  @NotNull
  private Boolean        moreResults;

  /**
   * Leaves all four fields null; being private, it is reachable only by reflection, so other code
   * builds instances through of().
   */
  private DashboardTableResponse() {

  }

}
