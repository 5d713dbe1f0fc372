// Stand-in for the expression engine's types: each has an id, the name that record fields declare it
// by, and a list type whose id is the type's id plus LIST_OFFSET.
package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Type<T> {
  private static final long LIST_OFFSET = 1000;
  private static final Map<Long, Type<Object>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<String, Type<Object>> BY_NAME = new ConcurrentHashMap<>();

  public static final Type<Object> INTEGER = define(AppianTypeLong.INTEGER, "integer");
  public static final Type<Object> DOUBLE = define(AppianTypeLong.DOUBLE, "double");
  public static final Type<Object> BOOLEAN = define(AppianTypeLong.BOOLEAN, "boolean");
  public static final Type<Object> STRING = define(AppianTypeLong.STRING, "string");
  public static final Type<Object> DATE = define(AppianTypeLong.DATE, "date");
  public static final Type<Object> TIMESTAMP = define(AppianTypeLong.TIMESTAMP, "timestamp");
  public static final Type<Object> USERNAME = define(AppianTypeLong.USERNAME, "username");
  public static final Type<Object> GROUP = define(AppianTypeLong.GROUP, "group");
  public static final Type<Object> RECORD_FIELD = define(AppianTypeLong.RECORD_FIELD, "recordField");
  public static final Type<Object> PARSE_TREE = define(AppianTypeLong.PARSE_TREE, "parseTree");

  private final Long typeId;
  private final String name;

  private Type(Long typeId, String name) {
    this.typeId = typeId;
    this.name = name;
  }

  private static Type<Object> define(Long typeId, String name) {
    Type<Object> type = new Type<>(typeId, name);
    Type<Object> list = new Type<>(typeId + LIST_OFFSET, name + "[]");
    BY_ID.put(typeId, type);
    BY_ID.put(list.typeId, list);
    BY_NAME.put(name, type);
    return type;
  }

  /** The type a record field declares by name; null for an unknown name. */
  public static Type<Object> getType(String name) {
    return BY_NAME.get(name);
  }

  public static Type<Object> getType(Long typeId) {
    return BY_ID.get(typeId);
  }

  public Long getTypeId() {
    return typeId;
  }

  public boolean isListType() {
    return typeId >= LIST_OFFSET;
  }

  public Type<Object> listOf() {
    return BY_ID.get(typeId + LIST_OFFSET);
  }

  @SuppressWarnings("unchecked")
  public Value<T> valueOf(Object value) {
    return new Value<>(this, (T) value);
  }

  /** The stored value itself: the content of a value of this type, or the storage as it is. */
  public Object castStorage(Object storage, AppianScriptContext context) {
    return storage instanceof Value<?> value ? value.getValue() : storage;
  }

  @Override
  public String toString() {
    return name;
  }
}
