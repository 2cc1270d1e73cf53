// Задача из меню: приветствие пользователя и отметка в журнале событий
function main() {
	App.ExecuteSQL("INSERT INTO ^events (fhost, fuser, ftype, ftask, ftask_type, fparam, frem, ftime) VALUES ("
		+ "'localhost', '" + App.getUserName() + "', 'TASK', 'hello.js', 'r', '', 'hello', CURRENT_TIMESTAMP)");
	if (!App.isService())
		App.alert("Debet Plus: " + App.getUserName());
}
