// Гаджети (на старті, якщо задано параметр SHOW_GADGETS): вид з панеллю гаджетів gadgets.xml;
// панель перебудовується з файлу, який вона читає першим (DpGadgetBox.getXmlFile), - збережених гаджетів користувача
// Гаджеты (на старте, если задан параметр SHOW_GADGETS): вид с панелью гаджетов gadgets.xml;
// панель перестраивается из файла, который она читает первым (DpGadgetBox.getXmlFile), - сохранённых гаджетов пользователя
function main() {
	App.showView("gadgets", "gadgets/gadgets.xml", null);
	App.getView("gadgets").getDialogBuilder().getControlMap().get("box").rebuild();
}
