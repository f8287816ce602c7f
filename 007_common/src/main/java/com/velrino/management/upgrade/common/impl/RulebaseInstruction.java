/*
 * Carries one rulebase-building step: a Type naming the action and the DleObject it acts on, set
 * together by the two-argument constructor and read back through getters; the no-argument
 * constructor leaves both null.
 */
package com.velrino.management.upgrade.common.impl;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class RulebaseInstruction {
   private Type instruction;
   private DleObject rulebaseObject;
   /**
    * The two key constants match the field names instruction and rulebaseObject letter for letter.
    */
   public static final String INSTRUCTION = "instruction";
   public static final String RULEBASE_OBJECT = "rulebaseObject";
   public static final String RULEBASES_DIRECTORY = "rulebases";

   public RulebaseInstruction() {
   }

   public RulebaseInstruction(Type instruction, DleObject rulebaseObject) {
      this.instruction = instruction;
      this.rulebaseObject = rulebaseObject;
   }

   public Type getInstruction() {
      return this.instruction;
   }

   public DleObject getRulebaseObject() {
      return this.rulebaseObject;
   }

   public static enum Type {
      ADD_ORDERED_RULEBASE,
      ADD_ROOT_SECTION,
      ADD_SECTION,
      ADD_RULE,
      END_SECTION,
      END_RULEBASE,
      ATTACH_SHARED_SECTION,
      ADD_PLACE_HOLDER;
   }
}
