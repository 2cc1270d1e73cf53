// Перевірка бази після підключення (DebetApp.checkBase, далі програма порівнює версії бази та програми):
// таблиці структури dbstru.xml, яких у базі немає
// Проверка базы после подключения (DebetApp.checkBase, дальше программа сравнивает версии базы и программы):
// таблицы структуры dbstru.xml, которых в базе нет

function main() {
	var tables = App.getDBManager().getSTRUTables(), missing = [];
	for (var i = 0; i < tables.length; i++)
		if (!App.isTable("^" + tables[i].table))
			missing.push(tables[i].table);
	if (missing.length > 0)
		App.alert(App.UR("У базі немає таблиць структури|В базе нет таблиц структуры") + ": " + missing.join(", "), 1);
}
