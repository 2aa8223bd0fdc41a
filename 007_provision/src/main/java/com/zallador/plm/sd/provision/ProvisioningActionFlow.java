/*
 * Holds an ordered list of provisioning actions, each stored inside an ActionWrapper, and runs
 * them as one sequence. run first initialises every action, giving each a new ContextImpl over the
 * same session and property map, and only then runs them in list order. While running, it collects
 * each action's deployment operation and reads the shared "_result" property. On a failed IStatus
 * result or a reported error, it restores the collected operations and stops. A
 * ProvisioningException is kept in lastError instead of being thrown from run.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.wm.distman.install.ProvisioningException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;

/**
 * a composite of {@link ProvisioningAction}s.
 * @see ProvisioningAction
 *
 */
public class ProvisioningActionFlow implements List<ProvisioningAction>, Runnable  {

	static Logger logger = LoggerFactory.getLogger(ProvisioningActionFlow.class);


	/**
	 * Holds ActionWrapper entries when filled through the constructors, add and set, so get,
	 * iterator and contains see the wrappers, not the original actions.
	 */
	ArrayList<ProvisioningAction> list;

	/**
	 * The Collection constructor leaves this null; createContext throws IllegalStateException
	 * until setSession supplies one.
	 */
	ProvisioningSession session;
	/**
	 * A single map handed to every context this flow creates, so a property written by one action,
	 * including "_result", is visible to all later actions.
	 */
	Map<String,Object> props;
	/**
	 * Set only by run; stays null when a failing IStatus result stops the flow.
	 */
	ProvisioningException lastError;
	/**
	 * Re-read after each action while the shared map holds "_result", so an action that writes
	 * nothing keeps the previous action's value.
	 */
	Object lastResult;
	 		
	
	/**
	 * the default implementation of {@link ProvisioningActionContext}
	 *
	 */
	static class ContextImpl extends ProvisioningObjectBase implements ProvisioningActionContext {
	
		ProvisioningSession session;
		
		/**
		 * Keeps the given map itself, not a copy, so all contexts of one flow read and write the
		 * same properties.
		 */
		public ContextImpl(ProvisioningSession session,	Map<String, Object> props) {
			super(props);
			this.session = session;
		}


		@Override
		public ProvisioningSession getSession() {
			return session;
		}

		/**
		 * Returns the live shared map, not a snapshot.
		 */
		public Map<String,Object> getProps() {
			return props;
		}
		
	}
	
	/**
	 * A class that wraps a ProvisioningAction and provides it with a context
	 *
	 */
	static class ActionWrapper implements ProvisioningAction {
		ProvisioningAction wrapped;
		/**
		 * Null until init is called.
		 */
		ProvisioningActionContext context;
		public ActionWrapper(ProvisioningAction action){
			wrapped = action;
		}
		
		public ProvisioningAction getWrapped() {
			return wrapped;
		}
		public ProvisioningActionContext getContext() {
			return context;
		}
		
		@Override
		public void run() {
			wrapped.run();
		}


		@Override
		public void init(ProvisioningActionContext context) throws ProvisioningException {
			// Stored before delegating, so getContext is non-null even if the wrapped init throws;
			// runActions depends on it.
			this.context = context;
			wrapped.init(context);
		}
		
		@Override
		public ProvisioningException lastError() {
			return wrapped.lastError();
		}
		
	}
	/**
	 * Filled in execution order by runActions; nothing in this class empties it, so it grows
	 * across runs.
	 */
	List<DeploymentOperation> deploymentOperations = new ArrayList<>();
	/**
	 * Creates an empty action flow
	 */
	public ProvisioningActionFlow() {
		this((ProvisioningSession)null, null);
	}
	
	/**
	 * Creates an empty action flow for a provisioning session.
	 * @param session
	 */
	public ProvisioningActionFlow(ProvisioningSession session) {
		this(session, null);
	}
	
