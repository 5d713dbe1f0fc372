// Stand-in for the platform's type service: datatypes by qualified name.
package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

public interface TypeService {
  Datatype getTypeByQualifiedName(QName qualifiedName);
}
