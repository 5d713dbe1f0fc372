/*
 * Maps each row-level security CDT Java class to its datatype qualified name and to a constructor
 * that takes a typed value and a type service. Lookup works in two directions. getMatchingClass
 * searches by Java class. RecordSecurityConfigTypeResolver searches by datatype: it resolves each
 * constant's qualified name to a type id, compares that id with a typed value's instance type and
 * calls newCdt on the first match. Constant order therefore decides which entry wins if two names
 * ever resolve to the same type id.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataBooleanOperationConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataConditionValueConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityDataFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipCombinedConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFieldsConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipFilterConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipGroupsConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityMembershipInheritRelationshipConstants;
import com.torneno.core.expr.portable.cdt.RecordRowLevelSecurityRuleConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.GeneratedCdt;
import com.torneno.type.cdt.RecordRowLevelSecurityDataBooleanOperation;
import com.torneno.type.cdt.RecordRowLevelSecurityDataCondition;
import com.torneno.type.cdt.RecordRowLevelSecurityDataConditionValue;
import com.torneno.type.cdt.RecordRowLevelSecurityDataFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipCombined;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipField;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFields;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipGroups;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipInheritRelationship;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.function.BiFunction;
import javax.xml.namespace.QName;

/**
 * The row-level security CDTs: each one's class, datatype name and constructor from a typed value.
 */
public enum RowLevelSecurityCdtClass {
  /**
   * The rule comes first, then its data filter parts, then the membership filter parts, which
   * together cover the nested configs a rule can hold.
   */
  ROW_LEVEL_SECURITY_RULE(RecordRowLevelSecurityRule.class, RecordRowLevelSecurityRuleConstants.QNAME,
      RecordRowLevelSecurityRule::new),
  DATA_FILTER(RecordRowLevelSecurityDataFilter.class, RecordRowLevelSecurityDataFilterConstants.QNAME,
      RecordRowLevelSecurityDataFilter::new),
  BOOLEAN_OPERATION(RecordRowLevelSecurityDataBooleanOperation.class,
      RecordRowLevelSecurityDataBooleanOperationConstants.QNAME, RecordRowLevelSecurityDataBooleanOperation::new),
  DATA_CONDITION(RecordRowLevelSecurityDataCondition.class, RecordRowLevelSecurityDataConditionConstants.QNAME,
      RecordRowLevelSecurityDataCondition::new),
  DATA_CONDITION_VALUE(RecordRowLevelSecurityDataConditionValue.class,
      RecordRowLevelSecurityDataConditionValueConstants.QNAME, RecordRowLevelSecurityDataConditionValue::new),
  MEMBERSHIP_FILTER(RecordRowLevelSecurityMembershipFilter.class, RecordRowLevelSecurityMembershipFilterConstants.QNAME,
      RecordRowLevelSecurityMembershipFilter::new),
  MEMBERSHIP_GROUPS(RecordRowLevelSecurityMembershipGroups.class, RecordRowLevelSecurityMembershipGroupsConstants.QNAME,
      RecordRowLevelSecurityMembershipGroups::new),
  MEMBERSHIP_FIELDS(RecordRowLevelSecurityMembershipFields.class, RecordRowLevelSecurityMembershipFieldsConstants.QNAME,
      RecordRowLevelSecurityMembershipFields::new),
  MEMBERSHIP_INHERIT(RecordRowLevelSecurityMembershipInheritRelationship.class,
      RecordRowLevelSecurityMembershipInheritRelationshipConstants.QNAME,
      RecordRowLevelSecurityMembershipInheritRelationship::new),
  MEMBERSHIP_FIELD(RecordRowLevelSecurityMembershipField.class, RecordRowLevelSecurityMembershipFieldConstants.QNAME,
      RecordRowLevelSecurityMembershipField::new),
  MEMBERSHIP_COMBINED(RecordRowLevelSecurityMembershipCombined.class,
      RecordRowLevelSecurityMembershipCombinedConstants.QNAME, RecordRowLevelSecurityMembershipCombined::new);

  /**
   * Compared with equals in getMatchingClass, so a subclass of a listed class does not match.
   */
  private final Class<? extends GeneratedCdt> cdtClass;
  /**
   * Exposed only within the package, where the type resolver turns it into a type id for
   * comparison.
   */
  private final QName qualifiedName;
  /**
   * Each constant supplies its class's two-argument constructor as a method reference, so newCdt
   * builds the matching CDT without reflection.
   */
  private final BiFunction<TypedValue, TypeService, GeneratedCdt> constructor;

  RowLevelSecurityCdtClass(Class<? extends GeneratedCdt> cdtClass, QName qualifiedName,
      BiFunction<TypedValue, TypeService, GeneratedCdt> constructor) {
    this.cdtClass = cdtClass;
    this.qualifiedName = qualifiedName;
    this.constructor = constructor;
  }

  /**
   * Returns null when the class is none of the row-level security CDTs.
   */
  public static RowLevelSecurityCdtClass getMatchingClass(Class<?> cdtClass) {
    // Scans all eleven constants in declaration order. For example,
    // RecordRowLevelSecurityMembershipFields.class gives MEMBERSHIP_FIELDS, while String.class
    // falls through to null.
    for (RowLevelSecurityCdtClass value : values()) {
      if (value.cdtClass.equals(cdtClass)) {
        return value;
      }
    }
    return null;
  }

  /**
   * Gives the Java simple name, such as RecordRowLevelSecurityRule for ROW_LEVEL_SECURITY_RULE,
   * not the datatype's qualified name.
   */
  public String getSimpleName() {
    return cdtClass.getSimpleName();
  }

  QName getQualifiedName() {
    return qualifiedName;
  }

  /**
   * Does not check that the typed value's instance type belongs to this constant, because the
   * resolver makes that comparison before it calls here.
   */
  GeneratedCdt newCdt(TypedValue typedValue, TypeService typeService) {
    return constructor.apply(typedValue, typeService);
  }
}
