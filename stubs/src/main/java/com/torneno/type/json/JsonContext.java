// Stand-in for the platform's JSON context: the type service that names typed objects, and whether untyped objects read as maps.
package com.torneno.type.json;

import com.torneno.suiteapi.type.TypeService;

public class JsonContext {
  private final TypeService typeService;
  private boolean mapAsDefaultMapping;

  public JsonContext(TypeService typeService) {
    this.typeService = typeService;
  }

  public JsonContext useMapAsDefaultMapping() {
    this.mapAsDefaultMapping = true;
    return this;
  }

  TypeService getTypeService() {
    return typeService;
  }

  boolean isMapAsDefaultMapping() {
    return mapAsDefaultMapping;
  }
}
