// Налаштування панелі гаджетів: атрибути GadgetBox col, autorefresh і refreshperiod (DpXMLDialogBuilder.addGadgetBox)
// у файлі гаджетів; «Зберегти» записує їх у файл гаджетів користувача
// Настройки панели гаджетов: атрибуты GadgetBox col, autorefresh и refreshperiod (DpXMLDialogBuilder.addGadgetBox)
// в файле гаджетов; «Сохранить» записывает их в файл гаджетов пользователя
var box = openGadgets();

function main() {
	edCol.setValue(box.getAttribute("col") == "" ? "1" : box.getAttribute("col"));
	chkRefresh.setValue(box.getAttribute("autorefresh") == "true");
	edPeriod.setValue(box.getAttribute("refreshperiod"));
}

// кнопка «Зберегти»
function save() {
	box.setAttribute("col", String(edCol.getValue()).trim());
	box.setAttribute("autorefresh", String(chkRefresh.getValue() == true));
	box.setAttribute("refreshperiod", String(edPeriod.getValue()).trim());
	saveGadgets();
	FORM.close();
}

function escape() {
	FORM.close();
}
