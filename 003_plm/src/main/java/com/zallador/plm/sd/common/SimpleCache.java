package com.zallador.plm.sd.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple cache, that helps reduce the burden of expensive gets, at the expense of RAM
 * The cache does not take into account concurrency access - it is assumed that higher
 * level mechanisms handle that.
 * 
 */
public class SimpleCache<K, V> {
	/**
	 * Created lazily by ensureMap, so every accessor must call ensureMap before touching it.
	 */
	Map<K, ValueTag> map;

	/**
	 * Pairs a value with a reference count that starts at 1 when the tag is created.
	 */
	class ValueTag{
		V val;
		int refs;
		public ValueTag(V val) {
			this.val = val;
			incRefs();
		}
		private void incRefs() {
			refs++;
		}
		/**
		 * 
		 * @return true, if references remain after the decrement
		 */
		public boolean decRefs() {
			refs--;
			return refs > 0;
		}
	}

	public V get(K key) {
		ensureMap();
		ValueTag t = map.get(key);
		if (t != null) {
			return t.val;
		}
		return null;
	}

	public void put(K key, V value) {
		if (key == null) {
			throw new IllegalArgumentException("key cannot be null");
		}
		ensureMap();
		// Replaces any existing entry with a fresh tag, which resets its count to 1.
		map.put(key, new ValueTag(value));
	}

	public boolean has(K key) {
		ensureMap();
		return map.containsKey(key);
	}

	protected void ensureMap(){
		if (map == null) {
			map = createMap();
		}
	}

	public List<V> getValues() {
		ensureMap();
		Collection<ValueTag> tags = map.values();
		ArrayList<V> ret = new ArrayList<V>(tags.size());
		for (ValueTag tag : tags) {
			ret.add(tag.val);
		}
		return ret;
	}

	/**
	 * Null keys are ignored; no entry is removed or decremented here.
	 */
	public void unget(K key) {
		if (key == null){
			return;
		}
	}

	/**
	 * Subclasses can override this to supply a different map implementation.
	 */
	protected Map<K, ValueTag> createMap() {
		return new HashMap<K, ValueTag>();
	}
}
