// Stand-in for the data service's reference to a table: its namespace and name.
package com.appian.data.client.api;

public record TableRef(String namespace, String name) {
}
