// Список строк запроса (extPar - текст запроса), открывается функцией browse
function main() {
	var tbl = Task.getSys().OpenTable("s", String(extPar));
	Task.setCaption(String(extPar));
	for (var i = 1; i <= tbl.fieldCount(); i++)
		grid.FieldEx(tbl.getFieldInfo(i).getName(), tbl.getFieldInfo(i).getName(), 15);
	grid.setTable(tbl);
	grid.build();
}
