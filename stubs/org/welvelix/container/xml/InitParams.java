// Stand-in for the portal container's kernel class: the init params it hands a component, by name.
package org.welvelix.container.xml;

import java.util.HashMap;

public class InitParams extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;
}
