/*
 * Flattens a MibNode tree depth-first into a singly linked chain of its end nodes, setting each
 * node's higher link on the way. The constructor does the whole walk, using the shared current
 * field as its cursor, and getHead returns the first end node.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

class BuildSequence{

	private MibNode head = null;
	private MibNode tail = null;

	private MibNode current;

	BuildSequence(MibNode root) {
		current = root;

		linkNode(null);
	}
	
	private void linkList(List<MibNode> list, MibNode parent) {
		Iterator<MibNode> iter = list.iterator();

		while (iter.hasNext()) {
			current = iter.next();
			current.setHigher(parent);
			linkNode(parent );
		}
	}

	/**
	 * A plain MIB node descends to its lower node, and a list recurses over each child. An end
	 * node is appended at tail, and the first one becomes head.
	 */
	private void linkNode(MibNode parent) {
		if (current.isMibNode()) {
			MibNode currentNode = current;

			current = currentNode.getLower();
			current.setHigher(currentNode);

			linkNode(currentNode);
		} else if (current.isList()) {
			linkList(current.getList(), current);
		} else if (current.isEndNode()) {
			if (tail == null) {
				head = current;
			} else {
				tail.setNext(current);
			}

			tail = current;
		}

	}

	public MibNode getHead() { return head; }
}
