// Stand-in for the platform's supplier of the process-wide data service client.
package com.appian.data.client;

import java.util.function.Supplier;

public class DataClientSingletonSupplier implements Supplier<DataClient> {
  private final DataClient dataClient;

  public DataClientSingletonSupplier(DataClient dataClient) {
    this.dataClient = dataClient;
  }

  @Override
  public DataClient get() {
    return dataClient;
  }
}
