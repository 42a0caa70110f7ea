/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** A device's parameters by id, in id order. */
public class ParamTable implements Iterable<Param<?>> {

	private final Map<String, Param<?>> params = new ConcurrentSkipListMap<String, Param<?>>();

	public void put(Param<?> p) {
		params.put(p.getOid().toString(), p);
	}

	public Param<?> get(ObjectID oid) {
		return params.get(oid.toString());
	}

	public Iterator<ObjectID> keys() {
		Iterator<Param<?>> it = params.values().iterator();
		return new Iterator<ObjectID>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public ObjectID next() {
				return it.next().getOid();
			}
		};
	}

	public void delete(Param<?> p) {
		params.remove(p.getOid().toString());
	}

	@Override
	public Iterator<Param<?>> iterator() {
		return params.values().iterator();
	}
}
