// Stand-in for thinwire (the ThinWire web UI framework, not served):
// a list that tells each element added to it who holds it.
package thinwire.ui;

import java.util.ArrayList;

abstract class ChildList<T> extends ArrayList<T> {
	abstract void adopt(T child);

	@Override
	public boolean add(T child) { adopt(child); return super.add(child); }

	@Override
	public void add(int index, T child) { adopt(child); super.add(index, child); }
}
