/*
 * Rebuilds an ordered rulebase from a queue of instructions through RulebaseCrudSvc, and leaves
 * shared sections and child rulebases to be attached in separate later calls.
 * handleRulebaseStructure creates the rulebase and its main section from the first two
 * instructions. It then walks the remaining instructions with a stack of open container ids and a
 * matching stack of next insert positions, buffering consecutive rules so they are stored in one
 * call. Links that need the whole structure to exist first are recorded in two lists held by the
 * instance. attachedSharedSections and attachChildRulebases replay those lists, so they must run
 * after handleRulebaseStructure on the same instance.
 */
package com.velrino.management.upgrade.ngmImport.rulebases;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.RulebaseInvalidOperationException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.impl.RulebaseInstruction;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.PlaceHolderEntity;
import com.velrino.objects.rulebase.RulebaseRule;
import com.velrino.objects.rulebase.RulebaseSection;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.transaction.annotation.Transactional;

public class RulebaseImport
{
    private static final CPLogger logger = new CPLogger(RulebaseImport.class);
    /**
     * Every read and write to the rulebase store goes through this service.
     */
    RulebaseCrudSvc rulebaseCrudSvc;

    /**
     * Filled by checkChildRulebases while rules are imported and replayed by attachChildRulebases;
     * nothing in this class clears it, so entries from every earlier import on this instance
     * remain.
     */
    List<AttachChildRulebaseStructure> attachChildRulebaseStructures;
    /**
     * Filled while ATTACH_SHARED_SECTION instructions are processed and replayed by
     * attachedSharedSections; it is never cleared here.
     */
    List<AttachedSharedSectionStructure> attachedSharedSectionStructures;

    public RulebaseImport(RulebaseCrudSvc rulebaseCrudSvc)
    {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
        attachChildRulebaseStructures = new ArrayList<>();
        attachedSharedSectionStructures = new ArrayList<>();
    }


    /**
     * Drains the queue completely on success. The first entry must carry an OrderedRulebase and
     * the second a RulebaseSection, otherwise the casts below throw ClassCastException.
     */
    public void handleRulebaseStructure(Queue<RulebaseInstruction> instructions)
        throws ValidationException, EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException,
            RulebaseInvalidOperationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // Fewer than four instructions are rejected before anything is stored; the null check
        // comes first so size() is never called on null.
        if (instructions == null || instructions.isEmpty() || instructions.size() < 4)
        {
            TdLog.error(logger, throwCPExceptionMessages[1]);
            throw new CpmGeneralException(throwCPExceptionMessages[5], null, throwCPExceptionMessages[6]);
        }

        List<RulebaseRule> rulesToAdd = new ArrayList<>();
        Stack<CPUUID> containersStack = new Stack<>();
        Stack<Integer> indexes = new Stack<>();

        //Read OrderedRulebase - first entity
        RulebaseInstruction rulebaseInstruction = instructions.poll();
        OrderedRulebase orderedRulebase = (OrderedRulebase) rulebaseInstruction.getRulebaseObject();

        //read RulebaseSection - second entity
        rulebaseInstruction = instructions.poll();
        RulebaseSection mainSection = (RulebaseSection) rulebaseInstruction.getRulebaseObject();
        String originalName = mainSection.getName();

        //create rule base with main section
        rulebaseCrudSvc.createAndStoreOrderedRuleBase(orderedRulebase, mainSection);
        // Writes the main section's name back as it arrived in the instruction, and persists it,
        // in case creating the rulebase altered it.
        mainSection.setName(originalName);
        rulebaseCrudSvc.updateEntity(mainSection, null);

        CPUUID uid = orderedRulebase.getObjId();
        // Invariant for the loop: both stacks have the same depth, and each entry in indexes is
        // the next free position in the matching container, with the top pair describing the
        // container that is currently open.
        containersStack.push(mainSection.getObjId());
        indexes.push(0);
        // Counts shared sections across the whole rulebase rather than per container, and feeds
        // the position formula below.
        int sharedSectionIndex = 0;

        TdLog.info(logger, throwCPExceptionMessages[2], uid);

