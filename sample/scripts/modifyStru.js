// Зміна структури бази: структура dbstru.xml перечитується (App.reloadDBStru), її таблиці, яких у базі немає,
// показано списком; «Зберегти» створює їх за шаблонами структури
// Изменение структуры базы: структура dbstru.xml перечитывается (App.reloadDBStru), ее таблицы, которых в базе нет,
// показаны списком; «Сохранить» создает их по шаблонам структуры
var missing = [];

function main() {
	App.reloadDBStru();
	var tables = App.getStruTables();
	for (var i = 0; i < tables.length; i++)
		if (!App.isTable("^" + tables[i].table)) {
			missing.push(tables[i]);
			lstTables.addItem(String(tables[i].table), tables[i].table + " - " + tables[i].rem);
		}
	if (missing.length == 0)
		lblInfo.setText(App.UR("Усі таблиці структури є в базі|Все таблицы структуры есть в базе"));
}

// кнопка «Зберегти»
function save() {
	for (var i = 0; i < missing.length; i++)
		App.CreateTable("^" + missing[i].table, missing[i].pattern, "");
	FORM.close();
}

function escape() {
	FORM.close();
}
