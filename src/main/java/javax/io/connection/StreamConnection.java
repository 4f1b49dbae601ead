/*
 * Combines the input and output connection types into one two-way interface, declaring nothing
 * new.
 */
package javax.io.connection;

public interface StreamConnection extends DataInputConnection, DataOutputConnection { }
