// Включается в каждую задачу
var App = Task.getSys();

function onExitTask() {
}

function getPar(name) {
	return App.getPar(name);
}

function toScrObj(obj) {
	return obj;
}
