/*
 * Contract for SharePoint work per customer, whose results are keyed by path types declared inside
 * the implementing class SharepointRouteImpl.
 */
package de.minerel.erp.service.service.route;

import com.google.common.collect.Multimap;

import de.lanneria.sharepoint.response.SharepointDriveItemResponse;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.service.route.impl.SharepointRouteImpl;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface SharepointRoute {

  /**
   * Takes no customer and returns only a boolean, so which customer is handled is chosen inside
   * the implementation.
   */
  boolean processNextCustomer();

  @Nonnull
  Multimap<SharepointRouteImpl.SharepointPathType, SharepointDriveItemResponse> processCustomer(
      @NonNull Customer customer);

  /**
   * Multimap results may hold several paths under one path type.
   */
  @Nonnull
  Multimap<SharepointRouteImpl.SharepointPathType, SharepointRouteImpl.SharepointPath> requiredPaths(
      @NonNull Customer customer);

}
