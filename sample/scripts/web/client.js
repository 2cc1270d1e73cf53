// Картка клієнта веб-робочого столу: OK додає клієнта до списку зразка
// Карточка клиента веб-рабочего стола: OK добавляет клиента в список образца
Task.include("sample_clients.js");

function main() {
	dtDate.setValue(new java.util.Date());
	chkActive.setValue(true);
}

// кнопка OK
function save() {
	var sName = String(edName.getValue()).trim();
	if (sName == "")
		return;
	var sDate = new java.text.SimpleDateFormat("dd.MM.yyyy").format(dtDate.getValue());
	addClient(sName, cbKind.getValue(), sDate, chkActive.getValue() == true);
	FORM.close();
}
