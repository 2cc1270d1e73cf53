// Файл гаджетів, який панель читає першим (DpGadgetBox.getXmlFile), - панелі виду гаджетів (gadgets/showgadgets.js);
// зміни записуються у файл користувача, як при закритті гаджета (DpGadget.saveXML)
// Файл гаджетов, который панель читает первым (DpGadgetBox.getXmlFile), - панели вида гаджетов (gadgets/showgadgets.js);
// изменения записываются в файл пользователя, как при закрытии гаджета (DpGadget.saveXML)
var gadgetsDoc = null;

function openGadgets() {
	gadgetsDoc = App.openXmlFile(App.getView("gadgets").getDialogBuilder().getControlMap().get("box").getXmlFile());
	return gadgetsDoc.getElementsByTagName("GadgetBox").item(0);
}

function saveGadgets() {
	App.saveXml(gadgetsDoc, App.getUserDirectory() + "gadgets.xml");
}
