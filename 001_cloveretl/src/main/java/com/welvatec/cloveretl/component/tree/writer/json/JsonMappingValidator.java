/*
 * Defines a validator for JSON tree-writer mappings in which every per-element hook has an empty
 * body. Any checking of a JSON mapping is therefore left to the inherited AbstractMappingValidator
 * code, which is constructed with the input-port metadata map.
 */
package com.welvatec.cloveretl.component.tree.writer.json;

import java.util.Map;

import org.jetel.component.tree.writer.model.design.Attribute;
import org.jetel.component.tree.writer.model.design.Comment;
import org.jetel.component.tree.writer.model.design.Namespace;
import org.jetel.component.tree.writer.model.design.ObjectNode;
import org.jetel.component.tree.writer.model.design.Relation;
import org.jetel.component.tree.writer.model.design.TemplateEntry;
import org.jetel.component.tree.writer.model.design.WildcardAttribute;
import org.jetel.component.tree.writer.model.design.WildcardNode;
import org.jetel.component.tree.writer.util.AbstractMappingValidator;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Mapping validator for JSON writer. It performs no additional checks on any mapping element.
 */
public class JsonMappingValidator extends AbstractMappingValidator {

	/**
	 * The metadata map is handed unchanged to the superclass constructor.
	 */
	public JsonMappingValidator(Map<Integer, DataRecordMetadata> inPorts) {
		super(inPorts);
	}

	/**
	 * An empty body means attributes pass without any JSON-specific check. Each hook below follows
	 * the same pattern for its own mapping element kind.
	 */
	protected void validateAttribute(Attribute attribute) {
	}

	protected void validateComment(Comment comment) {
	}

	protected void validateRelation(Relation relation) {
	}

	protected void validateElement(ObjectNode element) {
	}

	protected void validateNamespace(Namespace namespace) {
	}

	protected void validateTemplateEntry(TemplateEntry entry) {
	}

	protected void validateWildCardNode(WildcardNode node) {
	}

	protected void validateWildCardAttribute(WildcardAttribute attribute) {
	}
}
