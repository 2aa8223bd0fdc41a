package com.zallador.plm.sd.repository;

import javax.xml.namespace.QName;
import javax.xml.stream.EventFilter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Removes from a {@code sagMetadata.xml} event stream every unit that is not a product unit (id
 * ending in {@code .prop.iu}), from its start tag to its end tag, so that only the product units
 * and the repository frame are read.
 * <p>
 * A filtered reader may ask about the same event twice (when peeking and when reading it), so the
 * decision for the last event is remembered and repeated.
 */
class MetadataRemovalFilter implements EventFilter {

	private static final QName ID = new QName("id");

	/** Depth below the start of a removed unit; 0 when outside one. */
	private int removedDepth;
	private XMLEvent lastEvent;
	private boolean lastDecision;

	@Override
	public boolean accept(XMLEvent event) {
		// A peek and the following read pass the same event object, so a reference check finds the
		// repeat. Repeating the decision keeps removedDepth from counting the event twice.
		if (event == lastEvent) {
			return lastDecision;
		}
		lastEvent = event;
		lastDecision = decide(event);
		return lastDecision;
	}

	private boolean decide(XMLEvent event) {
		// Inside a removed unit every event is dropped, its own end tag too. That end tag brings
		// the depth back to 0.
		if (removedDepth > 0) {
			if (event.isStartElement()) {
				removedDepth++;
			} else if (event.isEndElement()) {
				removedDepth--;
			}
			return false;
		}
		if (event.isStartElement() && "unit".equals(event.asStartElement().getName().getLocalPart())) {
			Attribute id = event.asStartElement().getAttributeByName(ID);
			// A unit with no id attribute is removed as well.
			if (id == null || !id.getValue().endsWith(MetadataFileParse.PROP_IU_SUFFIX)) {
				removedDepth = 1;
				return false;
			}
		}
		return true;
	}
}
