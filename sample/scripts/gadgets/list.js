// Додати гаджет: форми зразка, які можуть бути гаджетом (їх сценарій звертається до FORM лише через setCaption) і яких
// на панелі ще немає; «Зберегти» додає вибрану як <gadget> (ID, text, task) до файла гаджетів користувача
// Добавить гаджет: формы образца, которые могут быть гаджетом (их сценарий обращается к FORM только через setCaption) и
// которых на панели еще нет; «Сохранить» добавляет выбранную как <gadget> (ID, text, task) в файл гаджетов пользователя
var forms = [["desktop.xml", "gDesktop", "Робочий стіл|Рабочий стол"], ["commandsearch.xml", "gSearch", "Пошук команди|Поиск команды"]];
var box = openGadgets();

function main() {
	var present = box.getElementsByTagName("gadget");
	for (var i = 0; i < forms.length; i++) {
		var found = false;
		for (var j = 0; j < present.getLength(); j++)
			found = found || present.item(j).getAttribute("task") == forms[i][0];
		if (!found)
			lstForms.addItem(String(i), App.UR(forms[i][2]));
	}
}

// кнопка «Зберегти»
function save() {
	var key = lstForms.getSelectKey();
	if (key != null) {
		var form = forms[Number(key)], gadget = gadgetsDoc.createElement("gadget");
		gadget.setAttribute("ID", form[1]);
		gadget.setAttribute("text", form[2]);
		gadget.setAttribute("task", form[0]);
		box.appendChild(gadget);
		saveGadgets();
	}
	FORM.close();
}

function escape() {
	FORM.close();
}
