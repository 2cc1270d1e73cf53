// Друк клієнтів зразка: звіт Jasper rpt/clients.jrxml, шаблони Calc rpt/clients.xls і Writer rpt/clients.odt
// Печать клиентов образца: отчёт Jasper rpt/clients.jrxml, шаблоны Calc rpt/clients.xls и Writer rpt/clients.odt
Task.include("sample_clients.js");

// об'єкт друку: вирази шаблонів (title, count, поля рядка FNAME, FKIND, FDATE, FACTIVE) над таблицею клієнтів
function ClientsPrint() {
	this.tbl = readClients();
	this.title = App.UR("Клієнти|Клиенты");
	this.count = this.tbl.getRowCount();
	this.started = false;
}

ClientsPrint.prototype.setField = function(expr, fld) {
	if (fld != null)
		expr = fld.getDescription() != null ? fld.getDescription() : fld.getName();
	var row = {};
	var names = ["FNAME", "FKIND", "FDATE", "FACTIVE"];
	for (var i = 0; i < names.length && !this.tbl.isEOF(); i++)
		row[names[i]] = String(this.tbl.getValue(names[i]));
	with (this) with (row) return eval(String(expr));
};

ClientsPrint.prototype.next = function() {
	var ok = this.started ? this.tbl.MoveNext() : this.tbl.MoveFirst();
	this.started = true;
	return ok;
};

ClientsPrint.prototype.first = function() {
	this.started = false;
};

ClientsPrint.prototype.getRTable = function(alias) {
	return this.tbl;
};

ClientsPrint.prototype.setActiveRTableAlias = function(alias) {
};

// звіт Jasper: перегляд або файл PDF (sFile)
function printReport(sFile) {
	var prn = App.getJRPrinter();
	prn.setFormFile(App.getWrkDir() + "rpt/clients.jrxml");
	prn.setPrintObj(new ClientsPrint());
	setOutput(prn, sFile);
	prn.print();
}

// шаблон LibreOffice (sType "scalc" - clients.xls, інакше clients.odt): перегляд або файл XLS/DOC (sFile)
function printOffice(sType, sFile) {
	var prn = App.getOfficePrinter(sType);
	prn.setFormFile(App.getWrkDir() + "rpt/clients." + (sType == "scalc" ? "xls" : "odt"));
	prn.setPrintObj(new ClientsPrint());
	setOutput(prn, sFile);
	prn.print();
}

function setOutput(prn, sFile) {
	prn.setPreview(sFile == null);
	prn.setPrint(false);
	prn.setSave(sFile != null);
	if (sFile != null)
		prn.setSaveFile(sFile);
}

function main() {
	printReport(null);
}
