// Stand-in for the portal container's kernel class: one init param holding a string value.
package org.welvelix.container.xml;

public class ValueParam {

  private final String value;

  public ValueParam(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
