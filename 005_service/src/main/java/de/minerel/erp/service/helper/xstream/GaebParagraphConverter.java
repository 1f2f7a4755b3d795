/*
 * Reads a Paragraph element into a Paragraph whose object list mixes plain strings and nested
 * objects in document order. Each direct child is entered and its attributes are gathered, and
 * then its name decides the outcome. A span contributes its text value as a String.
 * TextComplement, ul and ol are converted through the context by their registered converters, and
 * any other name is logged and dropped. No try block wraps the loop here, so a failure in a nested
 * conversion propagates straight to XStream.
 */
package de.minerel.erp.service.helper.xstream;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.minerel.erp.service.model.external.gaeb.generic.ListOrdered;
import de.minerel.erp.service.model.external.gaeb.generic.ListUnordered;
import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;

import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class GaebParagraphConverter implements Converter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // An exact class match; subclasses of Paragraph go to other converters.
    return clazz.equals(Paragraph.class);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    Paragraph paragraph = (Paragraph) value;
  }

  @Override
  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    Paragraph paragraph = new Paragraph();
    // The empty list is in place before parsing, so a Paragraph with no usable children still
    // returns a non-null, empty list.
    paragraph.setObjects(Lists.newArrayList());

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Attributes come from the current child after descending, so a TextComplement gets its
      // own Kind and MarkLbl.
      Map<String, String> attributes = Maps.newLinkedHashMap();
      final int attributeCount = reader.getAttributeCount();
      if (attributeCount > 0) {
        for (int i = 0; i < attributeCount; i++) {
          String attributeName = reader.getAttributeName(i);
          String attributeValue = reader.getAttribute(i);
          attributes.put(attributeName, attributeValue);
        }
      }

      String nodeName = reader.getNodeName();
      String value = reader.getValue();
      // A child with neither text nor children adds nothing, but moveUp still runs for it, which
      // keeps the reader's depth matched.
      if (StringUtils.length(value) > 0 || reader.hasMoreChildren()) {
        boolean moreChildren = reader.hasMoreChildren();

        // A span is accepted without the children check, and its string value is stored as is: for
        // example, a span with text abc adds the String "abc" to the list.
        if ("span".equals(nodeName)) {
          paragraph.getObjects().add(value);
        } else if ("TextComplement".equals(nodeName) && moreChildren) {
          // The nested converter reads the children, and the Kind and MarkLbl taken from this
          // element's attributes are then set on the result, defaulting to empty strings.
          TextComplement textComplement = (TextComplement) context.convertAnother(paragraph, TextComplement.class);
          textComplement.setKind(attributes.getOrDefault("Kind", ""));
          textComplement.setMarkLabel(attributes.getOrDefault("MarkLbl", ""));
          paragraph.getObjects().add(textComplement);
        } else if ("ul".equals(nodeName) && moreChildren) {
          // ul and ol are converted only when they contain children, and each result is stored
          // exactly as the context returns it.
          ListUnordered t = (ListUnordered) context.convertAnother(paragraph, ListUnordered.class);
          paragraph.getObjects().add(t);
        } else if ("ol".equals(nodeName) && moreChildren) {
          ListOrdered t = (ListOrdered) context.convertAnother(paragraph, ListOrdered.class);
          paragraph.getObjects().add(t);
        } else {
          log.warn("Illegal Node Name: {}", nodeName);
        }
      }
      reader.moveUp();
    }
    return paragraph;
  }
}
