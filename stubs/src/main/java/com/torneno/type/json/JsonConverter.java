// Stand-in for the platform's JSON converter. An object that names its type under "@type" (a qualified
// name, "{namespace}localPart") becomes a TypedValue of that type whose value is a map of its other
// properties; untyped objects become maps, arrays lists, whole numbers Long. At the top level a list of
// objects of one type becomes a TypedValue of that type's list type holding an Object[] of their values;
// any other untyped top-level value is typed as xs:anyType (a list of them as its list type).
package com.torneno.type.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public final class JsonConverter {
  public static final String TYPE_KEY = "@type";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final QName ANY_TYPE = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "anyType");

  private JsonConverter() {
  }

  public static TypedValue fromJson(String json, JsonContext context) {
    JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Malformed JSON: " + e.getOriginalMessage(), e);
    }
    Object value = convert(root, context);
    if (value instanceof TypedValue typedValue) {
      return typedValue;
    }
    Datatype anyType = context.getTypeService().getTypeByQualifiedName(ANY_TYPE);
    if (!(value instanceof List<?> list)) {
      return new TypedValue(anyType.getId(), value);
    }
    JsonNode firstType = root.isEmpty() ? null : root.get(0).get(TYPE_KEY);
    boolean oneType = firstType != null && list.stream().allMatch(TypedValue.class::isInstance)
        && list.stream().map(e -> ((TypedValue) e).getInstanceType()).distinct().count() == 1;
    if (!oneType) {
      return new TypedValue(anyType.getList(), list.toArray());
    }
    Datatype elementType = context.getTypeService().getTypeByQualifiedName(QName.valueOf(firstType.asText()));
    return new TypedValue(elementType.getList(), list.stream().map(e -> ((TypedValue) e).getValue()).toArray());
  }

  private static Object convert(JsonNode node, JsonContext context) {
    if (node.isObject()) {
      Map<String, Object> properties = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> field = it.next();
        if (!TYPE_KEY.equals(field.getKey())) {
          properties.put(field.getKey(), convert(field.getValue(), context));
        }
      }
      JsonNode type = node.get(TYPE_KEY);
      if (type == null) {
        if (!context.isMapAsDefaultMapping()) {
          throw new IllegalArgumentException("JSON object without " + TYPE_KEY + ": " + node);
        }
        return properties;
      }
      Datatype datatype = context.getTypeService().getTypeByQualifiedName(QName.valueOf(type.asText()));
      return new TypedValue(datatype.getId(), properties);
    }
    if (node.isArray()) {
      List<Object> items = new ArrayList<>();
      node.forEach(item -> items.add(convert(item, context)));
      return items;
    }
    if (node.isIntegralNumber()) {
      return node.asLong();
    }
    if (node.isNumber()) {
      return node.asDouble();
    }
    if (node.isBoolean()) {
      return node.asBoolean();
    }
    return node.isNull() ? null : node.asText();
  }
}
