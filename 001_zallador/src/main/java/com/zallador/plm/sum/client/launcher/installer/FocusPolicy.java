/*
 * Keeps focus order as an explicit list of components in the order they were added, wrapping
 * around at both ends. The container argument is ignored throughout.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

public class FocusPolicy extends FocusTraversalPolicy {
        
    private List<Component> components = new ArrayList<Component>();
	private Component defaultComponent;
	
    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        // The list must be non-empty. A component not in the list gives index -1, so the first
        // component follows it; duplicates resolve to their first occurrence.
        return components.get((components.indexOf(aComponent) + 1) % components.size());
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        int i = components.indexOf(aComponent);
        // Going back from the first component wraps to the last.
        if(i == 0){
        	i = components.size() - 1;
        } else {
        	i--;
        }
        return components.get(i);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
        return components.get(0);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
        return components.get(components.size() - 1);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        // Null until setDefault is called.
        return defaultComponent;
    }

	public void add(Component component) {
		components.add(component);
	}

	public void setDefault(Component defaultComponent) {
		this.defaultComponent = defaultComponent;
	}

	public void add(List<Component> componentList) {
		components.addAll(componentList);
	}

}
