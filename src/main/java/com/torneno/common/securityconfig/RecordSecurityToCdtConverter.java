/*
 * Turns row level security configuration, given either as JSON text or as record security config
 * objects, into generated CDT objects: rules, data filters and membership filters. JSON is parsed
 * into a TypedValue, and its instance type is compared with three datatypes that are looked up
 * from the TypeService and cached in fields, which decides which CDT class wraps it. The config
 * path builds one rule per config and fills its data filter and membership filter by sending each
 * filter's JSON through the same parser. Failures are rethrown as
 * RecordSecurityConfigurationException naming the record type UUID.
 */
package com.torneno.common.securityconfig;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityRuleConstants;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;
import com.torneno.recordlevelsecurity.exception.RecordSecurityConfigurationException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.torneno.type.json.JsonContext;
import com.torneno.type.json.JsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RecordSecurityToCdtConverter {

    private static final Logger LOG = Logger.getLogger(RecordSecurityToCdtConverter.class);

    /**
     * Built once in the constructor with maps as the default mapping, and shared by every parse
     * this instance does.
     */
    private final JsonContext jsonContext;
    private final TypeService typeService;

    /**
     * These stay null until setDatatypeFields runs, so each conversion entry point calls it before
     * the instance type comparisons that read them.
     */
    private Datatype securityRuleType;
    private Datatype dataFilterRuleType;
    private Datatype membershipFilterRuleType;

    public RecordSecurityToCdtConverter(TypeService typeService) {
        this.jsonContext = new JsonContext(typeService).useMapAsDefaultMapping();
        this.typeService = typeService;
    }

    /**
     * Returns one CDT per element when the JSON is a list of rules, a one-element list for a
     * single rule, data filter or membership filter, and an empty list for any other instance
     * type; parser exceptions are not caught here.
     */
    public List<GeneratedCdt> convertJsonToSecurityCdts(String securityPolicyJson) {
        setDatatypeFields();
        List<GeneratedCdt> securityRules = new ArrayList<>();
        TypedValue typedValue = JsonConverter.fromJson(securityPolicyJson, jsonContext);

        // Compares against the list type of the rule datatype; for example, a JSON array of two
        // rules gives a result with two RecordRowLevelSecurityRule entries.
        if (typedValue.getInstanceType().equals(securityRuleType.getList())) { // The input was a list
            Object[] values = (Object[]) typedValue.getValue();
            Arrays.stream(values).forEach(rule -> {
                // We have to create a typed value for the rule so that i can specify the instance type
                TypedValue ruleTv = new TypedValue(securityRuleType.getId(), rule);
                securityRules.add(new RecordRowLevelSecurityRule(ruleTv, typeService));
            });
        } else if (typedValue.getInstanceType().equals(securityRuleType.getId())) { // The input was a single rule
            securityRules.add(new RecordRowLevelSecurityRule(typedValue, typeService));
        } else if (typedValue.getInstanceType().equals(dataFilterRuleType.getId())) { // The input was a data filter
            securityRules.add(new RecordRowLevelSecurityDataFilter(typedValue, typeService));
        } else if (typedValue.getInstanceType().equals(membershipFilterRuleType.getId())) { // The input was a membership filter
            securityRules.add(new RecordRowLevelSecurityMembershipFilter(typedValue, typeService));
        }

        // Empty when the parsed type matched none of the branches.
        return securityRules;
    }

    /**
     * Logs the raw policy JSON at debug level, then wraps any exception from parsing or CDT
     * construction with the record type UUID so the caller can tell which record failed.
     */
    public List<GeneratedCdt> convertJsonToSecurityCdts(String securityPolicyJson, String recordTypeUuid) {
        LOG.debug(String.format("RLS Policy JSON[recordTypeUuid=%s]: %s", recordTypeUuid, securityPolicyJson));

        List<GeneratedCdt> securityCdts;
        try {
            securityCdts = convertJsonToSecurityCdts(securityPolicyJson);
        }catch (Exception e) {
            throw new RecordSecurityConfigurationException(
                    String.format("There was an error converting row level security json for record %s",
                            recordTypeUuid),
                    e
            );
        }

        return securityCdts;
    }

    /**
     * The stream below maps each config to exactly one rule, so a singleton input always gives a
     * one-element list and get(0) returns that rule.
     */
    public RecordRowLevelSecurityRule convertSecurityConfigToSecurityRule(
            ReadOnlyRecordTypeBaseSecurity securityConfig,
            String recordTypeUuid) {
        return convertSecurityConfigsToSecurityRules(Collections.singletonList(securityConfig), recordTypeUuid).get(0);
    }

    public List<RecordRowLevelSecurityRule> convertSecurityConfigsToSecurityRules(
            Collection<? extends ReadOnlyRecordTypeBaseSecurity> securityConfigs,
            String recordTypeUuid) {
        setDatatypeFields();
        List<RecordRowLevelSecurityRule> securityRules;
        try {
            securityRules = securityConfigs.stream()
                    .map(cfg -> {
                        RecordRowLevelSecurityRule rule = new RecordRowLevelSecurityRule(typeService);
                        // Only ReadOnlyRecordLevelSecurity supplies an active flag and a UUID; any
                        // other config is marked active and its rule keeps no UUID.
                        if (cfg instanceof ReadOnlyRecordLevelSecurity recordLevelSecurity) {
                            rule.setIsActive(recordLevelSecurity.getIsActive());
                            rule.setUuid(recordLevelSecurity.getUuid());
                        } else {
                            rule.setIsActive(true);
                        }

                        // Only the first CDT from the data filter JSON is used, and it is cast to
                        // a data filter; any other type makes the cast throw, which the outer
                        // catch wraps. An empty result leaves the data filter unset.
                        convertJsonToSecurityCdts(cfg.getDataFilter(), recordTypeUuid)
                                .stream()
                                .findFirst()
                                .ifPresent(
                                        generatedCdt -> rule.setDataFilter((RecordRowLevelSecurityDataFilter) generatedCdt)
                                );
                        // Same handling for the membership filter: the first parsed CDT is cast
                        // and set, and an empty result leaves it unset.
                        convertJsonToSecurityCdts(cfg.getMembershipFilter(), recordTypeUuid)
                                .stream()
                                .findFirst()
                                .ifPresent(
                                        generatedCdt -> rule.setMembershipFilter((RecordRowLevelSecurityMembershipFilter) generatedCdt)
                                );
                        return rule;
                    }).collect(Collectors.toList());
        } catch (Exception e) {
            String securityTypeText;
            // The message says "record level" if any config in the collection is a
            // ReadOnlyRecordLevelSecurity, even when others are not, and "record ui" only when
            // none are.
            if (securityConfigs.stream().anyMatch(ReadOnlyRecordLevelSecurity.class::isInstance)) {
                securityTypeText = "record level";
            } else {
                securityTypeText = "record ui";
            }
            throw new RecordSecurityConfigurationException(
                    String.format("There was an error converting the %s security json for record %s",
                            securityTypeText,
                            recordTypeUuid),
                    e
            );
        }

        return securityRules;
    }

    /**
     * Looks up each datatype by qualified name only while its field is null, so later calls reuse
     * the cached value; a null lookup result leaves the field null and is retried on the next
     * call.
     */
    private void setDatatypeFields() {
        if (securityRuleType == null){
            securityRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityRuleConstants.QNAME);
        }
        if (dataFilterRuleType == null){
            dataFilterRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityDataFilterConstants.QNAME);
        }
        if (membershipFilterRuleType == null){
            membershipFilterRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityMembershipFilterConstants.QNAME);
        }
    }
}
