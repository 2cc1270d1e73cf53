// Список клієнтів зразка у редакторі-гріді (задача типу "l")
// Список клиентов образца в редакторе-гриде (задача типа "l")
Task.include("sample_clients.js");

function main() {
	Task.setCaption(App.UR("Клієнти|Клиенты"));
	grid.FieldEx("FNAME", "Назва|Название", 30);
	grid.FieldEx("FKIND", "Вид|Вид", 6);
	grid.FieldEx("FDATE", "Дата|Дата", 10);
	grid.FieldEx("FACTIVE", "Діючий|Действующий", 6);
	grid.setTable(readClients());
	grid.build();
}
