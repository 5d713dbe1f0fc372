/*
 * Describes the ADS schema for RlsConstant: its fixed uuid and name, its JSON definition and
 * aliases loaded from classpath resources, and a migration path with a single initial migration
 * that is also the latest version. run performs the base class's schema run inside the admin
 * security context. No initialization step is supplied.
 */
package com.torneno.recordlevelsecurity.externaldependents;

import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.migration.AdsInitialization;
import com.appian.data.migration.AdsMigration;
import com.appian.data.migration.AdsSchema;
import com.appian.data.migration.InitialMigration;
import com.appian.data.migration.SchemaResult;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.InputStream;

public class RlsConstantsSchema extends AdsSchema {
  private static final String SCHEMA_UUID = "a95214b7-4a5d-42ea-ae57-94fa2dd69d6c";
  private static final String SCHEMA_NAME = "RlsConstant";
  private static final String SCHEMA_JSON_FILE =
      "resources/com/torneno/recordlevelsecurity/externaldependents/RlsConstant.json";
  private static final String SCHEMA_ALIASES_FILE =
      "resources/com/torneno/recordlevelsecurity/externaldependents/RlsConstant.aliases.json";

  /**
   * ImmutableMap keeps insertion order, so a new migration must be added after the existing entry
   * for LATEST_VERSION to pick it up.
   */
  private static final ImmutableMap<String, AdsMigration> MIGRATION_PATH = ImmutableMap.<String, AdsMigration>builder()
      .put("2021_08_02_initial", new InitialMigration())
      .build();

  /**
   * Taken as the last key of MIGRATION_PATH, which with one entry is the initial migration's key.
   */
  private static final String LATEST_VERSION = Iterables.getLast(MIGRATION_PATH.keySet());

  private SpringSecurityContext springSecurityContext;

  /**
   * Protected, so beans are built through RlsExternalDependentsSpringConfig in this package; the
   * data client is taken from the supplier once here.
   */
  protected RlsConstantsSchema(DataClientSingletonSupplier dataClientSupplier,
                               SpringSecurityContext springSecurityContext) {
    super(dataClientSupplier.get());
    this.springSecurityContext = springSecurityContext;
  }

  @Override
  public SchemaResult run() {
    // The base run is passed as a callback so it executes with admin rights; the result of
    // runAsAdmin is cast back to SchemaResult.
    return (SchemaResult) springSecurityContext.runAsAdmin(super::run);
  }

  @Override
  public String getSchemaUuid() {
    return SCHEMA_UUID;
  }

  @Override
  public String getSchemaName() {
    return SCHEMA_NAME;
  }

  @Override
  public InputStream getJsonSchema() {
    // getResourceAsStream returns null when the resource is not on the classpath; the caller gets
    // the open stream.
    return this.getClass().getClassLoader().getResourceAsStream(SCHEMA_JSON_FILE);
  }

  @Override
  public InputStream getSchemaAliases() {
    return this.getClass().getClassLoader().getResourceAsStream(SCHEMA_ALIASES_FILE);
  }

  @Override
  public AdsInitialization getInitialization() {
    // Null means no initialization step for this schema.
    return null;
  }

  @Override
  public ImmutableMap<String, AdsMigration> getMigrationPath() {
    return MIGRATION_PATH;
  }

  @Override
  public String getLatestVersion() {
    return LATEST_VERSION;
  }
}
