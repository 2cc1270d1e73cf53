/*
 * Gates every GET and POST behind a session login before handing the request to the application's
 * task handler. A request with task=auth, or one whose session lacks the "auth" attribute, goes to
 * login. login either checks the submitted credentials through DebetApp.loadAccess or prints a
 * form that posts back with task=auth. Logged-in requests with a non-empty task get an opening
 * html tag and are passed to the servlet handler.
 */
package org.ixvefen.DebetApp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * Servlet implementation class DebetServlet 
 */
public class DebetServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public DebetServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		execute(req, res);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		execute(req, res);
	}
	
	/**
	 * Реальное выполнение
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void execute(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Set before any getWriter call, so the writer encodes the Cyrillic form and task output
		// as UTF-8.
		res.setContentType("text/html;charset=UTF-8");
		res.setCharacterEncoding("UTF-8");

		String sTask = req.getParameter("task");

		if (sTask != null && sTask.equals("auth")) {
			login(req, res);
			return;
		}
		// getSession() creates a session when none exists, so a first visit yields a new session
		// without "auth" and lands on the form.
		Object obj = req.getSession().getAttribute("auth");

		if (obj == null) {
			login(req, res);
			return;
		}

        // A logged-in request with a missing or empty task writes nothing to the body.
        if (sTask != null && !sTask.equals("")) {
          PrintWriter out = res.getWriter();       	
          out.println("<html>"); 

          // The handler writes into the same response, after the "<html>" already printed above.
          DebetApp.getDefault().createServletHandler().executeWebGet(req, res, sTask);
          
          return;
        }

		
	}
	
	/**
	 * Метод для ввода пароля
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public void login(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String sTask = req.getParameter("task");
		
		if (sTask != null && sTask.equals("auth")) {
			String sLogin = req.getParameter("login");
			String sPassw = req.getParameter("password");

			boolean loggedIn = DebetApp.getDefault().loadAccess(sLogin, sPassw);

			if (loggedIn) {
				// Dropping the old session makes login start a new session rather than reuse the
				// pre-login one.
				HttpSession oldSession = req.getSession(false);
				if (oldSession != null) {
					oldSession.invalidate();
				}
				req.getSession(true).setAttribute("auth", "true");
				req.getSession().setAttribute("login", sLogin);
				return;
			}
			else {
				// A failed login prints only this message, without the form.
				res.getWriter().println("incorect login or password");
				return;
			}
		}

		// The hidden task=auth field routes the submission back through execute into the
		// credential check above.
		String s = " <head>  <title>Дебет плюс</title>  </head>  <body>  <form method=\"POST\" action=\"debetserv\">  <table>  <tr><td>Користувач|Пользователь</td><td><input type=\"text\" name=\"login\"></td></tr> <td>Пароль</td><td><input type=\"password\" name=\"password\"></td><tr></table> <input type=\"hidden\" name=\"task\" value=\"auth\"> <input type=\"submit\"> </form> </body> ";

		res.getWriter().println(s);
	}
	
	
}
