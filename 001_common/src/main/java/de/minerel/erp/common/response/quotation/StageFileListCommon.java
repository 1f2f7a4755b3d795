package de.minerel.erp.common.response.quotation;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * allOf tells the schema to present this type as a ListCommon whose items are QEntityFileCommon.
 */
@Schema( allOf = ListCommon.class, description = "All details about the QEntity Files." )
public class StageFileListCommon extends ListCommon<QEntityFileCommon> {


    /**
     * The public no-argument constructor lets code that builds objects reflectively create an
     * empty list and fill it afterwards.
     */
    public StageFileListCommon() {
        super();
    }

    /**
     * Normal constructor can be used programmatically
     *
     * @param size  number of items
     * @param items the actual list of items.
     */
    public StageFileListCommon( int size, List<QEntityFileCommon> items ) {
        // The size is passed through to ListCommon as given. It is not checked against
        // items.size() here.
        super(size, items);
    }

}
