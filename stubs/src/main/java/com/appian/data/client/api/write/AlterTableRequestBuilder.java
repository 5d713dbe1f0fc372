// Stand-in for the data service's change of a table: sets or clears its row security policy.
package com.appian.data.client.api.write;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.Query;

public class AlterTableRequestBuilder {
  private final TableRef table;
  private Query.Filter securityPolicy;

  AlterTableRequestBuilder(TableRef table) {
    this.table = table;
  }

  public AlterTableRequestBuilder withNoSecurityPolicy() {
    securityPolicy = null;
    return this;
  }

  public AlterTableRequestBuilder withUnvalidatedSecurityPolicy(Query.Filter filter) {
    securityPolicy = filter;
    return this;
  }

  public TxData build() {
    return new TxData("alterTable", table, null, securityPolicy);
  }
}
