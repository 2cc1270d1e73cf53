/*
 * Starts two service instances, srv and cli, each with the shared probe plus the functions in
 * PROBE, and drives network features between them by calling those functions or sending requests
 * straight to srv. Before start, task scripts that log their own name into the events table are
 * placed in the instances' script folders, and cli gets a cron task file, so tests check that a
 * task ran by counting those rows. The tests share both running instances; the cron test deletes
 * its task so it stops firing.
 */
package org.ixvefen.DebetApp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvefen.messager.IDpSendable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Servers and background jobs between two service instances on loopback: the peer
 * server and client, the document-sync server and client, the task manager, the cron scheduler,
 * the event reminders and mail through GreenMail
 */
public class DpNetIT {

	/**
	 * Functions called by name through DpRuntime.call: broken reads an undefined name to raise a
	 * script error, twice doubles its argument for remote execution, peer drives a DpClient
	 * against the other instance's port and joins its results with |, docServer and docClient
	 * start and reach the document server, putDoc, getDoc, delDoc and lock use the messager on an
	 * INV document, addTask, startScheduler and stopCron reach the task manager and scheduler,
	 * reminder adds an event with its alarm, mail sends and reads back, addOrg adds an ORG
	 * element.
	 */
	static final String PROBE = DpStartIT.PROBE
			+ "function broken() {\n"
			+ "	return noSuchName;\n"
			+ "}\n"
			+ "function twice(x) {\n"
			+ "	return x * 2;\n"
			+ "}\n"
			// DOM nodes called through their interfaces: Rhino 1.7.11 calls the JDK's classes, which Java 17 does not export
			+ "function dom(obj, iface, method, arg) {\n"
			+ "	var c = java.lang.Class.forName('org.w3c.dom.' + iface);\n"
			+ "	return arg == null ? c.getMethod(method).invoke(obj) : c.getMethod(method, java.lang.String).invoke(obj, arg);\n"
			+ "}\n"
			// the client's side of the peer pair: DpClient against the other instance's DpServer
			+ "function peer(port) {\n"
			+ "	var C = Packages.org.ixvefen.DebetApp.net.DpClient;\n"
			+ "	port = Number(port);\n"
			+ "	var c = new C('localhost', port, App), r = [];\n"
			+ "	r.push(c.ping('localhost', port).get('USER'));\n"
			+ "	r.push(c.connect() && c.clientID > 0);\n"
			+ "	var xml = Packages.org.ixvefen.DebetApp.DebetApp.getXMLFromStr('<note text=\"привіт\"/>');\n"
			+ "	r.push(c.putXMLToFile(dom(xml, 'Document', 'getDocumentElement'), 'peer/note.xml'));\n"
			+ "	r.push(dom(c.getXMLFromFile('peer/note.xml'), 'Element', 'getAttribute', 'text'));\n"
			+ "	r.push(C.executeFunctionOnHost('localhost', port, 'twice', [21], 'probe.js'));\n"
			+ "	C.executeCommandOnHost('localhost', port, 'mark_peer.js', 'r', '');\n"
			+ "	r.push(c.disconnect());\n"
			+ "	return r.join('|');\n"
			+ "}\n"
			+ "function docServer(port) {\n"
			+ "	App.setPar('INPORT', port);\n"
			+ "	App.startServer();\n"
			+ "	return String(App.isDocServerRunning());\n"
			+ "}\n"
			+ "function docClient(port) {\n"
			+ "	App.setPar('OUTHOST', 'localhost');\n"
			+ "	App.setPar('OUTPORT', port);\n"
			+ "	return String(App.getMessager().MSG_testServerConnection());\n"
			+ "}\n"
			+ "function putDoc(num) {\n"
			+ "	var doc = App.createObject('INV');\n"
			+ "	doc.setObjectID(App.GetUID());\n"
			+ "	doc.setVar('HNUM', num);\n"
			+ "	doc.setVar('HSUM', new java.math.BigDecimal('12.50'));\n"
			+ "	var m = App.getMessager();\n"
			+ "	return m.MSG_putRemoteObject(doc, 'ADD') ? String(doc.getObjectID()) : 'ERR ' + m.getLastErrorMessage();\n"
			+ "}\n"
			+ "function getDoc(id) {\n"
			+ "	var el = App.getMessager().MSG_getRemoteXMLObject('INV', Number(id));\n"
			+ "	if (el == null)\n"
			+ "		return 'none';\n"
			+ "	var doc = App.createObject('INV');\n"
			+ "	doc.fromXML(el);\n"
			+ "	return doc.getVar('HNUM') + '|' + Number(doc.getVar('HSUM'));\n"
			+ "}\n"
			+ "function delDoc(id) {\n"
			+ "	var doc = App.createObject('INV');\n"
			+ "	doc.setObjectID(Number(id));\n"
			+ "	return String(App.getMessager().MSG_removeRemoteObject(doc));\n"
			+ "}\n"
			+ "function countDocs(id) {\n"
			+ "	return Number(App.getSnap('SELECT COUNT(*) FROM ^docs WHERE fwid = ' + id).item(0));\n"
			+ "}\n"
			+ "function lock(how, id, user) {\n"
			+ "	var m = App.getMessager(), li = null;\n"
			+ "	if (how == 'lock')\n"
			+ "		li = m.MSG_lockRemoteObject('INV', Number(id), user, 'host-' + user);\n"
			+ "	else if (how == 'free')\n"
			+ "		return String(m.MSG_freeRemoteObject('INV', Number(id)));\n"
			+ "	else\n"
			+ "		li = m.MSG_getLockState('INV', Number(id));\n"
			+ "	return li == null ? 'null' : li.getLockState() + '|' + li.getUserName();\n"
			+ "}\n"
			+ "function addTask(cmd) {\n"
			+ "	var tm = App.startTaskManager();\n"
			+ "	var t = tm.getDefaultTask();\n"
			+ "	t.setToUser(App.getUserName());\n"
			+ "	t.setToHost(tm.getHostName());\n"
			+ "	t.setName('probe');\n"
			+ "	t.setTask(cmd, 'r', '');\n"
			+ "	t.setTime(new java.util.Date(new java.util.Date().getTime() + 60000));\n"
			// deleted and added again before its minute, it runs once
			+ "	if (!tm.addTask(t) || !tm.addTask(t, 'DEL')) return 'refused';\n"
			+ "	return tm.addTask(t) ? t.getID() : 'refused';\n"
			+ "}\n"
			+ "function executedTasks() {\n"
			+ "	return String(App.getTaskManager().getTasks(1).keySet());\n"
			+ "}\n"
			+ "function startScheduler() {\n"
			+ "	var s = App.getTaskScheduler();\n"
			+ "	return s.getTask('probe').getCommand() + '|' + s.start();\n"
			+ "}\n"
			+ "function stopCron() {\n"
			+ "	App.getTaskScheduler().deleteTask('probe');\n"
			+ "}\n"
			// an event in an hour with an alarm 15 minutes before it (its repeat interval in hours), in a database of version 12 (the reminders need it)
			+ "function reminder() {\n"
			+ "	App.ExecuteSQL(\"INSERT INTO ^dbversion (fversion, fdate) VALUES ('12.0.0', CURRENT_TIMESTAMP)\");\n"
			+ "	var db = App.getDBManager(), id = App.GetUID();\n"
			+ "	var start = new java.util.Date(new java.util.Date().getTime() + 3600000);\n"
			+ "	var end = new java.util.Date(start.getTime() + 1800000);\n"
			+ "	App.ExecuteSQL('INSERT INTO ^event (fwid, fbdate, fedate, ffullday, fsubject, fconfidence, fnop) VALUES ('\n"
			+ "		+ id + ', ' + db.sqlTo(start, true) + ', ' + db.sqlTo(end, true) + \", 0, 'Нарада', 'PUBLIC', 0)\");\n"
			+ "	App.ExecuteSQL('INSERT INTO ^cal_alarm (fid_doc, fdescription, faction, ftrigger, fduration, frepeat) VALUES ('\n"
			+ "		+ id + \", 'Нарада за 15 хв', 'DISPLAY', '-PT15M', 'PT1H', 0)\");\n"
			+ "	var rem = App.getEventsReminder();\n"
			+ "	rem.start();\n"
			+ "	var s = org.quartz.impl.StdSchedulerFactory.getDefaultScheduler();\n"
			+ "	var names = s.getTriggerNames('dpdoceventsreminder'), r = [names.length];\n"
			+ "	for (var i = 0; i < names.length; i++) {\n"
			+ "		var t = s.getTrigger(names[i], 'dpdoceventsreminder');\n"
			+ "		r.push(Math.round((start.getTime() - t.getStartTime().getTime()) / 60000));\n"
			+ "		r.push(rem.getAlarmByID(names[i]).getDescription());\n"
			+ "	}\n"
			+ "	return r.join('|');\n"
			+ "}\n"
			+ "function mail(smtp, pop3, subject) {\n"
			+ "	App.setPar('SMTPSERVER', 'localhost');\n"
			+ "	App.setPar('SMTPPORT', smtp);\n"
			+ "	App.setPar('POP3SERVER', 'localhost');\n"
			+ "	App.setPar('MAILFOLDERTYPE', 'pop3');\n"
			+ "	App.setPar('LOGIN', 'admin');\n"
			+ "	App.setPar('PASSWORD', 'secret');\n"
			+ "	java.lang.System.setProperty('mail.pop3.port', pop3);\n"
			+ "	var mail = App.createMail(), msg = mail.createMessage();\n"
			+ "	msg.setFrom('admin@localhost');\n"
			+ "	msg.setRecipients('TO', 'admin@localhost');\n"
			+ "	msg.setSubject(subject);\n"
			+ "	msg.setText('Debet Plus');\n"
			+ "	mail.send(msg);\n"
			+ "	var msgs = mail.getMessages(), r = [];\n"
			+ "	for (var i = 0; i < msgs.length; i++)\n"
			+ "		r.push(msgs[i].getSubject() + ':' + String(msgs[i].getContent()).trim());\n"
			+ "	mail.close();\n"
			// a message with an attachment: its part found by the file name, none for another name
			+ "	var mp = mail.createMultiPart(), att = mail.createBodyPart();\n"
			+ "	att.setText('Debet Plus');\n"
			+ "	att.setFileName('a.txt');\n"
			+ "	mp.addBodyPart(att);\n"
			+ "	msg.setContent(mp);\n"
			+ "	r.push(mail.getBodyPart(msg.getMimeMessage(), 'a.txt') == att, mail.getBodyPart(msg.getMimeMessage(), 'b.txt'));\n"
			+ "	return r.join('|');\n"
			+ "}\n"
			// another base added to the organisation list in memory, with the folder of its files
			+ "function addOrg(id, dir) {\n"
			+ "	var E = java.lang.Class.forName('org.w3c.dom.Element'), N = java.lang.Class.forName('org.w3c.dom.Node'), S = java.lang.String;\n"
			+ "	var doc = App.getOrgManager().getOrgDoc(), org = dom(doc, 'Document', 'createElement', 'ORG');\n"
			+ "	E.getMethod('setAttribute', S, S).invoke(org, 'ID', id);\n"
			+ "	E.getMethod('setAttribute', S, S).invoke(org, 'DOCPARPATH', dir);\n"
			+ "	N.getMethod('appendChild', N).invoke(dom(doc, 'Document', 'getDocumentElement'), org);\n"
			+ "	return App.getOrgManager().getOrgPath(Number(id));\n"
			+ "}\n";

