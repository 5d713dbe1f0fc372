// Stand-in for the platform's datatype: its id and the id of its list type.
package com.torneno.suiteapi.type;

public class Datatype {
  private final Long id;
  private final Long list;

  public Datatype(Long id, Long list) {
    this.id = id;
    this.list = list;
  }

  public Long getId() {
    return id;
  }

  public Long getList() {
    return list;
  }
}
