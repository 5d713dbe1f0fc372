/*
 * Turns stored security configurations, whose data and membership filters are JSON strings, into
 * generated rule CDTs. Each configuration becomes one RecordRowLevelSecurityRule:
 * convertJsonToSecurityCdts parses its two JSON strings separately, and the first CDT from each is
 * set as the rule's data or membership filter. The three datatypes used to recognise parsed JSON
 * are looked up from the TypeService on first use and kept in fields, so every public entry point
 * calls setDatatypeFields before comparing types. Parse failures surface as
 * RecordSecurityConfigurationException naming the record type uuid.
 */
package com.torneno.recordlevelsecurity;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityRuleConstants;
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

/**
 * Converts row level security JSON into java types as defined by the generated datatypes.
 */
public class RecordSecurityToCdtConverter {
    private static final Logger LOG = Logger.getLogger(RecordSecurityToCdtConverter.class);

    private final JsonContext jsonContext;
    private final TypeService typeService;

    //Generated cdts
    private Datatype securityRuleType;
    /**
     * These type fields stay null until setDatatypeFields fills them, which is why they are not
     * final.
     */
    private Datatype dataFilterRuleType;
    private Datatype membershipFilterRuleType;

    public RecordSecurityToCdtConverter(TypeService typeService) {
        this.jsonContext = new JsonContext(typeService).useMapAsDefaultMapping();
        this.typeService = typeService;
    }

    /**
     * Converts the Security Policy JSON to a GeneratedCdt
     * @param securityPolicyJson
     * @param recordTypeUuid Only used for logging and error handling, not functional
     * @return the converted CDTs, empty if the JSON is of none of the known types
     */
    public List<GeneratedCdt> convertJsonToSecurityCdts(String securityPolicyJson, String recordTypeUuid) {
        setDatatypeFields();
        List<GeneratedCdt> securityRules = new ArrayList();
        try {
            LOG.debug(String.format("RLS Policy JSON[recordTypeUuid=%s]: %s", recordTypeUuid, securityPolicyJson));
            // The parsed value's instance type decides what is built below. JSON that matches none
            // of the four cases yields an empty list, not an error.
            TypedValue typedValue = JsonConverter.fromJson(securityPolicyJson, jsonContext);

            //Can be a list of RLE cdts or just a single rle
            if (typedValue.getInstanceType().equals(securityRuleType.getList())) {
                // A list of rules arrives as a raw array of element values, so each element is
                // rewrapped with the single rule type id before its CDT is built. An empty array
                // gives an empty list.
                Object[] values = (Object[]) typedValue.getValue();
                Arrays.stream(values).forEach(rule -> {
                    TypedValue ruleTv = new TypedValue(securityRuleType.getId(), rule);
                    securityRules.add(new RecordRowLevelSecurityRule(ruleTv, typeService));
                });

            } else if (typedValue.getInstanceType().equals(securityRuleType.getId())) {
                securityRules.add(new RecordRowLevelSecurityRule(typedValue, typeService));

            } else if (typedValue.getInstanceType().equals(dataFilterRuleType.getId())) {
                securityRules.add(new RecordRowLevelSecurityDataFilter(typedValue, typeService));

            } else if (typedValue.getInstanceType().equals(membershipFilterRuleType.getId())) {
                securityRules.add(new RecordRowLevelSecurityMembershipFilter(typedValue, typeService));
            }

            return securityRules;

        } catch (Exception e) {
            // Any failure while parsing or wrapping is rethrown with the record type uuid and the
            // original cause attached.
            throw new RecordSecurityConfigurationException(
                    String.format("There was an error converting row level security json for record %s", recordTypeUuid),
                    e
            );
        }
    }

    public RecordRowLevelSecurityRule convertSecurityConfigToSecurityRule(ReadOnlyRecordTypeBaseSecurity securityConfig,
                                                                          String recordTypeUuid) {
        // Wraps the single configuration in a one-item list and takes the only result. A null
        // configuration fails inside the conversion and is reported as a configuration exception.
        return convertSecurityConfigsToSecurityRules(Collections.singletonList(securityConfig), recordTypeUuid).get(0);
    }

    public List<RecordRowLevelSecurityRule> convertSecurityConfigsToSecurityRules(Collection<? extends ReadOnlyRecordTypeBaseSecurity> securityConfigs,
                                                                                  String recordTypeUuid) {
        setDatatypeFields();
        try {
            return securityConfigs.stream()
                    .map(cfg -> {
                        RecordRowLevelSecurityRule rule = new RecordRowLevelSecurityRule(typeService);

                        // Only record level configurations carry an active flag and a uuid. Any
                        // other base configuration is treated as an active rule, and no uuid is
                        // set here.
                        if (cfg instanceof ReadOnlyRecordLevelSecurity recordLevelSecurity) {
                            rule.setIsActive(recordLevelSecurity.getIsActive());
                            rule.setUuid(recordLevelSecurity.getUuid());
                        } else {
                            rule.setIsActive(true);
                        }
                        // Only the first CDT is kept. If it is not a data filter the cast throws,
                        // and the catch below wraps that like any parse error.
                        convertJsonToSecurityCdts(cfg.getDataFilter(), recordTypeUuid).stream()
                                .findFirst()
                                .ifPresent(generatedCdt -> rule.setDataFilter((RecordRowLevelSecurityDataFilter) generatedCdt));
                        convertJsonToSecurityCdts(cfg.getMembershipFilter(), recordTypeUuid).stream()
                                .findFirst()
                                .ifPresent(generatedCdt -> rule.setMembershipFilter((RecordRowLevelSecurityMembershipFilter) generatedCdt));
                        return rule;
                    }).collect(Collectors.toList());
        } catch (Exception e) {
            // Errors from convertJsonToSecurityCdts land here too and are wrapped a second time.
            // The message says record level if any config in the batch is a
            // ReadOnlyRecordLevelSecurity, otherwise record ui.
            String securityTypeText;
            if (securityConfigs.stream().anyMatch(ReadOnlyRecordLevelSecurity.class::isInstance)) {
                securityTypeText = "record level";
            } else {
                securityTypeText = "record ui";
            }
            throw new RecordSecurityConfigurationException(
                    String.format("There was an error converting the %s security json for record %s", securityTypeText, recordTypeUuid),
                    e
            );
        }
    }

    private void setDatatypeFields() {
        //Looked up lazily once
        if (securityRuleType == null) {
            // Each type is looked up on its own, so a lookup that returns null is tried again on
            // the next call.
            securityRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityRuleConstants.QNAME);
        }
        if (dataFilterRuleType == null) {
            dataFilterRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityDataFilterConstants.QNAME);
        }
        if (membershipFilterRuleType == null) {
            membershipFilterRuleType = typeService.getTypeByQualifiedName(RecordRowLevelSecurityMembershipFilterConstants.QNAME);
        }
    }

}
