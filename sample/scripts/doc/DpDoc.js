// Документ на сервері документів (DpMessageServer): присланий клієнтом документ записується в БД і вилучається з неї
// Документ на сервере документов (DpMessageServer): присланный клиентом документ записывается в БД и удаляется из нее
function DpDoc(sClassID, nID) {
	this.sClassID = sClassID;
	this.jDoc = null;
	this.nNop = 0;
}

DpDoc.prototype.setEvaluator = function() {
};

// sAction: ADD або EDIT
DpDoc.prototype.serverSave = function(bShowErr, sAction) {
	App.obj2DB(this.jDoc.getObjectID(), this.jDoc, this.jDoc.getDefaultMapper(), null);
	return true;
};

DpDoc.prototype.serverDelete = function(bShowErr) {
	App.delObjFromDB(this.jDoc.getObjectID(), this.jDoc, this.jDoc.getDefaultMapper(), null);
	return true;
};
