/*
 * Builds a DetailTxt from its XML element by walking the element's direct children in document
 * order. For each child it collects the attributes, then checks the node name. A Text child is
 * handed to the context, which dispatches to whatever converter the XStream instance has for Text.
 * A TextComplement child is handled the same way, and its Kind and MarkLbl attributes are copied
 * onto the result. The results are appended to the DetailTxt's object list in child order, and any
 * other name is logged as a warning.
 */
package de.minerel.erp.service.helper.xstream;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.minerel.erp.service.model.external.gaeb.generic.Text;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.external.gaeb.x83.DetailTxt;

import java.util.Map;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class GaebDetailTextConverter implements Converter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // An exact class match, so subclasses of DetailTxt are not claimed by this converter.
    return clazz.equals(DetailTxt.class);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    DetailTxt detailTxt = (DetailTxt) value;
  }

  @Override
  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
    DetailTxt detailTxt = new DetailTxt();
    // The list is set before the loop, so the returned DetailTxt has a list even when the element
    // has no children or reading fails on the first child.
    detailTxt.setObjects(Lists.newArrayList());

    try {
      while (reader.hasMoreChildren()) {

        reader.moveDown();
        // Attributes are read on the child after moveDown, so each child's Kind and MarkLbl come
        // from the child itself.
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
        // Children with an empty value and no children are skipped but still left with moveUp, so
        // the reader stays balanced.
        if (StringUtils.length(value) > 0 || reader.hasMoreChildren()) {
          Text text = null;
          // Text and TextComplement are only converted when they have children of their own; a
          // leaf holding only character data falls through to the warning.
          boolean moreChildren = reader.hasMoreChildren();

          if ("Text".equals(nodeName) && moreChildren) {
            // convertAnother reads this child's subtree with the DetailTxt as parent, and by
            // XStream's convention returns with the reader still on this child, so the moveUp
            // below leaves it.
            text = (Text) context.convertAnother(detailTxt, Text.class);
            detailTxt.getObjects().add(text);
          } else if ("TextComplement".equals(nodeName) && moreChildren) {
            TextComplement textComplement = (TextComplement) context.convertAnother(detailTxt, TextComplement.class);
            // Missing attributes become empty strings, never null.
            textComplement.setKind(attributes.getOrDefault("Kind", ""));
            textComplement.setMarkLabel(attributes.getOrDefault("MarkLbl", ""));
            detailTxt.getObjects().add(textComplement);
          } else {
            log.warn("Illegal Node Name: {}", nodeName);
          }
        }
        reader.moveUp();
      }
    } catch (Exception ex) {
      // Errors are logged and not rethrown, so the caller gets whatever objects were collected
      // before the failure; the Text converter instead rethrows.
      log.error("Error unserializing DetailTxt: {}", ex.getMessage(), ex);
    }
    return detailTxt;
  }
}
