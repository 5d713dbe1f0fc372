// Stand-in for the platform's generated CDT base: a CDT wraps a TypedValue of its datatype whose value
// is the map of its properties; nested CDTs are held as TypedValues (or untyped maps, typed on read).
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import javax.xml.namespace.QName;

public abstract class GeneratedCdt {
  private final TypedValue typedValue;
  protected final TypeService typeService;

  protected GeneratedCdt(TypedValue typedValue, TypeService typeService) {
    this.typedValue = typedValue;
    this.typeService = typeService;
  }

  protected GeneratedCdt(TypeService typeService, QName qualifiedName) {
    this(new TypedValue(typeService.getTypeByQualifiedName(qualifiedName).getId(), new LinkedHashMap<String, Object>()),
        typeService);
  }

  public TypedValue toTypedValue() {
    return typedValue;
  }

  protected Object getProperty(String name) {
    return ((Map<?, ?>) typedValue.getValue()).get(name);
  }

  @SuppressWarnings("unchecked")
  protected void setProperty(String name, Object value) {
    ((Map<String, Object>) typedValue.getValue()).put(name, value instanceof GeneratedCdt cdt ? cdt.toTypedValue() : value);
  }

  protected <E extends Enum<E>> E getEnum(String name, Class<E> enumClass) {
    Object value = getProperty(name);
    return value == null ? null : Enum.valueOf(enumClass, value.toString());
  }

  protected TypedValue getTypedValue(String name) {
    return asTypedValue(getProperty(name), null);
  }

  protected <C> C getCdt(String name, QName qualifiedName, BiFunction<TypedValue, TypeService, C> constructor) {
    TypedValue value = asTypedValue(getProperty(name), qualifiedName);
    return value == null ? null : constructor.apply(value, typeService);
  }

  protected List<TypedValue> getTypedValues(String name) {
    return getList(name).stream().map(item -> asTypedValue(item, null)).collect(Collectors.toList());
  }

  protected <C> List<C> getCdts(String name, QName qualifiedName, BiFunction<TypedValue, TypeService, C> constructor) {
    return getList(name).stream()
        .map(item -> constructor.apply(asTypedValue(item, qualifiedName), typeService))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  protected <T> List<T> getList(String name) {
    Object value = getProperty(name);
    if (value == null) {
      return new ArrayList<>();
    }
    if (value instanceof Object[] array) {
      return (List<T>) Arrays.asList(array);
    }
    return value instanceof List<?> list ? (List<T>) list : (List<T>) List.of(value);
  }

  private TypedValue asTypedValue(Object value, QName qualifiedName) {
    if (value == null || value instanceof TypedValue) {
      return (TypedValue) value;
    }
    if (qualifiedName == null) {
      throw new IllegalArgumentException("Value without a type: " + value);
    }
    return new TypedValue(typeService.getTypeByQualifiedName(qualifiedName).getId(), value);
  }
}
