// Web page task: /debetserv?task=web/page.js after the login (task=auth).
// servletReq and servletRes are the HTTP request and response of the call.
function main() {
	var out = servletRes.getWriter();
	out.println("<head><title>Debet Plus</title></head>");
	out.println("<body><h1>Debet Plus</h1><p id=\"login\">" + servletReq.getSession().getAttribute("login") + "</p></body></html>");
}
