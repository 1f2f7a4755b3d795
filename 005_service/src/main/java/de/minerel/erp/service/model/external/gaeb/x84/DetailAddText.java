/*
 * Binds DetailAddText as a plain list of its p children, each parsed into the shared generic
 * Paragraph type.
 */
package de.minerel.erp.service.model.external.gaeb.x84;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;

import java.util.List;

import lombok.Data;

@Data
@XStreamAlias(value = "DetailAddText")
public class DetailAddText
{
    @XStreamImplicit(itemFieldName = "p")
    private List<Paragraph>       paragraphs;
}
