package com.dorvifen.data;

/**
 * The groups of the store a comic is listed in. The id is what the groups table stores, the name
 * is what the "groups" array of the catalog plist holds.
 */
public enum Group {
  CATALOG(0, "catalog"),
  FREE_VIM(1, "free_vim"),
  FEATURED(2, "featured"),
  NEW(3, "new");

  private final int id;
  private final String name;

  private Group(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Matches the name ignoring case; an unknown name throws IllegalArgumentException, as valueOf.
   */
  public static Group fromString(String name) {
    for (Group group : values()) {
      if (group.name.equalsIgnoreCase(name)) return group;
    }
    throw new IllegalArgumentException("Unknown group " + name);
  }
}
