// Файл гаджетів, який панель читає першим (DpGadgetBox.getXmlFile): користувача, userData робочого каталогу або зразка;
// зміни записуються у файл користувача, як при закритті гаджета (DpGadget.saveXML)
// Файл гаджетов, который панель читает первым (DpGadgetBox.getXmlFile): пользователя, userData рабочего каталога или образца;
// изменения записываются в файл пользователя, как при закрытии гаджета (DpGadget.saveXML)
var gadgetsDoc = null;

function openGadgets() {
	var files = [App.getUserDirectory() + "gadgets.xml", App.getWrkDir() + "userData/gadgets/gadgets.xml", App.getScriptDir() + "gadgets/gadgets.xml"];
	for (var i = 0; i < files.length && gadgetsDoc == null; i++)
		if (new java.io.File(files[i]).exists())
			gadgetsDoc = App.openXmlFile(files[i]);
	return gadgetsDoc.getElementsByTagName("GadgetBox").item(0);
}

function saveGadgets() {
	App.saveXml(gadgetsDoc, App.getUserDirectory() + "gadgets.xml");
}