	/**
	 * Creates an empty action flow for a provisioning session with the given properties.
	 * @param session
	 * @param props
	 */
	public ProvisioningActionFlow(ProvisioningSession session, Map<String, Object> props) {
		this.session = session;
		// A null map becomes a new empty HashMap, so contexts always get a map from these
		// constructors.
		this.props = props != null ? props :new HashMap<String, Object>();
		this.list = new ArrayList<ProvisioningAction>();
	}
	
	/**
	 * creates an action flow from a list of actions.
	 * @param actions
	 */
	public ProvisioningActionFlow(Collection<ProvisioningAction> actions) {
		// Wraps each action; session and props stay null here.
		ProvisioningUtil.notNull(actions, "actions");
		this.list = new ArrayList<ProvisioningAction>(actions.size());
		for (ProvisioningAction action : actions)
			this.list.add(new ActionWrapper(action));
	}

	
	/**
	 * runs all the actions using the provisioning session
	 * 
	 */
	public void run() {
		try {
			// Every action is initialised before any runs; a failed init records the error and
			// runs nothing.
			initActions();
		} catch (ProvisioningException e) {
			this.lastError = e;
			return;
		}
			
		try {
			runActions();
		} catch (ProvisioningException e1) {
			this.lastError = e1;
		}
	}

	protected Object runActions() throws ProvisioningException {

		for (ProvisioningAction action : this.list) {
			ActionWrapper wrapper = asWrapper(action);
			ProvisioningActionContext context = wrapper.getContext();
			wrapper.run();
			// Read after every action, so lastResult is whatever "_result" holds in the shared map
			// at that moment.
			if (context.hasProperty("_result"))
				lastResult = context.getProperty("_result", null, false);
	
			if (action instanceof ActionWrapper) {
				// A present operation is recorded and its work directory is queued with the
				// session for deletion.
				Optional<DeploymentOperation> optionalOp = ((ActionWrapper) action).getWrapped().getDeploymentOperation();
				optionalOp.ifPresent(x -> {
					this.deploymentOperations.add(x); // collect executed operations
					session.addTempFileForDeletion(x.getWorkDir());
				});
			}
			
			// Checked before the error: a non-OK IStatus restores the operations, skips the
			// remaining actions and returns that status without throwing.
			if (lastResult instanceof IStatus && ! ((IStatus)lastResult).isOK()) {
				execRestoreOperation();
				break; // the current action failed, stop the execution
			}

			ProvisioningException err = wrapper.lastError();
			// An action error restores the collected operations, then propagates so run can store
			// it in lastError.
			if (err != null) {
				execRestoreOperation();
				throw err;
			}
		}
		return lastResult;
	}


	/**
	 * Restores the collected deployment operations from their backups
	 */
	public void execRestoreOperation() {
		// Collections.reverseOrder sorts by DeploymentOperation's natural ordering, highest first,
		// so elements must be Comparable or a ClassCastException results; the stream sort leaves
		// the field's order unchanged.
		this.deploymentOperations.stream().sorted(Collections.reverseOrder())
		                .forEach(x -> {
		                				try {
											x.restore();
										} catch (ProvisioningException e) {
											// A failed restore is only logged; the remaining
											// operations are still restored.
											logger.error("Cannot restore from backup. Reason: " + e.getMessage(), e);
										}
		                });
	}

	
	
	protected void initActions() throws ProvisioningException {
		for (ProvisioningAction action : this.list) {
			
			// initialize the action with a new context
			ProvisioningActionContext context = createContext(action);
			// Each element is an ActionWrapper, so init also stores the context for runActions.
			action.init(context);

		}
	}

	public ProvisioningException lastError() {
		return lastError;
	}
	

	public Object lastResult() {
		return lastResult;
	}

	/**
	 * For example, a lastResult of type Integer with resultType Number is returned cast; with
	 * String it throws IllegalArgumentException; with null resultType an unchecked cast is
	 * returned.
	 */
	public <T> T lastResult(Class<T> resultType) {
		if (lastResult != null) {
			if (resultType != null) {
				if (resultType.isAssignableFrom(lastResult.getClass()))
					return resultType.cast(lastResult);
				throw new IllegalArgumentException(String.format("result of type %s was required, but the value is of type %s.", resultType.getName(), lastResult.getClass().getName()));
			} else {
				return (T) lastResult;
			}
		}
		
		return null;
	}	


