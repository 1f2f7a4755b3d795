/*
 * Builds a select name and a preview name for a PSS release order and keeps the names that were
 * stored before this run as the previous ones. Both names join the non-blank parts with " - ", and
 * the preview also includes the PSS id. Because it has both the STANDARD and SYNC properties,
 * PssCalculators runs it for both sync and update.
 */
package de.minerel.erp.service.service.calculator.pss;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(PssNameCalculator.ORDERING)
public class PssNameCalculator extends PssCalculator
{
  private static final Joiner NAME_PART_JOINER = Joiner.on( " - " ).skipNulls();

  /**
   * the calculator properties
   */
  final static Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of( ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC );

  /**
   * the ordering value
   */
  final static int ORDERING = 0;

  public PssNameCalculator()
  {
    super( PROPERTIES, ORDERING );
  }

  @Override public void calculateAndApply(
      @NonNull final PssReleaseOrder pssReleaseOrder
  )
  {

    // Both builders are filled in the same order, and a blank part is left out rather than leaving
    // an empty segment.
    final ImmutableList.Builder<String> namePartsSelectBuilder = ImmutableList.builder();
    final ImmutableList.Builder<String> namePartsPreviewBuilder = ImmutableList.builder();

    final String projectNumber = pssReleaseOrder.getProjectNumber();
    if ( StringUtils.isNotBlank( projectNumber ) )
    {
      namePartsSelectBuilder.add( projectNumber );
      namePartsPreviewBuilder.add( projectNumber );
    }

    final String releaseOrderNumber = pssReleaseOrder.getReleaseOrderNumber();
    if ( StringUtils.isNotBlank( releaseOrderNumber ) )
    {
      namePartsSelectBuilder.add( releaseOrderNumber );
      namePartsPreviewBuilder.add( releaseOrderNumber );
    }

    final Long pssId = pssReleaseOrder.getPssId();
    // A null id becomes the empty string, which the blank check drops, so the preview just lacks
    // that segment.
    final String pssIdAsString = null != pssId ? Long.toString( pssId ) : "";
    if ( StringUtils.isNotBlank( pssIdAsString ) )
    {
      namePartsPreviewBuilder.add( pssIdAsString );
    }

    final String place = pssReleaseOrder.getPlace();
    if ( StringUtils.isNotBlank( place ) )
    {
      namePartsSelectBuilder.add( place );
      namePartsPreviewBuilder.add( place );
    }

    // For project P1, release order R2, id 17 and a blank place, the preview is "P1 - R2 - 17" and
    // the select name is "P1 - R2".
    final ImmutableList<String> namePartsSelect = namePartsSelectBuilder.build();
    final ImmutableList<String> namePartsPreview = namePartsPreviewBuilder.build();
    final String nameSelectNew = NAME_PART_JOINER.join( namePartsSelect );
    final String namePreviewNew = NAME_PART_JOINER.join( namePartsPreview );

    // Previous takes the trimmed stored name, or the new name when none is stored, so on the first
    // run previous equals current.
    final String previewCurrent = StringUtils.trimToEmpty( pssReleaseOrder.getReleaseOrderNamePreviewCurrent() );
    final String releaseOrderNamePreviewPrevious = StringUtils.isNotBlank( previewCurrent ) ? previewCurrent : namePreviewNew;

    final String selectCurrent = StringUtils.trimToEmpty( pssReleaseOrder.getReleaseOrderNameSelectCurrent() );
    final String releaseOrderNameSelectPrevious = StringUtils.isNotBlank( selectCurrent ) ? selectCurrent : nameSelectNew;

    pssReleaseOrder.setReleaseOrderNamePreviewPrevious( releaseOrderNamePreviewPrevious );
    pssReleaseOrder.setReleaseOrderNameSelectPrevious( releaseOrderNameSelectPrevious );

    // The old current names were read into locals above; reading them after these setters would
    // copy the new names into previous.
    pssReleaseOrder.setReleaseOrderNamePreviewCurrent( namePreviewNew );
    pssReleaseOrder.setReleaseOrderNameSelectCurrent( nameSelectNew );
  }
}
