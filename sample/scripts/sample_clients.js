// Клієнти зразка (файл clients.csv робочого каталогу: назва;вид;дата;діючий)
// Клиенты образца (файл clients.csv рабочего каталога: название;вид;дата;действующий)
var App = Task.getSys();

var sClientsFile = Task.getSys().getWrkDir() + "clients.csv";

// таблиця в пам'яті з рядками файлу
function readClients() {
	var tbl = Task.getSys().createObjectTable();
	var f = new java.io.File(sClientsFile);
	if (!f.exists())
		return tbl;
	var rd = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"));
	var n = 0, line;
	while ((line = rd.readLine()) != null) {
		var a = String(line).split(";");
		if (a.length < 4)
			continue;
		tbl.AddNew();
		tbl.setValue("ID", ++n);
		tbl.setValue("FNAME", a[0]);
		tbl.setValue("FKIND", a[1]);
		tbl.setValue("FDATE", a[2]);
		tbl.setValue("FACTIVE", a[3]);
		tbl.Update();
	}
	rd.close();
	tbl.MoveFirst();
	return tbl;
}

function addClient(sName, nKind, sDate, bActive) {
	var wr = new java.io.OutputStreamWriter(new java.io.FileOutputStream(sClientsFile, true), "UTF-8");
	wr.write(sName + ";" + nKind + ";" + sDate + ";" + (bActive ? 1 : 0) + "\n");
	wr.close();
}