	public ProvisioningSession getSession() {
		return this.session;
	}
	
	public void setSession(ProvisioningSession val) {
		this.session = val;
	}
	
	protected ProvisioningActionContext createContext(ProvisioningAction action) {
		
		ProvisioningSession session = getSession();
		if (session == null)
			throw new IllegalStateException("session is null");
		// Each action gets its own context object, but all share this flow's props map.
		return new ContextImpl(getSession(), props);
	}
	
	protected ActionWrapper wrap(ProvisioningAction action) {
		return new ActionWrapper(action);
	}

	
	protected ActionWrapper asWrapper(ProvisioningAction action) {
		// runActions rejects entries that were not wrapped by this class.
		if (!(action instanceof ActionWrapper))
			throw new IllegalArgumentException("the argument action is not of ActionWrapper type");
		return (ActionWrapper) action;
	}

	protected ProvisioningAction unwrap(ProvisioningAction action) {
		ActionWrapper wrapper = asWrapper(action);
		return wrapper.getWrapped();
	}

	/// wrappers functions for delegation
	///
	@Override
	public  boolean add(ProvisioningAction action) {
		return list.add(wrap(action));
	}

	@Override
	public  void add(int index, ProvisioningAction element) {
		list.add(index,  wrap(element));
	}
	
	@Override
	public  boolean addAll(Collection<? extends ProvisioningAction> c) {
		// ArrayList.add always returns true, so every element is wrapped and added.
		for (ProvisioningAction action : c) {
			if (!add(action))
				return false;
		}
		return true;
	}
	
	@Override
	public  boolean addAll(int index, Collection<? extends ProvisioningAction> c) {
		throw new RuntimeException("not implemented");
	}	
	@Override
	public  void clear() {
		list.clear();
	}
	@Override
	public  boolean contains(Object o) {
		// Compares against the stored wrappers; ActionWrapper does not override equals, so an
		// original action is not found here, nor by indexOf, lastIndexOf, removeAll or retainAll.
		return list.contains(o);
	}
	@Override
	public  boolean containsAll(Collection<?> c) {
		return list.containsAll(c);
	}
	@Override
	public  ProvisioningAction get(int index) {
		return list.get(index);
	}
	@Override
	public  int indexOf(Object o) {
		return list.indexOf(o);
	}
	@Override
	public  boolean isEmpty() {
		return list.isEmpty();
	}
	@Override
	public  Iterator<ProvisioningAction> iterator() {
		return list.iterator();
	}
	@Override
	public  int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}
	@Override
	public  ListIterator<ProvisioningAction> listIterator() {
		// Elements inserted through returned iterators or subList views are not wrapped, and
		// runActions then throws IllegalArgumentException for them.
		return list.listIterator();
	}
	@Override
	public  ListIterator<ProvisioningAction> listIterator(int index) {
		return list.listIterator(index);
	}
	@Override
	public   boolean remove(Object o) {
		for (Iterator<ProvisioningAction> it = list.iterator(); it.hasNext();) {
			ProvisioningAction a = it.next();
			// Matches either the wrapper itself or the action it wraps, and removes only the first
			// match.
			if (Objects.equals(o, a) || (a instanceof ActionWrapper && Objects.equals(o, ((ActionWrapper) a).getWrapped()))) {
				it.remove();
				return true;
			}
		}
		return false;
	}
	@Override
	public  ProvisioningAction remove(int index) {
		return list.remove(index);
	}
	@Override
	public  boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}
	@Override
	public  boolean retainAll(Collection<?> c) {
		return list.retainAll(c);
	}
	@Override
	public  ProvisioningAction set(int index, ProvisioningAction element) {
		// Wraps the new element and returns the wrapper it replaced.
		return list.set(index, wrap(element));
	}
	@Override
	public  int size() {
		return list.size();
	}
	@Override
	public  List<ProvisioningAction> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);
	}
	@Override
	public  Object[] toArray() {
		return list.toArray();
	}
	@Override
	public  <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}


}
