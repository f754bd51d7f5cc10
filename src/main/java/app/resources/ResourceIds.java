/*
 * Holds three fixed int identifier constants that other code reads by name.
 */
package app.resources;

/** Raw resource identifiers. */
public abstract class ResourceIds {
  public static final int resIdA = 2131820548;
  public static final int resIdB = 2131820902;
  public static final int resIdC = 2131820914;
}