	/**
	 * srv serves peer requests, documents, reminders and mail; cli acts as the client and runs the
	 * task manager and the cron scheduler.
	 */
	static DpRuntime srv, cli;

	/** a task script that leaves its name in the event journal */
	static void mark(DpRuntime rt, String name) throws Exception {
		// The script inserts one events row whose ftask is the script's own name, the value the
		// tests count by.
		Files.write(new File(rt.work, "scripts/" + name).toPath(), ("function main() {\n"
				+ "	App.ExecuteSQL(\"INSERT INTO ^events (fhost, fuser, ftype, ftask, ftask_type, fparam, frem, ftime)"
				+ " VALUES ('localhost', 'admin', 'TASK', '" + name + "', 'r', '', '', CURRENT_TIMESTAMP)\");\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls twice a second until a nonzero count or seconds × 2 tries, so 30 seconds gives up to
	 * 60 calls; 0 means the task never ran.
	 */
	static double waitEvents(DpRuntime rt, String task, int seconds) throws Exception {
		double count = 0;
		for (int i = 0; i < seconds * 2 && count == 0; i++, Thread.sleep(500))
			count = Double.parseDouble(rt.call("countEvents", task));
		return count;
	}

	@BeforeClass
	public static void start() throws Exception {
		srv = new DpRuntime().probe(PROBE);
		cli = new DpRuntime().probe(PROBE);
		mark(srv, "mark_peer.js");
		mark(cli, "mark_tm.js");
		mark(cli, "mark_cron.js");
		File tasks = new File(cli.settings(), "admin/tasks");
		tasks.mkdirs();
		// The cron pattern's first field is seconds, so 0/2 fires every 2 seconds; the ID probe is
		// what startScheduler and stopCron look up.
		Files.write(new File(tasks, "scheduledTask.xml").toPath(), ("<tasks><task ID=\"probe\" command=\"mark_cron.js\""
				+ " type=\"r\" param=\"\" cronPattern=\"0/2 * * * * ?\"/></tasks>").getBytes(StandardCharsets.UTF_8));
		// Both instances are started before either is awaited, so their start-ups overlap.
		srv.start("org.ixvefen.DebetApp.service", "user=admin", "password=admin");
		cli.start("org.ixvefen.DebetApp.service", "user=admin", "password=admin");
		srv.waitReady();
		cli.waitReady();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Either may be null when start failed before creating it.
		if (srv != null)
			srv.close();
		if (cli != null)
			cli.close();
	}

	@Test
	public void peerClientPingsConnectsStoresFetchesAndRunsOnTheOtherInstance() throws Exception {
		// Expected: the peer's USER admin from ping, connect with a positive client id, the note
		// stored and read back, twice(21) as 42.0, and disconnect true.
		assertEquals(cli.console(), "admin|true|true|привіт|42.0|true", cli.call("peer", String.valueOf(srv.port)));
		assertTrue(new File(srv.work, "peer/note.xml").isFile());
		// mark_peer.js, sent from cli, must run on srv exactly once.
		assertEquals(srv.console(), 1, waitEvents(srv, "mark_peer.js", 30), 0);
	}

	@Test
	public void peerServerCreatesAFolderAndAnswersErrors() throws Exception {
		assertEquals("OK", srv.send("PUT", "<DIR/>", "QUERY", "CREATEDIR", "DIR", "peer/new").getType());
		assertTrue(new File(srv.work, "peer/new").isDirectory());
		// Client id 77 was never connected, so the server refuses with NOCONNECTION.
		IDpSendable ret = srv.send("GET", "<FILE/>", "QUERY", "XML", "FILE", "DpMenu.xml", "CLIENTID", "77");
		assertEquals("ERR", ret.getType());
		assertEquals("NOCONNECTION", ret.getAttribute("ERR"));
		// An unknown QUERY, a missing function and a function that throws each come back as ERR;
		// ready answering afterwards shows the service survived them.
		ret = srv.send("PUT", "<X/>", "QUERY", "NOSUCH");
		assertEquals("ERR", ret.getType());
		assertEquals("ERR", srv.send("EXEC", "<function><params/></function>", "QUERY", "FUNCTION", "FUNCNAME", "nosuch").getType());
		assertEquals("ERR", srv.send("EXEC", "<function><params/></function>", "QUERY", "FUNCTION", "FUNCNAME", "broken", "INCLUDE", "probe.js").getType());
		assertEquals("a script error does not stop the service", "1.0", srv.call("ready"));

		// an org file of the base that the client names
		File org2 = new File(srv.work, "org2");
		org2.mkdirs();
		Files.write(new File(org2, "n.xml").toPath(), "<n org=\"2\"/>".getBytes(StandardCharsets.UTF_8));
		// The path comes back as the folder with a trailing slash.
		assertEquals(org2.getAbsolutePath() + "/", srv.call("addOrg", "2", org2.getAbsolutePath()));
		// A fresh connection supplies the client id the org-file request needs; ORGID 2 points it
		// at the folder added above.
		String id = srv.send("PUT", "<CONNECT/>", "QUERY", "CONNECT", "USER", "admin", "PASSWORD", "").getAttribute("CLIENTID");
		ret = srv.send("GET", "<FILE/>", "QUERY", "XML", "FILE", "n.xml", "TYPEFILE", "ORGFILE", "ORGID", "2", "CLIENTID", id);
		assertEquals(1, ret.getContent().getElementsByTagName("n").getLength());
	}

	@Test
	public void documentPutByOneInstanceIsGotLockedAndRemovedThroughTheOther() throws Exception {
		int port = DpRuntime.freePort();
		assertEquals(srv.console(), "true", srv.call("docServer", String.valueOf(port)));
		assertEquals(cli.console(), "true", cli.call("docClient", String.valueOf(port)));
		String id = cli.call("putDoc", "N-7");
		assertTrue(id, id.matches("\\d+"));
		// HSUM stored as 12.50 reads back as the number 12.5.
		assertEquals("N-7|12.5", cli.call("getDoc", id));

		// Locking as bob gives state 1 with that user; after free the state is 0 and the user
		// empty.
		assertEquals("1|bob", cli.call("lock", "lock", id, "bob"));
		assertEquals("1|bob", cli.call("lock", "state", id, ""));
		assertEquals("true", cli.call("lock", "free", id, ""));
		assertEquals("0|", cli.call("lock", "state", id, ""));

		// The document row lives in srv's database, so it is counted there before and after cli
		// removes it.
		assertEquals("1.0", srv.call("countDocs", id));
		assertEquals("true", cli.call("delDoc", id));
		assertEquals("0.0", srv.call("countDocs", id));
	}

	@Test
	public void taskAddedToTheTaskManagerRunsInItsMinute() throws Exception {
		String id = cli.call("addTask", "mark_tm.js");
		assertTrue(id, id.matches("\\d+"));
		// The task is due a minute ahead, so nothing has run yet; the wait below allows up to 100
		// seconds.
		assertEquals(0, Double.parseDouble(cli.call("countEvents", "mark_tm.js")), 0);
		assertEquals(cli.console(), 1, waitEvents(cli, "mark_tm.js", 100), 0);
		assertEquals("[" + id + "]", cli.call("executedTasks"));
		assertTrue(new String(Files.readAllBytes(new File(cli.settings(), "admin/tasks/executedTask.xml").toPath()),
				StandardCharsets.UTF_8).contains("ID=\"" + id + "\""));
		// Still 1: the add, delete and re-add before the due time left a single run, whose id
		// alone is in executedTask.xml.
		assertEquals(1, Double.parseDouble(cli.call("countEvents", "mark_tm.js")), 0);
	}

	@Test
	public void cronTaskOfTheSchedulerFires() throws Exception {
		// The scheduler finds the probe task written into scheduledTask.xml before start, and
		// start returns true.
		assertEquals("mark_cron.js|true", cli.call("startScheduler"));
		assertTrue(cli.console(), waitEvents(cli, "mark_cron.js", 20) > 0);
		// Deleting the task stops it from firing during later tests.
		cli.call("stopCron");
	}

	@Test
	public void reminderSchedulesTheAlarmOfAnEventRow() throws Exception {
		// One trigger in group dpdoceventsreminder, starting 15 minutes before the event as the
		// alarm's -PT15M gives, carrying the alarm's description.
		assertEquals(srv.console(), "1|15|Нарада за 15 хв", srv.call("reminder"));
	}

	@Test
	public void mailSentIsReadBack() throws Exception {
		// SMTP and POP3 on free loopback ports; the GreenMail user admin with password secret
		// matches the LOGIN and PASSWORD that mail sets.
		ServerSetup smtp = new ServerSetup(DpRuntime.freePort(), "localhost", ServerSetup.PROTOCOL_SMTP);
		ServerSetup pop3 = new ServerSetup(DpRuntime.freePort(), "localhost", ServerSetup.PROTOCOL_POP3);
		GreenMail mail = new GreenMail(new ServerSetup[] { smtp, pop3 });
		mail.setUser("admin@localhost", "admin", "secret");
		mail.start();
		try {
			// Expected: the read-back subject and trimmed body, true for the attachment found as
			// a.txt, then an empty field because the b.txt lookup gives null, which join renders
			// as empty.
			assertEquals(srv.console(), "Звіт:Debet Plus|true|",
					srv.call("mail", String.valueOf(smtp.getPort()), String.valueOf(pop3.getPort()), "Звіт"));
			assertEquals(1, mail.getReceivedMessages().length);
		} finally {
			// Stopped in finally so the ports are freed even when an assertion fails.
			mail.stop();
		}
	}
}
