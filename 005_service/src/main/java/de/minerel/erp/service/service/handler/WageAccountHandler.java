/*
 * Persists WageAccount entities through the shared BaseHandler logic, backed by a
 * WageAccountRepository that Spring injects. Every update and delete hook here returns its
 * argument unchanged, so nothing is modified around persistence.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.employee.payroll.WageAccount;
import de.minerel.erp.service.repository.WageAccountRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WageAccountHandler extends BaseHandler<WageAccount> {

	private static final Logger LOG = LogManager.getLogger(WageAccountHandler.class);

	/**
	 * Supplies the entity class to BaseHandler.
	 */
	@Override
	protected Class<WageAccount> clazz() {
		return WageAccount.class;
	}

	@Autowired
	public WageAccountHandler(final StandardPersistenceHelper standardPersistenceHelper,
	                   final WageAccountRepository repository) {
		// The repository is handed only to the base class; this handler keeps no reference of its
		// own.
		super(standardPersistenceHelper, repository);
	}

	/**
	 * Returns the account as given, with no state reset before saving.
	 */
	@Override
	@Nonnull
	protected WageAccount beforeUpdate(@NonNull final WageAccount wageAccount) {
		return wageAccount;
	}

	@Override
	@Nonnull
	protected WageAccount beforeDelete(@NonNull final WageAccount item) {
		return item;
	}

	@Override
	@Nonnull
	protected WageAccount afterUpdate(@NonNull final WageAccount item) {
		return item;
	}

	@Override
	@Nonnull
	protected WageAccount afterDelete(@NonNull final WageAccount item) {
		return item;
	}
}
