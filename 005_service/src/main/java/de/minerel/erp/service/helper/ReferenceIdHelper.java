/*
 * Builds a dot-joined reference id from a measurement position's four grouping levels, quotation
 * position number, sub-position number and standard sequence number.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public final class ReferenceIdHelper {

    private static final Joiner REF_ID_JOINER = Joiner.on('.').useForNull("");

    @Nonnull
    public static String from( @NonNull final MeasurementPosition syncItem ) {

        List<Object> values = Lists.newArrayList();

        values.add( StringUtils.trimToEmpty( syncItem.getGroupingElementLevel1() ) );
        values.add( StringUtils.trimToEmpty( syncItem.getGroupingElementLevel2() ) );
        values.add( StringUtils.trimToEmpty( syncItem.getGroupingElementLevel3() ) );
        values.add( StringUtils.trimToEmpty( syncItem.getGroupingElementLevel4() ) );
        values.add( StringUtils.trimToEmpty( syncItem.getQuotationPositionNumber() ) );
        // These two are added untrimmed; a null here becomes an empty segment through the joiner.
        values.add( syncItem.getQuotationSubPositionNumber() );
        values.add( syncItem.getSequenceNumberMeasurementStandard() );

        // There are always seven segments, so blank parts leave adjacent dots: levels "01", "02",
        // null, null, position "10", sub 1 and sequence 3 give "01.02...10.1.3".
        return REF_ID_JOINER.join( values );

    }

}
