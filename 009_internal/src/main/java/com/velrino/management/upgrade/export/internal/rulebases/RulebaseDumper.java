/*
 * Writes one rulebase to an export file as a flat, ordered list of instructions. dumpRulebase
 * first records the ordered rulebase and its root section. If the root has children, it maps each
 * other section's id to its child ids and walks the section tree depth first, emitting rules,
 * placeholders, shared-section attachments and nested sections, each nested section closed by an
 * end marker. It then adds the root's end marker and an end-of-rulebase marker and writes the
 * whole list through ExportFileUtils. The instruction list and the section map are instance state
 * that dumpRulebase fills.
 */
package com.velrino.management.upgrade.export.internal.rulebases;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.impl.RulebaseInstruction;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.PlaceHolderEntity;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseRule;
import com.velrino.objects.rulebase.RulebaseSection;
import com.velrino.objects.rulebase.RulebaseStructure;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class RulebaseDumper {

    private static final CPLogger logger = new CPLogger(RulebaseDumper.class);
    /**
     * Entries are built once at class load and used by index as log messages, the shared-rulebase
     * query name and its parameter name, and the class and property names checked when skipping
     * rules.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};
    private VersionIndependentInterface versionIndependentInterface;
    private CPUUID packageId;
    private CPUUID domainId;
    private String exportDirectory;
    private String fileName;
    /**
     * END_SECTION instructions carry no id, so each one is matched to the section it closes only
     * by its position in this list.
     */
    private List<RulebaseInstruction> instructions;
    /**
     * Child id lists of the non-root sections, keyed by section id; filled by mapSectionToChildren
     * and read when the walk enters a nested section.
     */
    private Map<CPUUID, List<CPUUID>> sectionChildren;


    public RulebaseDumper(VersionIndependentInterface versionIndependentInterface, CPUUID domainId, CPUUID packageId, String exportDirectory, String exportFileName) {
        this.versionIndependentInterface = versionIndependentInterface;
        this.domainId = domainId;
        this.fileName = exportFileName;
        this.exportDirectory = exportDirectory;
        this.packageId = packageId;
		this.instructions = new ArrayList<>();
		this.sectionChildren = new HashMap<>();
	}

    /**
     * For example, a root holding rule R and section S, where S holds rule Q, yields
     * ADD_ORDERED_RULEBASE, ADD_ROOT_SECTION, ADD_RULE R, ADD_SECTION S, ADD_RULE Q, END_SECTION,
     * END_SECTION, END_RULEBASE, provided neither rule is skipped.
     */
    public void dumpRulebase(RulebaseStructure rulebaseStructure) throws ObjectNotFoundException, IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        TdLog.info(logger, STRINGS[7], domainId);
        
        // add ordered rulebase instruction
        OrderedRulebase orderedRulebase = rulebaseStructure.getRulebase();
        RulebaseInstruction rulebaseInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ADD_ORDERED_RULEBASE, orderedRulebase);
        instructions.add(rulebaseInstruction);
        
        // add root section instruction
        RulebaseSection rootSection = rulebaseStructure.getRootSection();
        RulebaseInstruction sectionInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ADD_ROOT_SECTION, rootSection);
        instructions.add(sectionInstruction);
        
        // add dumping of all sections and rules contained by root section
        if(!rootSection.getChildren().isEmpty()){
        	// The map must exist before the walk, because each nested section's child list is
        	// replaced from it on entry.
        	mapSectionToChildren(rulebaseStructure);
        	addRulebaseSectionInstructions(rootSection);
        }

        // add instruction to signify the end of the rulebase (finishing the root section)
        RulebaseInstruction endRulebaseInstruction = new RulebaseInstruction(RulebaseInstruction.Type.END_SECTION, null);
        instructions.add(endRulebaseInstruction);
        
        RulebaseInstruction finishRulebaseInstruction = new RulebaseInstruction(RulebaseInstruction.Type.END_RULEBASE, null);
        instructions.add(finishRulebaseInstruction);
		
		// Nothing is written until the full list is built, so an exception thrown earlier leaves
		// this call without writing a file.
		writeInstructionsToFile();
        TdLog.info(logger, STRINGS[6]);
    }


	/** 
	 * Takes all the sections from the rulebase structure, and maps their children.
	 */
	private void mapSectionToChildren(RulebaseStructure rulebaseStructure) {
		List<RulebaseSection> sections = rulebaseStructure.getOtherSections();
		for(RulebaseSection section : sections) {
			// If two sections share an id, the later one's child list replaces the earlier one's.
			sectionChildren.put(section.getObjId(), section.getChildren());
		} 
	}
	
	/**
	 * Adds the dumping instructions for all the rulebase entities contained by the given section.
	 */
	private void addRulebaseSectionInstructions(RulebaseSection section) throws ObjectNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		TdLog.info(logger, STRINGS[0], section.getObjId());
		List<RulebaseEntity> entities = getSectionEntities(section);
		// An empty section adds nothing here, but its caller has already added ADD_SECTION and
		// will still add END_SECTION.
		if(entities == null || entities.isEmpty()) {
			return;
		}

		// Entities are handled in the order the lookup returns them, and an entity of any type not
		// checked below adds no instruction.
		for(RulebaseEntity entity : entities) {
			if(entity instanceof RulebaseRule) {
				if (skipRulebaseEntityExport(entity)) {
					continue;
                }
				RulebaseInstruction ruleInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ADD_RULE, entity);
				instructions.add(ruleInstruction);
				
			}else if(entity instanceof PlaceHolderEntity){
				RulebaseInstruction ruleInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ADD_PLACE_HOLDER, entity);
				instructions.add(ruleInstruction);
			} else if(entity instanceof RulebaseSection) {
				if(entity.getShared().equals(RulebaseEntity.Shared.ATTACHED)) {
					// An attached section is not walked; the export refers instead to the shared
					// rulebase whose root it is, and nothing is emitted when none is found.
					OrderedRulebase sharedRulebase = getRulebaseByRootSection(entity.getObjId());
					if(sharedRulebase != null) {
						RulebaseInstruction attachSectionInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ATTACH_SHARED_SECTION, sharedRulebase);
						instructions.add(attachSectionInstruction);
					}
				} else {
					RulebaseInstruction sectionInstruction = new RulebaseInstruction(RulebaseInstruction.Type.ADD_SECTION, entity);
					instructions.add(sectionInstruction);
					
					RulebaseSection childSection = (RulebaseSection)entity;
                    // If the section is missing from the map, its children become null,
                    // getSectionEntities returns null, and the section is exported empty.
                    childSection.setChildren(sectionChildren.get(childSection.getObjId()));
					// The recursion goes as deep as the sections are nested, with the matching
					// END_SECTION added only after all of the child's contents.
					addRulebaseSectionInstructions(childSection);
					
					RulebaseInstruction endSectionInstruction = new RulebaseInstruction(RulebaseInstruction.Type.END_SECTION, null);
					instructions.add(endSectionInstruction);
				}
			} 
		}
	}
	
	/**
	 * Looks up the ordered rulebase whose root section has the given id. Only the first id the
	 * query returns is used, and the result is null when there are no rows or the id is null. The
	 * cursor is closed in every case, and a failed object load propagates to the caller.
	 */
	private OrderedRulebase getRulebaseByRootSection(CPUUID rootSectionId) throws ObjectNotFoundException {
		Iterable<CPUUID> objectIterator = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(STRINGS[3], rootSectionId);
			objectIterator= versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CPUUID.class, STRINGS[1], params, true);
			if(!objectIterator.iterator().hasNext()){
				TdLog.warn(logger, STRINGS[2]);
				return null;
			}
			CPUUID orderedRulebaseId = objectIterator.iterator().next();
			if(orderedRulebaseId == null) {
				return null;
			}
			
			return (OrderedRulebase)versionIndependentInterface.getObject(orderedRulebaseId);
		}finally {
			 if (objectIterator != null) {
				 versionIndependentInterface.closeCursor(objectIterator);
			 }
		}
	}


	private void writeInstructionsToFile() throws IOException {
		TdLog.info(logger, STRINGS[8], fileName);
		ExportFileUtils rulebaseExporter = new ExportFileUtils(fileName, exportDirectory);
		// init() returns the exporter itself, so the same instance writes the whole instruction
		// list in one call.
		rulebaseExporter.init().writeExportObjects(instructions, false, RulebaseInstruction.class, false);
	}


	/**
	 * Returns null rather than an empty list when the section has no children; the caller treats
	 * both the same way.
	 */
	private List<RulebaseEntity> getSectionEntities(RulebaseSection section) throws ObjectNotFoundException {
		if(section.getChildren() == null || section.getChildren().isEmpty()) {
			return null;
		}
	
		return versionIndependentInterface.getRuleBaseEntities(domainId, section.getChildren()).getRulebaseEntities();
	}

	private boolean skipRulebaseEntityExport(RulebaseEntity entity) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // skip entities of the matching type whose boolean flag property is set
        if (entity.getClass().getSimpleName().equals(STRINGS[5])) {
            // The flag is read by property name through bean reflection; true drops the rule, and
            // reflection failures propagate out through dumpRulebase.
            return (Boolean) PropertyUtils.getProperty(entity, STRINGS[4]);
        }
        return false;
    }

    /**
     * The same pre-step as in the other file but with its own key: only a one-character string is
     * XORed before decode.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    // XOR-decodes the string table with a five-value rolling key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
