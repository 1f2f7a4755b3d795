package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.quotation.ECommissionType;
import de.minerel.erp.service.model.jpa.quotation.EQEntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Datenklasse für Statistiken
 */

@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class EntityStatistics {

  /**
   * öberhabenes Entity: ID
   */
  Long                                entityId;

  /**
   * öberhabenes Entity: Alias
   */
  String                              entityAlias;

  /**
   * öberhabenes Entity: QNumber
   */
  String                              entityQNumber;

  /**
   * Entity-Status
   */
  EQEntityState                       entityQEntityState;

  /**
   * Primäre Stage ID
   */
  Long                                primaryStageId;

  /**
   * Version
   */

  Integer                             version;

  /**
   * Version gültig seit
   */

  LocalDateTime                       versionSince;


  /**
   * Benachrichtigungen
   */

  String                              notifyUsersText;

  /**
   * Ermächtigungen
   */

  String                              signatureUsersText;

  /**
   * Verantwortlicher
   */

  String                              responsibleUsersText;

  /**
   * Stage ID
   */

  Long                                stageId;

  /**
   * aktualisiert
   */
  LocalDateTime                       updatedOn;

  /**
   * aktualisiert von
   */
  String                              updatedBy;

  /**
   * Bezeichnung des Angebots
   */
  String                              stageAlias;

  /**
   * Q-Num
   */
  String                              stageQNumber;

  /**
   * Ausführungsbeginn
   */

  LocalDate                           projectExecutionStartDate;

  /**
   * Ausführungsende
   */
  LocalDate                           projectExecutionEndDate;

  /**
   * Inbetriebsetzungsdatum
   */
  LocalDate                           commissionDate;

  /**
   * Kundenauftragsbezeichnung
   */

  String                              orderDescriptionCustomer;

  /**
   * Interne Bezeichnung des Auftrages
   */
  String                              orderDescriptionInternal;

  /**
   * Auftragsnummer
   */

  String                              primaryOrderNumber;

  /**
   * Auftrags ID
   */
  Long                                projectId;

  /**
   * Auftrags-Bezeichnung
   */
  String                              projectName;

  /**
   * Auftrags-Referenz-ID
   */
  String                              projectReferenceId;

  /**
   * Angebotstyp
   */
  EQStageType                         stageType;

  /**
   * Status
   */
  EQStageState                        stageState;

  /**
   * Auftragswert Schätzung
   */
  BigDecimal                          orderValueEstimate;

  /**
   * Summe der Auftragswerte aller Angebote
   */
  BigDecimal                          valueAggregated;

  /**
   * Summe der Netto Preise aller Angebote
   */
  BigDecimal                          priceAggregated;

  /**
   * Budget
   */
  BigDecimal                          budget;

  /**
   * Kunde
   */
  Customer                            customer;

  /**
   * Abschlussrechnungs-ID
   */
  Long                                finalInvoiceId;

  /**
   * Abschlussrechnungsnummer
   */
  String                              finalInvoiceNumber;

  /**
   * Ausschreibungsnummer
   */
  String                              procurementNumber;

  /**
   * Beauftragung
   */
  ECommissionType                     commissionType;

  /**
   * Abgabedatum
   */
  LocalDateTime                       submissionDateTime;

  /**
   * Angebotsabgabe Datum
   */
  LocalDate                           submissionOfBidDate;

  /**
   * geplanter RAG
   */
  LocalDate                           plannedSubmissionDate;

  /**
   * Bindefrist
   */
  LocalDate                           bindingPeriodDate;

  /**
   * Summe der Preise (exkl. Rabatt)
   */
  BigDecimal                          priceWithoutDiscountSum;

  /**
   * Summe der Preise (mit Rabatt)
   */
  BigDecimal                          priceWithDiscountSum;

  /**
   * Gesamtauftragswert ohne Rabatt
   */

  BigDecimal                          orderValue;

  /**
   * Gesamtauftragswert mit Rabatt
   */
  BigDecimal                          orderValueWithDiscount;

  /**
   * Messen ohne Auftragsnummer erlaubt
   */
  Boolean                             flagMeasurementWithoutCommissionNumberAllowed;

}
