// Stand-in for thinwire (the ThinWire web UI framework, not served):
// the servlet of a web application: the first request of a session starts a WebApplication
// of the init parameter mainClass; later requests of the session run in it. Nothing is rendered.
package thinwire.render.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		HttpSession session = req.getSession();
		WebApplication app = (WebApplication) session.getAttribute(WebApplication.class.getName());
		try {
			if (app == null) {
				app = new WebApplication(getInitParameter("mainClass"), new String[0]);
				session.setAttribute(WebApplication.class.getName(), app);
				app.start();
			} else
				app.setCurrent();
		} catch (Exception e) {
			throw new ServletException(e);
		}
		res.setContentType("text/plain;charset=UTF-8");
		res.getWriter().println(app.getFrame().getTitle());
	}
}
