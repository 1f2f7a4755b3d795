package de.minerel.erp.service.model.external.gaeb.x83;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

import lombok.Data;

/**
 * Maps an AddText element of the award: its outline and detail texts.
 */
@Data
@XStreamAlias("AddText")
public class AddText {

    /**
     * Implicit: each OutlineAddText sits directly in AddText; with none present the list stays
     * null.
     */
    @XStreamImplicit(itemFieldName = "OutlineAddText")
    private List<OutlineAddText> outline;

    @XStreamImplicit(itemFieldName = "DetailAddText")
    private List<DetailAddText> detail;
}
