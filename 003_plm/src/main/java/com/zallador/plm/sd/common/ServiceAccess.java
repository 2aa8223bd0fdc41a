/*
 * Looks up OSGi services by name through a bundle context, polling until a reference appears or
 * the retry limit runs out, then checks the service against a requested type. The typed get
 * overloads resolve a bundle context from a class through Utils where needed and all pass into the
 * four-argument typed get. That method first waits while access is blocked and then calls the
 * name-based get. block and unblock toggle a flag under a shared monitor that waitOnBlock waits
 * on. Per-context reference caches kept in buckets are flattened by getAllRefs and released by
 * ungetAll.
 */
package com.zallador.plm.sd.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ServiceAccess {
	/**
	 * With these defaults the lookup loop makes up to 151 attempts, since retries runs from 1 to
	 * 151, and sleeps 1000 ms after each miss, about 151 seconds at worst.
	 */
	static final int DEFAULT_MAX_RETRIES  = 150;
	static final int DEFAULT_WAIT_TIMEOUT = 1000;

	private static ServiceAccess inst;
	/**
	 * Read and written only while holding unblockEvent, so a change made by block or unblock is
	 * seen by waitOnBlock.
	 */
	private boolean accessBlocked;
	public static ServiceAccess instance() {
		return inst;
	}

	static {
		inst = new ServiceAccess(DEFAULT_MAX_RETRIES, DEFAULT_WAIT_TIMEOUT);
	}

	private Object unblockEvent = new Object();

	private final int maxRetries;
	private final int waitTimeout;

	private static class RefCache extends SimpleCache<String, ServiceReference<?>> {
	}

	private static class RefTag {
		public final BundleContext bc;
		public final ServiceReference<?> ref;

		public RefTag(BundleContext bc, ServiceReference<?> ref) {
			this.bc = bc;
			this.ref = ref;
		}
	}
	/**
	 * One cache per bundle context, created on demand by getBucket.
	 */
	private final Map<BundleContext, RefCache> buckets = new HashMap<>();

	private ServiceAccess(int maxRetries, int waitTimeout) {
		this.maxRetries = maxRetries;
		this.waitTimeout = waitTimeout;
	}

	public Object get(BundleContext bc, String name) {
		return get(bc, name, true);
	}

	protected RefCache getBucket(BundleContext bc) {
		return getBucket(bc, true);
	}

	/**
	 * With create false this returns null for an unknown context, so callers such as unget can
	 * look without adding an empty cache.
	 */
	protected RefCache getBucket(BundleContext bc, boolean create) {
		RefCache ret = buckets.get(bc);
		if (ret == null && create) {
			ret = new RefCache();
			buckets.put(bc, ret);
		}
		return ret;
	}

	public Object get(BundleContext bc, String name, boolean failIfMissing) {
		if (bc == null) {
			throw new IllegalArgumentException("bundle context cannot be null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		ServiceReference<?> ref = null;
		if (ref == null) {
			// poll for the reference, sleeping between attempts
			int retries = 0;
			// An interrupted sleep still counts as an attempt and moves on to the next lookup.
			while (retries <= maxRetries) {
				retries++;
				ref = bc.getServiceReference(name);
				if (ref != null) {
					break;
				}
				try {
					Thread.sleep(waitTimeout);
				} catch (InterruptedException e1) {
					continue;
				}
			}
		}
		if (ref == null) {
			if (failIfMissing) {
				throw new ServiceAccessException("failed to obtain reference for: " + name);
			} else {
				return null;
			}
		}
		// Can still be null if the service went away after its reference was found, so it is
		// checked separately from the reference.
		Object ret = bc.getService(ref);
		if (ret == null) {
			if (failIfMissing) {
				throw new ServiceAccessException("failed to obtain service for: " + name);
			} else {
				return null;
			}
		}
		return ret;
	}

	public <T> T get(BundleContext bc, Class<T> type) {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		return get(bc, type, type.getName(), true);
	}

	public <T> T get(Class<?> context, Class<T> type) {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		} 
		BundleContext bc = Utils.getBundleContext(context);
		return get(bc, type, type.getName(), true);
	}

	public <T> T get(Class<?> context, String name, Class<T> type) {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		} 
		BundleContext bc = Utils.getBundleContext(context);
		return get(bc, type, name, true);
	}

	public <T> T get(BundleContext bc, Class<T> type, String name) {
		return get(bc, type, name, true);
	}

	public <T> T get(Class<?> context, Class<T> type, String name) {
		if (context == null) {
			throw new IllegalArgumentException("activator cannot be null");
		}
		BundleContext bc = Utils.getBundleContext(context);
		return get(bc, type, name, true);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(BundleContext bc, Class<T> type, String name, boolean failIfMissing) {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		waitOnBlock();
		Object ret = get(bc, name, failIfMissing);
		if (ret != null) {
			// The check uses the runtime class, so an implementation class that implements the
			// requested interface passes.
			if (type.isAssignableFrom(ret.getClass())) {
				return (T)ret;
			} else {
				throw new IllegalArgumentException(String.format("The service object, obtained for %s (%s), " +
						"which is of type %s does not complies to the type required - %s", name, String.valueOf(ret), 
						ret.getClass().getName(), type));
			}
		} 
		return null;
	}

	public void unget(BundleContext bc, String name) {
		if (bc == null) {
			throw new IllegalArgumentException("bc cannot be null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		waitOnBlock();
		RefCache bucket = getBucket(bc, false);
		if (bucket != null) {
			bucket.unget(name);
		}
	}

	/**
	 * Waits in slices of waitTimeout and rechecks the flag each time, so it returns once unblock
	 * clears it; notifyAll in unblock wakes it sooner.
	 */
	public void waitOnBlock() {
		synchronized(unblockEvent) {
			while(accessBlocked) {
				try {
					unblockEvent.wait(waitTimeout);
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
	}

	public List<RefTag> getAllRefs() {
		ArrayList<RefTag> ret = new ArrayList<RefTag>();
		for (Map.Entry<BundleContext, RefCache> entry : buckets.entrySet()) {
			BundleContext bc = entry.getKey();
			RefCache bucket = entry.getValue();
			List<ServiceReference<?>> refs = bucket.getValues();
			for (ServiceReference<?> ref : refs) {
				ret.add(new RefTag(bc, ref));
			}
		}
		return ret;
	}

	/**
	 * Releases each reference through the bundle context that recorded it.
	 */
	public void ungetAll() {
		List<RefTag> refs = getAllRefs();
		for (RefTag tag : refs) {
			tag.bc.ungetService(tag.ref);
		}
	}

	public void block() {
		synchronized (unblockEvent) {
			accessBlocked = true;
		}
	}

	public void unblock() {
		synchronized (unblockEvent) {
			accessBlocked = false;
			unblockEvent.notifyAll();
		}
	}
}
