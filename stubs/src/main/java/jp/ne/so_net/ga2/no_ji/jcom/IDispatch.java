// Stand-in for jcom (jp.ne.so_net.ga2.no_ji.jcom), the Windows-only Java-COM bridge, which no registry
// serves: a plain stand-in; COM automation is not available, so creating an object fails.
package jp.ne.so_net.ga2.no_ji.jcom;

public class IDispatch {
	public IDispatch(ReleaseManager rm, String progID) {
		throw new UnsupportedOperationException("COM automation is not available: " + progID);
	}
}
