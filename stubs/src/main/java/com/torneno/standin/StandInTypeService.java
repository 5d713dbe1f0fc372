// Stand-in for the platform's type service: registers a datatype, and its list type, the first time a
// qualified name is asked for, and answers the same datatype after that.
package com.torneno.standin;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;

public class StandInTypeService implements TypeService {
  private static final long FIRST_ID = 1000;
  private final Map<QName, Datatype> typesByName = new HashMap<>();

  @Override
  public synchronized Datatype getTypeByQualifiedName(QName qualifiedName) {
    return typesByName.computeIfAbsent(qualifiedName, name -> {
      long id = FIRST_ID + 2L * typesByName.size();
      return new Datatype(id, id + 1);
    });
  }
}
