// Робочий стіл: значки задач зразка, подвійний клік (Enter) запускає задачу, як її пункт меню
// Рабочий стол: значки задач образца, двойной клик (Enter) запускает задачу, как ее пункт меню
var tasks = [
	["r", "hello.js", "Привітання|Приветствие", "lamp.gif"],
	["d", "sample_form.xml", "Клієнт|Клиент", "edit.gif"],
	["l", "sample_list.js", "Клієнти|Клиенты", "fldrarch.gif"]
];

function main() {
	for (var i = 0; i < tasks.length; i++)
		desk.addItem(App.getAppPlugLoc() + "icons/" + tasks[i][3], App.UR(tasks[i][2])).setData(tasks[i]);
	desk.setSelectionHandler(this, "onOpen");
}

function onOpen(item) {
	if (item != null)
		App.getMenuManager().execute(item.getData()[0], item.getData()[1], "");
}
