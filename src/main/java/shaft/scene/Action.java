/*
 * One drawing step held by Actor: type, data, offset, param.
 */
package shaft.scene;

class Action {
   Object data;
   byte type;
   int x;
   int y;
   int param;
}
