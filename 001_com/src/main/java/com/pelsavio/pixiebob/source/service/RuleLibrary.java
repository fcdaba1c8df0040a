/*
 * A JNA binding to the native library "rule". Each method is bound by name to a native function
 * that validates IP, URL or domain rules, builds rule sets and rule groups, or matches a value
 * against a group. Matches fill an NS_RULE_MATCH_RESULT. Objects are created by the ns_new and
 * ns_build calls through ByReference out-parameters and released by the matching ns_del call.
 */
package com.pelsavio.pixiebob.source.service;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;

import java.util.Arrays;
import java.util.List;

public interface RuleLibrary extends Library {

  /**
   * JNA turns this into the platform file name, for example librule.so on Linux.
   */
  public static final String LIBRARY_NAME_RULE = "rule";

  public int ns_validateRule_IP(String rule, int length);

  public int ns_validateRule_URL(String rule, int length);

  public int ns_validateRule_FQDN(String rule, int length);

  /**
   * ppRuleSet receives the pointer to the new rule set, which is later passed as pRuleSet.
   */
  public int ns_newRuleSet(int isSimpleRuleSet, ByReference ppRuleSet);

  public int ns_delRuleSet(ByReference ppRuleSet);

  public int ns_addRuleToRuleSet(Pointer pRuleSet, String rule, int rule_type,
                                 int priority, int action);

  public int ns_buildRuleGroup(Pointer pRuleSet, ByReference ppRuleGroup);

  public int ns_delRuleGroup(ByReference ppRuleGroup);

  public int ns_matchIPRuleGroup(Pointer pRuleGroup, int ip,
                                 NS_RULE_MATCH_RESULT rs);

  public int ns_matchDomainNameWithRuleGroup(Pointer pRuleGroup, String name,
                                             int levelLimit,
                                             NS_RULE_MATCH_RESULT rs);

  public int ns_matchUrlWithRuleGroup(Pointer pRuleGroup, String url, int levelLimit,
                                      NS_RULE_MATCH_RESULT rs);

  /**
   * The native match calls write priority, action and ruleId into this structure.
   */
  public class NS_RULE_MATCH_RESULT extends Structure
  {
      public int priority;
      public int action;
      public int ruleId;

      /**
       * JNA lays out the native memory in this order, so it must match the native struct.
       */
      @Override
      protected List getFieldOrder(){
        return Arrays.asList("priority",
            "action",
            "ruleId"
        );
      }
  }

}
