/*
 * Empty marker interface in the store package that declares no methods.
 */
package javax.a.store;

public interface StoreMarker {

}
