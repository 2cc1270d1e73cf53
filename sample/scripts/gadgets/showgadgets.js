// Гаджети (на старті, якщо задано параметр SHOW_GADGETS): вид з панеллю гаджетів gadgets.xml
// Гаджеты (на старте, если задан параметр SHOW_GADGETS): вид с панелью гаджетов gadgets.xml
function main() {
	App.showView("gadgets", "gadgets/gadgets.xml", null);
}
