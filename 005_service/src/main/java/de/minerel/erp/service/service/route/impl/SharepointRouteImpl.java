/*
 * Syncs customers to a SharePoint drive, one at a time. When the feature is enabled, it takes the
 * next unprocessed customer and builds the expected folder paths: a configured customer root, plus
 * a per-customer folder whose name comes from a template. It then creates the per-customer folder,
 * looks up the root and customer items by path, and records the customer folder's web URL and item
 * id as a sync mark. Control runs processNextCustomer, then processCustomer, then process, which
 * calls requiredPaths and then handleSharepoint. Any failure during a sync is logged and turned
 * into an empty result instead of being thrown.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import de.lanneria.sharepoint.response.SharepointDriveItemResponse;
import de.lanneria.sharepoint.response.SharepointSitesResponse;
import de.lanneria.sharepoint.service.SharepointDriveClientService;
import de.minerel.erp.service.configuration.SharepointConfiguration;
import de.minerel.erp.service.model.internal.sharepoint.SharepointSyncMark;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.service.handler.CustomerHandler;
import de.minerel.erp.service.service.route.SharepointRoute;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static de.minerel.erp.service.service.route.impl.SharepointRouteImpl.SharepointPathType.BY_CUSTOMER;
import static de.minerel.erp.service.service.route.impl.SharepointRouteImpl.SharepointPathType.ROOT;

@Service
public class SharepointRouteImpl implements SharepointRoute {

  private static final Logger log = LogManager.getLogger(SharepointRouteImpl.class);

  /**
   * Collaborators are set once by the constructor and shared by every call; the class keeps no
   * per-customer state between calls.
   */
  private final CustomerHandler customerHandler;
  private final SharepointConfiguration sharepointConfiguration;
  private final SharepointDriveClientService sharepointDriveClientService;

  @Override
  @Transactional
  public boolean processNextCustomer() {

    // When the feature is disabled, no customer is fetched at all.
    if (sharepointConfiguration.isEnabled()) {
      // The argument 1 asks for a batch of one, and the loop handles whatever the handler returns.
      var customers = customerHandler.nextUnprocessedSharepoint(1);
      for (val customer : customers) {
        processCustomer(customer);
      }
    }

    // Returns true in every case, including when the feature is disabled, no customer is found or
    // the sync failed, because process catches its own exceptions.
    return true;
  }

  @Override
  @Transactional
  @Nonnull
  public Multimap<SharepointPathType, SharepointDriveItemResponse> processCustomer(@NonNull final Customer customer) {
    return process(customer);
  }

  @Nonnull
  private Multimap<SharepointPathType, SharepointDriveItemResponse> process(final @NonNull Customer customer) {

    log.info(
      "Processing Sharepoint Sync for Customer: {}/{}",
      customer.getName(),
      customer.getDebtorAccountNumber()
    );

    var stopwatch = Stopwatch.createStarted();

    try {

      var expectedPaths = requiredPaths(customer);
      var result = handleSharepoint(expectedPaths);

      // The builder in handleSharepoint keeps values in insertion order per key, so the first
      // BY_CUSTOMER item is the createFolder response and the second is the lookup by path.
      var sharepointDriveItemResponses = result.get(BY_CUSTOMER);

      // If no BY_CUSTOMER item exists, next() throws and the catch below returns an empty map
      // without marking the customer.
      var next = sharepointDriveItemResponses.stream().iterator().next();
      var sharepointDriveId = sharepointConfiguration.getSharepointDriveId();
      var sharepointSiteId = sharepointConfiguration.getSharepointSiteId();

      var sharepointSyncMark = SharepointSyncMark.of(
        customer.getId(),
        next.getWebUrl(),
        sharepointSiteId,
        sharepointDriveId,
        next.getId()
      );

      // Marking happens only after every drive call above has succeeded, so a failure leaves the
      // customer unmarked.
      customerHandler.markSharepointSynced(sharepointSyncMark);

      log.info(
        "Finished Sharepoint Sync for Customer: {}/{} after: {}ms",
        customer.getName(),
        customer.getDebtorAccountNumber(),
        stopwatch.elapsed(TimeUnit.MILLISECONDS)
      );

      return result;

    } catch (Exception ex) {
      log.error(
        "Error processing Sharepoint Sync for v: {}/{}",
        customer.getName(),
        customer.getDebtorAccountNumber(),
        ex
      );
      // An empty multimap is the only failure signal callers get.
      return ImmutableMultimap.of();
    }
  }

  @Nonnull
  private ImmutableMultimap<SharepointPathType, SharepointDriveItemResponse> handleSharepoint(
    final @NonNull Multimap<SharepointPathType, SharepointPath> expectedPaths) {

    var driveId = sharepointConfiguration.getSharepointDriveId();
    var executedPathsBuilder = ImmutableMultimap.<SharepointPathType, SharepointDriveItemResponse>builder();

    // asMap groups the paths by type; in this loop only BY_CUSTOMER entries create folders, and
    // ROOT entries are skipped.
    var entries = expectedPaths.asMap().entrySet();
    for (val entry : entries) {
      var sharepointPathType = entry.getKey();
      var sharepointPaths = entry.getValue();
      for (val sharepointPath : sharepointPaths) {

        var path = sharepointPath.getPath();
        var name = sharepointPath.getName();

        if (BY_CUSTOMER == sharepointPathType) {

          SharepointSitesResponse sites = sharepointDriveClientService.sites();
          System.out.println("sites = " + sites);

          System.out.println("name = " + name);

          // The folder is created under the parent segments given by path, with the final name as
          // its own argument.
          SharepointDriveItemResponse folder = sharepointDriveClientService.createFolder(driveId, path, name);
          executedPathsBuilder.put(entry.getKey(), folder);
        }
      }
    }

    // Each customer folder is then fetched by its full path, which is the parent segments plus the
    // name. For example, ["Customers"] plus "42" gives ["Customers", "42"].
    expectedPaths.get(BY_CUSTOMER).forEach(ps -> {

      var itemPath = ps.getPath();
      var itemName = ps.getName();

      var fullPath = ImmutableList.<String>builder().addAll(itemPath).add(itemName).build();

      var itemFolder = sharepointDriveClientService.driveItemByPath(driveId, fullPath);
      executedPathsBuilder.put(BY_CUSTOMER, itemFolder);
    });

    // ROOT has no parent segments, so its full path is just the root name; the root is only looked
    // up here and never created.
    expectedPaths.get(ROOT).forEach(ps -> {

      var itemPath = ps.getPath();
      var itemName = ps.getName();

      var fullPath = ImmutableList.<String>builder().addAll(itemPath).add(itemName).build();

      var itemFolder = sharepointDriveClientService.driveItemByPath(driveId, fullPath);
      executedPathsBuilder.put(ROOT, itemFolder);
    });

    // The result holds two BY_CUSTOMER items and one ROOT item for a single customer.
    return executedPathsBuilder.build();
  }

  @Override
  @VisibleForTesting
  public Multimap<SharepointPathType, SharepointPath> requiredPaths(final @NonNull Customer customer) {

    var id = customer.getId();

    var sharepointCustomerRoot = sharepointConfiguration.getSharepointCustomerRoot();
    var sharepointCustomerPath = sharepointConfiguration.getSharepointCustomerPath();
    var customerId = Long.toString(id);

    // Every "{customerId}" in the template is replaced by the decimal id. For example,
    // "K-{customerId}" with id 42 gives "K-42"; a template without the placeholder yields the same
    // folder name for every customer.
    var byCustomerId = StringUtils.replace(sharepointCustomerPath, "{customerId}", customerId);

    var builder = ImmutableMultimap.<SharepointPathType, SharepointPath>builder();

    // The root sits at the top of the drive, with an empty parent list.
    builder.put(ROOT, SharepointPath.of(ROOT, ImmutableList.of(), sharepointCustomerRoot));
    builder.put(
      BY_CUSTOMER,
      SharepointPath.of(BY_CUSTOMER, ImmutableList.of(sharepointCustomerRoot), byCustomerId)
    );

    return builder.build();
  }

  @Autowired
  public SharepointRouteImpl(
    final CustomerHandler customerHandler,
    final SharepointConfiguration sharepointConfiguration,
    final SharepointDriveClientService sharepointDriveClientService) {

    this.customerHandler = customerHandler;
    this.sharepointConfiguration = sharepointConfiguration;
    this.sharepointDriveClientService = sharepointDriveClientService;
  }

  @Value
  @NonFinal
  public static class SharepointPath {

    SharepointPathType type;
    Iterable<String> path;
    String name;

    private SharepointPath(final SharepointPathType type, final Iterable<String> path, final String name) {

      this.type = type;
      this.path = path;
      this.name = name;
    }

    public static SharepointPath of(final SharepointPathType type, final Iterable<String> path, final String name) {
      return new SharepointPath(type, path, name);
    }
  }

  /**
   * Keys of the path multimaps; the order of the key groups in handleSharepoint's result follows
   * the order in which requiredPaths puts them.
   */
  public enum SharepointPathType {
    ROOT,
    BY_CUSTOMER
  }
}
