// Stand-in for jcom (jp.ne.so_net.ga2.no_ji.jcom), the Windows-only Java-COM bridge, which no registry
// serves: a plain stand-in; it holds no COM objects, so there is nothing to release.
package jp.ne.so_net.ga2.no_ji.jcom;

public class ReleaseManager {
	public void release() {
	}
}
