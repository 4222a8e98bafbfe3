/* Stand-in for Realm's base class of stored objects. */
package io.realm;

/**
 * Lacks Realm's isValid, isManaged and deleteFromRealm.
 */
public abstract class RealmObject {}
