/*
 * Recomputes and stores the budget of every quotation in one transaction. Each streamed quotation
 * gets its budget from the stage helper service and is saved back through the repository. The
 * number of quotations handled is returned.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.repository.QuotationRepository;
import de.minerel.erp.service.service.service.StageHelperService;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdministrationRoute {

  private static final Logger log = LogManager.getLogger(AdministrationRoute.class);

  private final QuotationRepository quotationRepository;
  private final StageHelperService stageHelperService;

  @Transactional
  public int refreshBudgets() {

    // The counter is an AtomicInteger because the lambda can only capture effectively final
    // locals. It also gives the 1-based position logged for each quotation, for example 1 for the
    // first and 2 for the second.
    AtomicInteger atomicInt = new AtomicInteger(0);

    Stream<Quotation> all = this.quotationRepository.streamAll();
    all.forEach(stage -> {
      int i = atomicInt.incrementAndGet();
      log.info("Calculating Budget for: {} / {})", stage.getQNumber(), i);
      BigDecimal budget = this.stageHelperService.budget(stage);
      stage.setBudget(budget);
      this.quotationRepository.save(stage);
      log.info("Calculated Budget for: {} / {}", stage.getQNumber(), i);
    });

    // After the loop this equals the number of quotations processed, and it is 0 if the stream was
    // empty.
    return atomicInt.get();
  }

  @Autowired
  public AdministrationRoute(//
      final QuotationRepository quotationRepository, //
      final StageHelperService stageHelperService //
                            ) {
    this.quotationRepository = quotationRepository;
    this.stageHelperService = stageHelperService;
  }
}
