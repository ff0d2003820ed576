/*
 * Builds a tree from a ByteReader in depth-first order. Each node holds a fixed number of child
 * slots and parent slots. readNode reads a type byte. Type 0 gives a node with no code and no
 * parent slots, and type 1 gives a coded node with one parent slot. Type 2 reuses a node from the
 * shared array and reads no children. Any other type gives an uncoded node with one parent slot.
 * Each child read is placed in the first empty child slot, and its parent goes into the child's
 * first empty parent slot.
 */
package unnamed;

public class TreeNode {
   public final byte type;
   public final short code;
   private final TreeNode[] children;
   private final TreeNode[] parents;

   /**
    * A count of zero or less leaves that array null; with parentCount 0 the clearing loop does not
    * run.
    */
   public TreeNode(byte type, short code, short childCount, short parentCount) {
      this.type = type;
      this.code = code;
      if (childCount > 0) {
         this.children = new TreeNode[childCount];
      } else {
         this.children = null;
      }

      if (parentCount > 0) {
         this.parents = new TreeNode[parentCount];
      } else {
         this.parents = null;
      }

      for(int i = 0; i < parentCount; ++i) {
         this.parents[i] = null;
      }

   }

   // Always has a single parent slot; the last argument is ignored.
   private TreeNode(byte type, short childCount, short parentHint) {
      this.type = type;
      this.code = -1;
      if (childCount > 0) {
         this.children = new TreeNode[childCount];
      } else {
         this.children = null;
      }

      this.parents = new TreeNode[1];

      for(int i = 0; i < 1; ++i) {
         this.parents[i] = null;
      }

   }

   /**
    * Returns null when there are no parent slots, otherwise a new array holding only the filled
    * slots in slot order: slots [A, empty] give [A].
    */
   public final TreeNode[] getParents() {
      if (this.parents == null) {
         return null;
      } else {
         int count = 0;

         for(int i = 0; i < this.parents.length; ++i) {
            if (this.parents[i] != null) {
               ++count;
            }
         }

         TreeNode[] result = new TreeNode[count];
         int next = 0;

         for(int i = 0; i < this.parents.length; ++i) {
            if (this.parents[i] != null) {
               result[next] = this.parents[i];
               ++next;
            }
         }

         return result;
      }
   }

   public final TreeNode[] getChildren() {
      // Returns the internal array, not a copy, and null when the node was made with no children.
      return this.children;
   }

   public static TreeNode readNode(NamedEntry[] shared, ByteReader reader) {
      byte type;
      short childCount = 0;
      TreeNode node;
      // Type 0 has no parent slots, so when attached as a child it keeps no link back to its
      // parent.
      if ((type = reader.readByte()) == 0) {
         childCount = reader.readShort();
         node = new TreeNode(type, (short)-1, childCount, (short)0);
      } else if (type == 1) {
         short code = reader.readShort();
         childCount = reader.readShort();
         node = new TreeNode(type, code, childCount, (short)1);
      } else {
         TreeNode sharedNode;
         if (type == 2) {
            // Reference to an already known node; it brings no children of its own.
            short sharedIndex = reader.readShort();
            // The second short of a reference is read and dropped, keeping the reader on the next
            // record.
            reader.readShort();
            // An index outside the shared array throws ArrayIndexOutOfBoundsException.
            sharedNode = shared[sharedIndex];
            node = sharedNode;
         } else {
            childCount = reader.readShort();
            node = new TreeNode(type, childCount, (short)1);
         }
      }

      // Children are read recursively, so each child's whole subtree comes before the next
      // sibling.
      for(int i = 0; i < childCount; ++i) {
         TreeNode child = readNode(shared, reader);
         TreeNode parent = node;
         if (node.children != null) {
            for(int slot = 0; slot < parent.children.length; ++slot) {
               if (parent.children[slot] == null) {
                  parent.children[slot] = child;
                  // A reused shared node whose one parent slot is already filled keeps its first
                  // parent; the new parent is not recorded.
                  if (child.parents != null) {
                     for(int parentSlot = 0; parentSlot < child.parents.length; ++parentSlot) {
                        if (child.parents[parentSlot] == null) {
                           child.parents[parentSlot] = parent;
                           break;
                        }
                     }
                  }
                  break;
               }
            }
         }
      }

      return node;
   }
}
