// Форма зразка: поля клієнта, список клієнтів у гріді та дерево за видами; OK додає клієнта
// Форма образца: поля клиента, список клиентов в гриде и дерево по видам; OK добавляет клиента
Task.include("sample_clients.js");

function main() {
	edName.setValue("");
	cbKind.setValue(1);
	chkActive.setValue(true);
	dtDate.setValue(new java.util.Date());
	btnToday.buttonHandler(this, "onToday");
	FORM.setValid(edName, this, "checkName");

	var tbl = readClients();
	grid.setTable(tbl);
	grid.build();
	treeKinds.addItem("", "1", App.UR("Покупці|Покупатели"));
	treeKinds.addItem("", "2", App.UR("Постачальники|Поставщики"));
	for (var ok = tbl.MoveFirst(); ok; ok = tbl.MoveNext())
		treeKinds.addItem(String(tbl.getValue("FKIND")), "c" + tbl.getValue("ID"), tbl.getValue("FNAME"));
}

function onToday(btn) {
	dtDate.setValue(new java.util.Date());
}

// помилка, яку перевіряє форма: назва не задана
function checkName(ctrl) {
	if (String(edName.getValue()).trim() == "") {
		App.alert(App.UR("Не задано назву клієнта|Не задано название клиента"));
		return false;
	}
	return true;
}

// кнопка OK
function save() {
	if (!checkName(edName))
		return;
	var sDate = new java.text.SimpleDateFormat("dd.MM.yyyy").format(dtDate.getValue());
	addClient(String(edName.getValue()).trim(), cbKind.getValue(), sDate, chkActive.getValue() == true);
	FORM.close();
}
