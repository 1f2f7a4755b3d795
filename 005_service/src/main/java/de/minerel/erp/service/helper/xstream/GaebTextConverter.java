/*
 * Turns a Text element into a Text holding an ordered list of its content. The list can hold span
 * strings and Paragraph objects from p children, as well as TextComplement, ListUnordered and
 * ListOrdered objects. Direct children are visited one at a time with moveDown and moveUp, and
 * their attributes are read before the node name picks a branch. Nested elements are delegated to
 * context.convertAnother, so p children go to whatever converter the XStream instance holds for
 * Paragraph, such as GaebParagraphConverter. Any failure is logged and rethrown as a
 * ConversionException, so a partly read Text is never returned.
 */
package de.minerel.erp.service.helper.xstream;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.minerel.erp.service.model.external.gaeb.generic.ListOrdered;
import de.minerel.erp.service.model.external.gaeb.generic.ListUnordered;
import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.Text;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;

import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class GaebTextConverter implements Converter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // An exact class match, so only Text itself is handled here.
    return clazz.equals(Text.class);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    Text text = (Text) value;
  }

  @Override
  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    Text text = new Text();
    // The list exists before parsing starts, so the returned Text never has a null list.
    text.setObjects(Lists.newArrayList());
    try {
      while (reader.hasMoreChildren()) {
        // Attributes are read on the child after moveDown, so a TextComplement's Kind and
        // MarkLbl come from its own element; missing ones become empty strings.
        reader.moveDown();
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
        // Only children with a non-empty value or with children are considered; every child is
        // still closed with moveUp.
        if (StringUtils.length(value) > 0 || reader.hasMoreChildren()) {
          // The branches below need children for every name except span, so a p, TextComplement,
          // ul or ol element that holds only text is logged as illegal.
          boolean moreChildren = reader.hasMoreChildren();

          // A span's text is stored directly as a String; for example, a span holding abc adds
          // "abc" to the list.
          if ("span".equals(nodeName)) {
            text.getObjects().add(value);
          } else if ("p".equals(nodeName) && moreChildren) {
            // The nested converter consumes the p element's children with the Text as parent and
            // leaves the reader on the p element, which the moveUp below then closes.
            Paragraph p = (Paragraph) context.convertAnother(text, Paragraph.class);
            text.getObjects().add(p);
          } else if ("TextComplement".equals(nodeName) && moreChildren) {
            TextComplement textComplement = (TextComplement) context.convertAnother(text, TextComplement.class);
            textComplement.setKind(attributes.getOrDefault("Kind", ""));
            textComplement.setMarkLabel(attributes.getOrDefault("MarkLbl", ""));
            text.getObjects().add(textComplement);
          } else if ("ul".equals(nodeName) && moreChildren) {
            ListUnordered t = (ListUnordered) context.convertAnother(text, ListUnordered.class);
            text.getObjects().add(t);
          } else if ("ol".equals(nodeName) && moreChildren) {
            ListOrdered t = (ListOrdered) context.convertAnother(text, ListOrdered.class);
            text.getObjects().add(t);
          } else {
            // An unknown name is only logged, so one odd child does not fail the whole Text.
            log.warn("Illegal Node Name: {}", nodeName);
          }
        }
        reader.moveUp();
      }
    } catch (Exception ex) {
      log.error("Error unserializing Text: {}", ex.getMessage(), ex);
      // The exception is rethrown after logging, so the failure reaches XStream's caller instead
      // of a partial Text; the DetailTxt converter swallows its errors instead.
      throw new ConversionException("Error unserializing Text", ex);
    }
    return text;
  }
}
