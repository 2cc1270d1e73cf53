// Вспомогательные функции задач и консоли JavaScript
// Допоміжні функції задач і консолі JavaScript

// выполнить SQL-команду текущей базы
function ExecuteSQL(sql) {
	return Task.getSys().ExecuteSQL(sql);
}

// показать результат запроса списком (задача sys/browse.js)
function browse(sql) {
	var task = new Packages.org.ixvefen.DebetApp.DpTask(Task.getSys());
	task.setPar(sql);
	task.runTask("l", "sys/browse.js");
}