        while (!instructions.isEmpty())
        {

            rulebaseInstruction = instructions.poll();


            if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.ADD_SECTION)
            {
                // Popped so the advanced position can be pushed back for this container once the
                // new section is placed.
                int idx = indexes.pop();

                if (!rulesToAdd.isEmpty()) // add rules before next section
                {
                    // Flushes buffered rules ahead of the section. For example, with idx 2 and
                    // three rules pending, the rules take 2 to 4, the section takes 5, and 6 is
                    // pushed back as this container's next position.
                    rulebaseCrudSvc.addChildRules(uid, null, containersStack.get(containersStack.size() - 1), idx,
                        rulesToAdd);
                    idx += rulesToAdd.size();
                    rulesToAdd.clear();
                }

                RulebaseSection rulebaseSection = (RulebaseSection) rulebaseInstruction.getRulebaseObject();
                rulebaseCrudSvc.addChildSection(uid, null, containersStack.get(containersStack.size() - 1), idx++,
                    rulebaseSection);

                // The new section becomes the open container; containersStack.add appends to the
                // top like push.
                containersStack.add(rulebaseSection.getObjId());
                // Pushed first so it lies under the new section's counter and becomes the top
                // again when END_SECTION pops that counter.
                indexes.push(idx);
                indexes.push(0);

            }
            else if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.ADD_RULE)
            {
                RulebaseRule rulebaseRule = (RulebaseRule) rulebaseInstruction.getRulebaseObject();
                // Strips child rulebase references from the rule before it is buffered, so it is
                // stored without them.
                checkChildRulebases(uid, rulebaseRule);

                // Rules are only buffered here; they are written when the next section,
                // placeholder or END_SECTION arrives.
                rulesToAdd.add(rulebaseRule);

            }
            else if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.END_SECTION)
            {
                // Not pushed back, so the closing section's counter is discarded and the parent's
                // resume position is left on top.
                int idx = indexes.pop();

                if (!rulesToAdd.isEmpty()) // add rules before closing section
                {
                    rulebaseCrudSvc.addChildRules(uid, null, containersStack.get(containersStack.size() - 1), idx,
                        rulesToAdd);
                    rulesToAdd.clear();
                }

                // Keeps the two stacks at the same depth after the pop above.
                containersStack.pop();

            }
            else if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.ADD_PLACE_HOLDER)
            {
                int idx = indexes.pop();

                if (!rulesToAdd.isEmpty()) // add rules before the place holder
                {
                    rulebaseCrudSvc.addChildRules(uid, null, containersStack.get(containersStack.size() - 1), idx,
                        rulesToAdd);
                    idx += rulesToAdd.size();
                    rulesToAdd.clear();
                }

                PlaceHolderEntity placeHolderEntity = (PlaceHolderEntity) rulebaseInstruction.getRulebaseObject();
                // Placed right after any flushed rules; the position after it is pushed back for
                // the container.
                rulebaseCrudSvc.createPlaceHolder(uid, null, containersStack.get(containersStack.size() - 1), idx++,
                    placeHolderEntity);

                indexes.push(idx);

            }
            else if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.ATTACH_SHARED_SECTION)
            {
                OrderedRulebase sharedSection = (OrderedRulebase) rulebaseInstruction.getRulebaseObject();

                AttachedSharedSectionStructure attachedSharedSectionStruct;

                // position formula is:
                // the next index in the current container + the number of rules not yet added +
                // the number of previously attached shared sections.

                int position = indexes.get(indexes.size() - 1) + rulesToAdd.size() + sharedSectionIndex++;

                attachedSharedSectionStruct =
                    new AttachedSharedSectionStructure(sharedSection.getObjId(), uid, position);

                attachedSharedSectionStructures.add(attachedSharedSectionStruct);
            }
            else if (rulebaseInstruction.getInstruction() == RulebaseInstruction.Type.END_RULEBASE)
            {
                // Only logs; the loop keeps reading until the queue is empty.
                TdLog.info(logger, throwCPExceptionMessages[7], uid);
            }
            else
            {
                // Any other instruction type stops the import with an exception, after whatever
                // was already written through the service.
                TdLog.error(logger, throwCPExceptionMessages[4]);
                throw new CpmGeneralException(throwCPExceptionMessages[8], null, throwCPExceptionMessages[3]);
            }
        }
    }


    /**
     * Reads every sub-rulebase field the service reports for the rule's class and, for each one
     * holding an id, clears it on the rule and records an AttachChildRulebaseStructure so the link
     * can be restored after the structure exists.
     */
    private void checkChildRulebases(CPUUID ownerId, RulebaseRule rulebaseRule)
        throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        List<String> listOfSubRulebaseFields =
            rulebaseCrudSvc.getListOfSubRulebaseFields(rulebaseRule.getClass());
        // A class with no such fields leaves the rule untouched.
        if (listOfSubRulebaseFields == null || listOfSubRulebaseFields.isEmpty())
        {
            return;
        }

        String fieldName;
        for (Object listOfSubRulebaseField : listOfSubRulebaseFields)
        {
            fieldName = (String) listOfSubRulebaseField;

            // Read by bean property name through reflection; a value that is not a CPUUID throws
            // ClassCastException.
            CPUUID childRulebaseId = (CPUUID) PropertyUtils.getProperty(rulebaseRule, fieldName);

            if (childRulebaseId == null)
            {
                continue;
            }

            // Cleared on the same object that is later stored, so the rule is created without the
            // reference.
            PropertyUtils.setProperty(rulebaseRule, fieldName, null);

            AttachChildRulebaseStructure attachChildRulebaseStruct =
                new AttachChildRulebaseStructure(fieldName, ownerId, rulebaseRule.getObjId(), childRulebaseId);

            attachChildRulebaseStructures.add(attachChildRulebaseStruct);
        }
    }


    //attach all the collected shared sections
    @Transactional
    @SyncWriteOperation
    public void attachedSharedSections()
        throws RulebaseInvalidOperationException, ObjectNotFoundException, EntityLockException
    {
        // Attaches in the order the instructions were read, each at the position computed during
        // import.
        for (AttachedSharedSectionStructure attachedSharedSectionStructure : attachedSharedSectionStructures)
        {
            TdLog.info(logger, throwCPExceptionMessages[0], attachedSharedSectionStructure.getSharedSectionId(),
                attachedSharedSectionStructure.getTargetRulebaseId(), attachedSharedSectionStructure.getPosition());

            rulebaseCrudSvc.attachSharedSection(attachedSharedSectionStructure.getSharedSectionId(),
                attachedSharedSectionStructure.getTargetRulebaseId(), null, attachedSharedSectionStructure.getPosition());
        }
    }

    //attach all the referenced rule bases
    @Transactional
    @SyncWriteOperation
    public void attachChildRulebases()
        throws EntityLockException, ObjectNotFoundException, ActionCannotBeExecutedException,
        RulebaseInvalidOperationException, ValidationException
    {
        // Each entry names the field, the owning rulebase, the rule and the child rulebase id that
        // checkChildRulebases removed from that rule.
        for (AttachChildRulebaseStructure attachChildRulebaseStructure : attachChildRulebaseStructures)
        {
            TdLog.info(logger, throwCPExceptionMessages[9], attachChildRulebaseStructure.getChildRulebaseId(),
                attachChildRulebaseStructure.getParentRuleId(), attachChildRulebaseStructure.getFieldName());

            rulebaseCrudSvc.attachChildRulebase(attachChildRulebaseStructure.getFieldName(),
                attachChildRulebaseStructure.getOwnerId(), attachChildRulebaseStructure.getParentRuleId(),
                null, attachChildRulebaseStructure.getChildRulebaseId());
        }
    }



    /*Auxillary classes      */
    //an auxillary class used to hold the information about an attached shared section

    class AttachedSharedSectionStructure
    {
        private CPUUID sharedSectionId;
        private CPUUID targetRulebaseId;
        private int position;

        /**
         * Position is the index computed while the structure was read, not one recomputed at
         * attach time.
         */
        AttachedSharedSectionStructure(CPUUID sharedSectionId, CPUUID targetRulebaseId, int position)
        {
            this.sharedSectionId = sharedSectionId;
            this.targetRulebaseId = targetRulebaseId;
            this.position = position;
        }

        public CPUUID getSharedSectionId() {return sharedSectionId;}

        public CPUUID getTargetRulebaseId() { return targetRulebaseId; }

        public int getPosition() { return position; }
    }


    //an auxillary class used to hold the information about an attached child rule base
    class AttachChildRulebaseStructure
    {
        private String fieldName;
        private CPUUID ownerId;
        private CPUUID parentRuleId;
        private CPUUID childRulebaseId;

        /**
         * ownerId is the rulebase that contains the rule identified by parentRuleId.
         */
        AttachChildRulebaseStructure(String fieldName, CPUUID ownerId, CPUUID parentRuleId, CPUUID childRulebaseId)
        {
            this.fieldName = fieldName;
            this.ownerId = ownerId;
            this.parentRuleId = parentRuleId;
            this.childRulebaseId = childRulebaseId;
        }

        public String getFieldName() { return fieldName; }

        public CPUUID getOwnerId() { return ownerId; }

        public CPUUID getParentRuleId() { return parentRuleId; }

        public CPUUID getChildRulebaseId() { return childRulebaseId; }
    }



    //log and exception messages
    private static final String[] throwCPExceptionMessages = {
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars("")),
        unmask(toMaskedChars(""))
    };

    // first step of decoding the stored message texts
    private static char[] toMaskedChars(String s)
    {
        // Turns the stored text into a char array for unmask.
        char[] chars = s.toCharArray();
        // Only a one-character input is changed here; any other length is returned as the array
        // from toCharArray unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    // second step of decoding: xor with a repeating five-value key
    private static String unmask(char[] chars)
    {
        // Each character is XORed with a key chosen by its position modulo 5, so the key cycles
        // every five characters.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 72;
                    break;
            }
            // Applying the same key twice restores a character, since XOR is its own inverse.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance for equal text, so every array entry with the same
        // content shares one String.
        return new String(chars).intern();
    }
}
